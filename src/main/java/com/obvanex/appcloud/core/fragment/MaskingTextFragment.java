/*
 * Fragment that shows a scrollable description, taken from "infos.desc" of the data given to
 * updateDisplay, in a fixed-height strip near the bottom of a RelativeLayout. updateDisplay stores
 * the data in the inherited mData, and onCreateView replays it after inflating.
 */
package com.obvanex.appcloud.core.fragment;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.util.GraphicsUtil;
import com.obvanex.appcloud.util.JSONUtil;

import org.json.JSONObject;

public class MaskingTextFragment extends MaskingFragment {
	public MaskingTextFragment() {
		super();
	}

	public MaskingTextFragment(AppcloudActivity activity) {
		super(activity);
	}

	private TextView mTextView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mTextView = (TextView) inflater.inflate(R.layout.textview_masking, null, false);
		mTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
		// The strip is getDimension(80) tall with a getDimension(42) bottom margin, and is placed
		// above layout_bottom while also aligned to the parent's bottom.
		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,GraphicsUtil.getDimension(80));
		lParams.addRule(RelativeLayout.ABOVE, R.id.layout_bottom);
		lParams.bottomMargin = GraphicsUtil.getDimension(42);
		lParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mTextView.setLayoutParams(lParams);
		// The last data given is shown again; the view stays hidden until a description arrives.
		updateDisplay(mData);
		return mTextView;
	}

	// {
	// infos:{
	// desc:"这个是显示的文本内容……"
	// }
	// }
	@Override
	public void updateDisplay(JSONObject jsonObject) {
		mData = jsonObject;
		JSONObject infos = JSONUtil.getJSonObject(jsonObject, "infos");
		this.mText = JSONUtil.getJSONString(infos, "desc", "");
		// An empty description clears the text and sets the view GONE, so no blank strip takes up
		// space.
		if (mText == null || mText.length() == 0) {
			mTextView.setText("");
			mTextView.setVisibility(View.GONE);
		} else {
			mTextView.setVisibility(View.VISIBLE);
			mTextView.setText(mText);
		}
	}

	private String mText;
}
