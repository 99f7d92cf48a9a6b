/*
 * Supplies the WebView callbacks shared by the app's windows. It holds the owning activity for
 * subclasses. On both a finished and a failed load it tells the activity's loading-bar interface
 * to hide the bar, so the bar is not left showing after either outcome.
 */
package com.obvanex.appcloud.activity;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Base WebView client of the app's windows. It keeps the activity, and hides the loading bar
 * that BrowserDiv shows for every load once the page has finished or failed.
 */
public class AppWebClient extends WebViewClient {
	/**
	 * Subclasses reach the activity's interfaces and SchemaProcesser through this field.
	 */
	protected AppcloudActivity mActivity;

	public AppWebClient(AppcloudActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		hideLoadingBar();
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		hideLoadingBar();
	}

	private void hideLoadingBar() {
		mActivity.mInterfaceList.loadingBar_API.hideLoadingBar();
	}
}
