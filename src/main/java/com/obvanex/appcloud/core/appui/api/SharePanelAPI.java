/*
 * Drives the share bar, a SharePanel kept in the inherited mToolbarPanel field. setStyle applies
 * attributes before content, so setAttribute creates the panel and adds its root view to the
 * bottom of the layout before setContent fills it. Both setters hand the panel update to the UI
 * thread. After a new style, the base class detaches the old panel's view and this class drops the
 * panel, so the next setAttribute builds and attaches a fresh one.
 */
package com.obvanex.appcloud.core.appui.api;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.layout.FooterPanel;
import com.obvanex.appcloud.core.layout.Layout;
import com.obvanex.appcloud.core.layout.SharePanel;

import org.json.JSONArray;
import org.json.JSONObject;

public class SharePanelAPI extends ToolPanelAPI {
	private static final String INTERFACE_NAME = "sharebar";
	private static final String TAG = "SharePanelAPI";

	public SharePanelAPI(AppcloudActivity ctx) {
		super(ctx);
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	/**
	 * If no panel exists yet, this creates a SharePanel but does not add it to the layout. Only
	 * setAttribute attaches the panel it creates.
	 */
	@Override
	public void setContent(final JSONArray content) {
		// Marks content as inited in ToolPanelAPI before the panel update is posted.
		super.setContent(content);
		if (mToolbarPanel == null) {
			mToolbarPanel = new SharePanel(mActivity);
		}
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mToolbarPanel.setContent(content);
			}
		});
	}

	@Override
	public void setAttribute(final JSONObject attr) {
		super.setAttribute(attr);
		if (mToolbarPanel == null) {
			mToolbarPanel = new SharePanel(mActivity);
			mLayout.addChild(Layout.LAYOUT_BOTTOM, -1,
					mToolbarPanel.getRootView());
		}
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mToolbarPanel.setAttribute(attr);
			}
		});
	}
	
	@Override
	public void onGotNewStyle() {
		super.onGotNewStyle();
		mToolbarPanel = null;
	}
	
	@Override
	public void setStyle(JSONObject attr, JSONArray content){
		// setAttribute runs first so the panel it creates is already in the layout when setContent
		// reuses it.
		setAttribute(attr);
		setContent(content);
	}
}
