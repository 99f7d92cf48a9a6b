/*
 * Drives the top header panel. setStyle applies attributes and then content, creating a
 * HeaderPanel on first use and doing all view work on the UI thread. Only setAttribute adds the
 * panel's root view to the top of the layout, and only when it is the one creating the panel, so
 * setStyle calls it before setContent.
 */
package com.obvanex.appcloud.core.appui.api;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.layout.HeaderPanel;
import com.obvanex.appcloud.core.layout.Layout;

import org.json.JSONArray;
import org.json.JSONObject;

public class HeaderPanelAPI extends ToolPanelAPI{
	private static final String TAG = HeaderPanelAPI.class.getSimpleName();
	private static final String INTERFACE_NAME = "header";
	
	public HeaderPanelAPI(AppcloudActivity context) {
		super(context);
	}
	
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}
	
	public void setStyle(JSONObject attr, final JSONArray content) {
		setAttribute(attr);
		setContent(content);
	}
	
	public void setContent(final JSONArray content) {
		super.setContent(content);
		
		if (mToolbarPanel == null) {
			mToolbarPanel = new HeaderPanel(mActivity);
		}
		
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mToolbarPanel.setContent(content);
			}
		});
		
	}

	public void setAttribute(final JSONObject attr) {
		super.setAttribute(attr);
		if (mToolbarPanel == null) {
			mToolbarPanel = new HeaderPanel(mActivity);
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					mLayout.addChild(Layout.LAYOUT_TOP, -1, mToolbarPanel.getRootView());
				}
			});
		}
		
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mToolbarPanel.setAttribute(attr);
			}
		});
	}
	
	@Override
	public void onGotNewStyle() {
		super.onGotNewStyle();
		// Forgetting the panel makes the next setAttribute build and attach a new one.
		mToolbarPanel = null;
	}

}
