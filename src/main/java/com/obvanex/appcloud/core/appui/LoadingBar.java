/*
 * Shows or hides the layout's shared progress bar from a JSON attribute string with enable and
 * visible flags.
 */
package com.obvanex.appcloud.core.appui;

import android.widget.ProgressBar;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.clazz.UIModule;
import com.obvanex.appcloud.util.JSONUtil;

import org.json.JSONObject;

public class LoadingBar extends UIModule {

	public static String TAG = "loadingbar";
	private ProgressBar mLoadingBar;

	/**
	 * Defaults are enabled and hidden; keys missing from a later attribute string keep the values
	 * from earlier calls.
	 */
	private boolean mEnableLoadingBar = true;
	private boolean mVisible = false;

	public LoadingBar(AppcloudActivity context) {
		super(context);
		mLoadingBar = mLayout.mProgressBar;
	}

	public void setAttribute(String attr) {
		parseJsonStyle(attr);
		// The bar is shown only when both flags are true, so a disabled bar is hidden even if
		// visible is set.
		if (mVisible && mEnableLoadingBar) {
			showLoadingBar();
		} else {
			hideLoadingBar();
		}
	}

	private void parseJsonStyle(String attr) {
		JSONObject obj = JSONUtil.getJsonObjectFromString(attr);
		if (obj != null) {
			mEnableLoadingBar = JSONUtil
					.getJSONBoolean(obj, "enable", mEnableLoadingBar);
			mVisible = JSONUtil.getJSONBoolean(obj, "visible", mVisible);
		}
	}

	public void showLoadingBar() {
		// The visibility checks skip redundant updates; a direct call while disabled does nothing.
		if(mEnableLoadingBar && mLoadingBar.getVisibility() == ProgressBar.GONE){
			mLoadingBar.setVisibility(ProgressBar.VISIBLE);
		}
	}

	public void hideLoadingBar() {
		if(mLoadingBar.getVisibility() == ProgressBar.VISIBLE)
			mLoadingBar.setVisibility(ProgressBar.GONE);
	}

	@Override
	public String getModuleName() {
		return TAG;
	}

}
