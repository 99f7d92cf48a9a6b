/*
 * Builds the left side menu once and forwards show and hide requests to it. setStyle creates a
 * SideMenuPanel, adds it to the left of the layout and posts its styling to the UI thread. It does
 * this only on the first call whose attributes and content are both non-empty and ignores later
 * calls. The show, hide and toggle methods post to the UI thread and do nothing before the panel
 * exists. isSlideMenuOut and hasColumn query the panel directly and return false and -1 when it is
 * absent.
 */
package com.obvanex.appcloud.core.appui.api;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.layout.Layout;
import com.obvanex.appcloud.core.layout.SideMenuPanel;

import org.json.JSONArray;
import org.json.JSONObject;

public class SideMenuAPI extends Base_API {
	private static final String INTERFACE_NAME = "sidemenu";
	private static final String TAG = "SideMenuAPI";
	public SideMenuPanel mSideMenuPanel = null;
	/**
	 * Set by the first accepted setStyle and never cleared here, so the menu is styled at most
	 * once per instance.
	 */
	private boolean mInited = false;
	protected AppcloudActivity mCtx;

	public SideMenuAPI(AppcloudActivity activity) {
		super(activity);
		mCtx = activity;
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	@Override
	public void setStyle(final JSONObject attr, final JSONArray content) {
		// For example, an empty attribute object or an empty content array leaves mInited false,
		// so a later call can still build the menu.
		if (!mInited && attr != null && attr.length() != 0 && content != null
				&& content.length() != 0) {
			if (mSideMenuPanel == null) {
				mSideMenuPanel = new SideMenuPanel(mActivity);
				mLayout.addChild(Layout.LAYOUT_LEFT, -1, mSideMenuPanel);
			}

			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mSideMenuPanel.setStyle(attr, content);
				}
			});
			// Set on the calling thread right after posting, so a second setStyle is rejected even
			// before the first styling has run.
			mInited = true;
		}
	}

	public void showOrHideSidebar() {
		if (mSideMenuPanel != null) {
			mCtx.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mSideMenuPanel.showOrHideSidebar();
				}
			});
		}
	}

	public void showSidebar() {
		if (mSideMenuPanel != null) {
			mCtx.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mSideMenuPanel.showSidebar();
				}
			});
		}
	}

	public void hideSidebar() {
		if (mSideMenuPanel != null) {
			mCtx.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mSideMenuPanel.hideSidebar();
				}
			});
		}
	}
	
	public boolean isSlideMenuOut(){
		if (mSideMenuPanel == null)
			return false;
		
		return mSideMenuPanel.isSlideMenuOut();
	}
	
	/**
	 * Returns -1 when no menu exists; otherwise the panel's answer is passed through unchanged.
	 */
	public int hasColumn(String url){
		if (mSideMenuPanel == null)
			return -1;
		
		return mSideMenuPanel.hasColumn(url);
	}

	public boolean isInited() {
		return mInited;
	}
}
