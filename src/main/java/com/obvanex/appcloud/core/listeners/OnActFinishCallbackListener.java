/*
 * Holds a pending JavaScript callback for a previous page and, when run, sends it back to that
 * page once, then forgets it.
 */
package com.obvanex.appcloud.core.listeners;

import com.obvanex.appcloud.activity.AppcloudActivity;

public class OnActFinishCallbackListener implements
		OnActFinishListeners.OnActFinishListener {
	public String mReturnData;
	public String mCallbackFun;
	public AppcloudActivity mPreActivity;

	@Override
	public void run(AppcloudActivity finishAct) {
		if (mPreActivity != null && mCallbackFun != null) {
			if (mReturnData == null)
				mReturnData = "";
			// A callback that already starts with "javascript:" is loaded as is; otherwise it is
			// wrapped as a call, e.g. "done" with data "1" becomes "javascript:done(1)".
			if (mCallbackFun.indexOf("javascript:") == 0) {
				mPreActivity.mBrowserDiv.loadJs(mCallbackFun);
			} else {
				final String jsStr = "javascript:" + mCallbackFun + "("
						+ mReturnData + ")";
				try {
					mPreActivity.mSchemaProcesser.dealWithCommand(jsStr, "");
				} catch (Exception e) {
				}
			}
			// Clearing all three fields makes a second run do nothing until they are set again.
			mPreActivity = null;
			mCallbackFun = null;
			mReturnData = null;
		}
	}
}
