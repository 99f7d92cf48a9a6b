/*
 * Bottom overlay fragment that shows a title, subtitle and tag from the "attachment" object of the
 * data passed to updateDisplay, and makes the whole overlay a link. updateDisplay stores the
 * object in the inherited mData and redraws. onCreateView replays mData after inflating, so data
 * given before the view exists still appears. A click reads the href and target kept in the
 * layout's tag and hands them to the activity's schema processor.
 */
package com.obvanex.appcloud.core.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MaskingTagFragment extends MaskingFragment {

	public MaskingTagFragment() {
		super();
	}

	public MaskingTagFragment(AppcloudActivity activity) {
		super(activity);
	}

	private View mLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated without a parent, so bottom-aligned RelativeLayout params are set
		// by hand for the container that receives it.
		mLayout = inflater.inflate(R.layout.masking_tag, null, false);

		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mLayout.setLayoutParams(lParams);
		// The last data given is shown again; without it all tag views stay hidden.
		updateDisplay(mData);
		return mLayout;
	}

	// {
	// attachment:{
	// title:"大标题",
	// subtitle:"副标题",
	// tag:"标签内容",
	// href:"跳转地址",
	// target:"跳转方式"
	// }
	// }
	@Override
	public void updateDisplay(JSONObject jsonObject) {
		// setTagDisplay reads mLayout, so this must run after onCreateView has inflated it.
		mData = jsonObject;
		setTagDisplay(jsonObject);
	}

	private void setTagDisplay(JSONObject entity) {
		JSONObject attachment = JSONUtil.getJSonObject(entity, "attachment");
		TextView title = (TextView) mLayout.findViewById(R.id.tv_title);
		TextView subtitle = (TextView) mLayout.findViewById(R.id.tv_subtitle);
		TextView tag = (TextView) mLayout.findViewById(R.id.tv_tag);
		// With no attachment object, the mask, texts and enter arrow are hidden together. Missing
		// title, subtitle or tag fields default to empty text.
		if (attachment == null) {
			setGaleryTagVisible(mLayout, false);
		} else {
			setGaleryTagVisible(mLayout, true);
			title.setText(JSONUtil.getJSONString(attachment, "title", ""));
			subtitle
					.setText(JSONUtil.getJSONString(attachment, "subtitle", ""));
			tag.setText(JSONUtil.getJSONString(attachment, "tag", ""));
			// href and target default to null. The action is kept as the view's tag rather than
			// captured by the listener, so a click reads whatever action the layout holds at that
			// moment.
			final Action action = new Action(JSONUtil.getJSONString(attachment,
					"href", null), JSONUtil.getJSONString(attachment, "target",
					null));
			mLayout.setTag(action);
			mLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Action action = (Action) v.getTag();
					((AppcloudActivity) getActivity()).mSchemaProcesser
							.dealWithCommand(action.href, action.target);
				}
			});
		}
	}

	/**
	 * Switches the mask, the three texts and the enter arrow between VISIBLE and GONE as one
	 * group.
	 */
	private void setGaleryTagVisible(View view, boolean visible) {
		View maskingLayout = view.findViewById(R.id.layout_mask);
		TextView title = (TextView) view.findViewById(R.id.tv_title);
		TextView subtitle = (TextView) view.findViewById(R.id.tv_subtitle);
		TextView tag = (TextView) view.findViewById(R.id.tv_tag);
		ImageView enter = (ImageView) view.findViewById(R.id.iv_enter);
		int visibility = visible?View.VISIBLE:View.GONE;
		maskingLayout.setVisibility(visibility);
		title.setVisibility(visibility);
		subtitle.setVisibility(visibility);
		tag.setVisibility(visibility);
		enter.setVisibility(visibility);
	}

	private JSONObject test() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("title",
					"大标题大标题大标题大标题大标题大标题啊啊啊 啊啊");
			jsonObject.put("subtitle", "周杰伦");
			jsonObject.put("tag", "hot");
			jsonObject.put("href", "http://www.baidu.com");
			jsonObject.put("target", "window");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	/**
	 * Pairs a link with its open mode so the click handler can pass both to dealWithCommand.
	 */
	public class Action {
		public Action(String href, String target) {
			super();
			this.href = href;
			this.target = target;
		}

		String href;
		String target;
	}

}
