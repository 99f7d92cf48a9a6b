/*
 * Builds the share bar: a horizontal row, styled from the toolbar attributes, that setContent
 * refills from scratch with one button per JSON item.
 */
package com.obvanex.appcloud.core.layout;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 分享栏: a bottom row of the share buttons the node lists. A tap runs the button's href, for
 * example a command to the share API.
 */
public class SharePanel extends ToolbarPanel {

	public static String TAG = "sharebar";
	private LinearLayout mShareBar;

	public SharePanel(AppcloudActivity ctx) {
		super(ctx);
		mShareBar = new LinearLayout(mCtx);
		mShareBar.setOrientation(LinearLayout.HORIZONTAL);
		mShareBar.setId(R.id.share);
		setRootView(mShareBar);
	}

	@Override
	public void setAttribute(JSONObject attrs) {
		super.setAttribute(attrs);
		applyBarStyle(mShareBar);
	}

	/**
	 * Rebuilds the buttons; they share the width equally.
	 */
	@Override
	public void setContent(JSONArray content) {
		// A null list leaves the current buttons in place.
		if (content == null) {
			return;
		}
		// Clearing first keeps a repeated call from doubling the buttons.
		mShareBar.removeAllViews();
		for (int i = 0; i < content.length(); i++) {
			TabButton btn = new TabButton(mCtx);
			btn.preRenderTabButton(JSONUtil.getJSONObject(content, i));
			btn.renderTabButton();
			// Width 0 with weight 1 splits the bar evenly, so four buttons each get a quarter.
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.MATCH_PARENT, 1);
			llp.gravity = Gravity.CENTER;
			mShareBar.addView(btn, llp);
		}
	}

	@Override
	public String getModuleName() {
		return TAG;
	}

}
