/*
 * Exposes one PopWindowDialog, created in the constructor, under the interface name popwindow.
 * show, showHtml, close and setReturn post their calls to the UI thread. setData calls the dialog
 * directly on the caller's thread. onDestroy passes destruction on to the dialog.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.Intent;
import android.util.Log;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.dialog.PopWindowDialog;
import com.obvanex.appcloud.core.layout.BrowserDiv;

public class PopupWindow_API extends Base_API {
	PopWindowDialog mPopupWindow = null;
	BrowserDiv mBrowserDiv;
	public static String TAG = "PopupWindow_API";
	public static String INTERFACE_NAME = "popwindow";
	public String MODULE = "popwindow";

	public PopupWindow_API(final AppcloudActivity context) {
		super(context);
		// The field initializer has just set mPopupWindow to null, so this check always passes and
		// each instance creates its own dialog.
		if (mPopupWindow == null) {
			mPopupWindow = new PopWindowDialog(context);
		}
		// Reads the browser div through context.mLayout, so the activity's layout must already be
		// built when this API is constructed.
		mBrowserDiv = context.mLayout.mBrowserDiv;
	}

	public void show(final String jsonString) {
		Log.i("js", "popupWindow,show:" + getCtx());
		if (mPopupWindow != null) {
			getCtx().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mPopupWindow.show(jsonString);
				}
			});
		}
	}

	public void showHtml(final String jsonString) {
		if (mPopupWindow != null) {
			getCtx().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mPopupWindow.showHtml(jsonString);
				}
			});
		}
	}

	public void close() {
		if (mPopupWindow != null) {
			getCtx().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mPopupWindow.close();
				}
			});
		}

	}

	public void setReturn(final String data)
	{
		if (mPopupWindow != null){
			getCtx().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mPopupWindow.setReturnData(data);
				}
			});
		}
	}
	
	/**
	 * Not posted like the other setters, so it runs on whichever thread calls it.
	 */
	public void setData(String data)
	{
		if (mPopupWindow != null)
		{
			mPopupWindow.setData(data);
		}
	}
	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}
	@Override
	public void onDestroy(AppcloudActivity ctx) {
		super.onDestroy(ctx);
		if(mPopupWindow!=null){
			mPopupWindow.onDestroy(ctx);
		}
	}
	
	/**
	 * Empty override: this API ignores activity results.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
