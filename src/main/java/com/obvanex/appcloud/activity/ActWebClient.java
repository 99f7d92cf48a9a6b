/*
 * Routes WebView events for one activity window. Link navigations go to the activity's
 * SchemaProcesser, whose boolean result decides whether the WebView loads the URL itself. Page
 * start and finish events are passed to the BrowserDiv's listener lists when a URL is present.
 * Load errors hide the loading bar before the base client handles them.
 */
package com.obvanex.appcloud.activity;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;

import com.obvanex.appcloud.util.SchemaProcesser;

public class ActWebClient extends AppWebClient {
	/**单窗口模式下的URL处理类*/
	private SchemaProcesser mSchemaProcessing = null;
	private static final String TAG = "ActWebClient";
	public ActWebClient(AppcloudActivity context) {
		super(context);
		// The processor is read once, here, so a SchemaProcesser assigned to the activity later is
		// not seen by this client.
		mSchemaProcessing = context.mSchemaProcesser;
	}

	@Override
	public boolean  shouldOverrideUrlLoading(WebView view, String url) {
        Log.i(TAG, "shouldOverrideUrlLoading:" + url);
        //处理A标签
        return mSchemaProcessing.dealWithHref(url);
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		Log.i(TAG, "onPageStarted:" + url);
		// A null or empty URL is not forwarded, and neither is any URL once mBrowserDiv has been
		// cleared.
		if (url != null && url.length() > 0) {
			if (mActivity.mBrowserDiv != null) {
				mActivity.mBrowserDiv.onWebviewPageStartListeners.run(mActivity, url);
			}
		} 
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		Log.i(TAG, "onPageFinished:" + url);
		if (url != null && url.length() > 0) {
			if (mActivity.mBrowserDiv != null) {
				mActivity.mBrowserDiv.onWebviewPageFinishListeners.run(mActivity, url);				
			}
		}
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		mActivity.mInterfaceList.loadingBar_API.hideLoadingBar();
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	
}
