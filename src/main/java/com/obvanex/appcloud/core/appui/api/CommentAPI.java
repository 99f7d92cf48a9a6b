package com.obvanex.appcloud.core.appui.api;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.layout.CommentPanel;
import com.obvanex.appcloud.core.layout.Layout;

import org.json.JSONObject;

/**
 * 评论栏: shows the comment panel below the browser on nodes whose style has a "commentBar".
 */
public class CommentAPI extends Base_API {
	private static final String INTERFACE_NAME = "comment";
	private CommentPanel mCommentPanel = null;

	public CommentAPI(AppcloudActivity activity) {
		super(activity);
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	public void setAttribute(JSONObject obj) {
		if (mCommentPanel == null) {
			mCommentPanel = new CommentPanel(mActivity);
			mLayout.addChild(Layout.LAYOUT_MIDDLE_ALIGN_BOTTOM_OF_BROWSER, -1, mCommentPanel);
		}
		mCommentPanel.setAttribute(obj);
	}

	/**
	 * A node without a comment bar sets nothing, so the old bar is dropped here; the next one is
	 * built fresh.
	 */
	@Override
	public void onGotNewStyle() {
		super.onGotNewStyle();
		if (mCommentPanel != null) {
			mLayout.removeChild(Layout.LAYOUT_MIDDLE_ALIGN_BOTTOM_OF_BROWSER, mCommentPanel);
			mCommentPanel = null;
		}
	}
}
