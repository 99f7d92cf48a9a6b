/*
 * Extends the base client only with link handling: every URL the page tries to load goes to the
 * activity's SchemaProcesser, whose answer decides whether the WebView skips the load (true) or
 * loads it itself.
 */
package com.obvanex.appcloud.activity;

import android.util.Log;
import android.webkit.WebView;

/**
 * WebView client of the popup window. Links go through the activity's SchemaProcesser like the
 * main page's, but page start and finish do not reach the BrowserDiv listeners of the main page.
 */
public class PopupWindowClient extends AppWebClient {
	private static final String TAG = "PopupWindowClient";

	public PopupWindowClient(AppcloudActivity activity) {
		super(activity);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.i(TAG, "shouldOverrideUrlLoading:" + url);
		return mActivity.mSchemaProcesser.dealWithHref(url);
	}
}
