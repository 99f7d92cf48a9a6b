package com.obvanex.appcloud.core.appui.api;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.layout.Layout;
import com.obvanex.appcloud.core.layout.TabButton;

import org.json.JSONObject;

/**
 * 广告条: a full-width banner level with the bottom of the middle area, built like a tab button
 * from the node's "adsview" keys (bgImg the picture, href/target the link, minHeight, visible,
 * bgColor).
 */
public class ADViewAPI extends Base_API {
	private static final String INTERFACE_NAME = "adsview";
	private TabButton mAdsView = null;

	public ADViewAPI(AppcloudActivity activity) {
		super(activity);
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	/**
	 * Replaces the banner with one built from attrs; null attrs only remove it.
	 */
	public void setAttribute(JSONObject attrs) {
		hideAdsView();
		if (attrs != null) {
			mAdsView = new TabButton(mActivity);
			mAdsView.preRenderTabButton(attrs);
			mAdsView.renderTabButton();
			mLayout.addChild(Layout.LAYOUT_ALIGN_BOTTOM_WITH_MIDDLE, -1, mAdsView);
		}
	}

	public void hideAdsView() {
		if (mAdsView != null) {
			mLayout.removeChild(Layout.LAYOUT_ALIGN_BOTTOM_WITH_MIDDLE, mAdsView);
			mAdsView = null;
		}
	}
}
