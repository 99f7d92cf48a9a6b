/*
 * Drives the bottom tool bar from page style data. setAttribute creates a FooterPanel on first use
 * and adds its root view to the bottom of the layout, and setContent fills it; all view work is
 * posted to the UI thread. onGotNewStyle drops the panel, so the next style builds and attaches a
 * fresh one.
 */
package com.obvanex.appcloud.core.appui.api;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.layout.FooterPanel;
import com.obvanex.appcloud.core.layout.Layout;

import org.json.JSONArray;
import org.json.JSONObject;

public class FooterPanelAPI extends ToolPanelAPI{
	private static final String INTERFACE_NAME = "footer";

	public FooterPanelAPI(AppcloudActivity context) {
		super(context);
	}

	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	public void setStyle(JSONObject attr, final JSONArray content) {
		// Attributes go first because only setAttribute attaches a newly created panel to the
		// layout; a panel that setContent created first would never be added.
		setAttribute(attr);
		setContent(content);
	}

	public void setContent(final JSONArray content) {
		super.setContent(content);

		if (mToolbarPanel == null) {
			mToolbarPanel = new FooterPanel(mActivity);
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
			mToolbarPanel = new FooterPanel(mActivity);
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					mLayout.addChild(Layout.LAYOUT_BOTTOM, -1, mToolbarPanel.getRootView());
				}
			});
		}

		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mToolbarPanel.setAttribute(attr);
			}
		});
	}

	/**
	 * The viewId of the footer tab that opens url; -1 when none does or there is no footer.
	 */
	public int hasColumn(String url) {
		// Also -1 until a panel exists, since null fails instanceof.
		if (mToolbarPanel instanceof FooterPanel) {
			return ((FooterPanel) mToolbarPanel).hasColumn(url);
		}
		return -1;
	}

	@Override
	public void onGotNewStyle() {
		super.onGotNewStyle();
		mToolbarPanel = null;
	}

}
