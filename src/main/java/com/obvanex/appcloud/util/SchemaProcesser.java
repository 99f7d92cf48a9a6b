/*
 * Routes link strings from the app's pages to a handler. dealWithHref peels an optional target
 * prefix off a link and passes the rest to dealWithCommand. That method chooses by scheme prefix
 * first and target second: it runs JavaScript in the BrowserDiv, passes internal commands to the
 * activity's interface list, fires Android VIEW intents, opens a new AppcloudActivity or
 * relaunches the main activity. Before a new AppcloudActivity is launched, the shared
 * finish-callback listener is pointed at the current activity and a callback name.
 */
package com.obvanex.appcloud.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.AppMain;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.dialog.TipDialog;
import com.obvanex.appcloud.core.layout.BrowserDiv;
import com.obvanex.appcloud.core.listeners.OnActFinishListeners;

import java.util.List;

public class SchemaProcesser {

	private static final String TAG = "SchemaProcesser";

	/**
	 * Activity that owns this processor; intents, toasts and transitions all go through it.
	 */
	AppcloudActivity mActivity;

	/**
	 * Read once in the constructor, so the activity's layout must already hold its BrowserDiv when
	 * this object is built.
	 */
	BrowserDiv mBrowserDiv;

	public SchemaProcesser(AppcloudActivity activity) {
		mActivity = activity;
		mBrowserDiv = mActivity.mLayout.mBrowserDiv;
	}

	/**
	 * A null or blank href does nothing. Scheme prefixes are checked before the target, so a
	 * mailto link is opened by an intent even when the target asks for the current page. A prefix
	 * matches only in the constant's own case or fully upper-cased; mixed case falls through to
	 * URL loading.
	 */
	public void dealWithCommand(String href, String target) {
		if ((href != null) && (href.trim().length() != 0)) {
			Log.i(TAG, "target:" + target + "  href:" + href);
			DebugLog.log("target:" + target + "  href:" + href);

			String command = href.trim();
			if (command.length() == 0) {

			} else if (command.startsWith(GlobalConst.SCHEMA_COMMAND_JAVASCRIPT) || command.startsWith(GlobalConst.SCHEMA_COMMAND_JAVASCRIPT.toUpperCase())) {
				// 处理javascript
				mBrowserDiv.loadJs(command);
			} else if (command.startsWith(GlobalConst.SCHEMA_COMMAND_INTERNAL) || command.startsWith(GlobalConst.SCHEMA_COMMAND_INTERNAL.toUpperCase())) {
				// 处理appcloud内部命令
				mActivity.mInterfaceList.receiveOpt(command.substring(GlobalConst.SCHEMA_COMMAND_INTERNAL.length()));
			} else if (command.startsWith(GlobalConst.SCHEMA_COMMAND_EXTERNAL) || command.startsWith(GlobalConst.SCHEMA_COMMAND_EXTERNAL.toUpperCase())) {
				// 处理外部资源
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The external prefix is stripped and the rest parsed as a URI. MATCH_DEFAULT_ONLY
				// limits the query to activities that accept implicit intents. When none can open
				// it, a toast is shown for 2000 ms rather than letting startActivity throw
				// ActivityNotFoundException.
				intent.setData(Uri.parse(command.substring(GlobalConst.SCHEMA_COMMAND_EXTERNAL.length())));

				PackageManager pm = mActivity.getPackageManager();
				List<ResolveInfo> apps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				int size = apps.size();

				if (size == 0) {
					// 无法处理,弹出提示
					new TipDialog(mActivity).showToast("您的手机无法处理:" + command, 2000);
				} else {
					startActivityForResultDefault(mActivity, intent);
				}
			} else if (command.startsWith(GlobalConst.SCHEMA_COMMAND_BROWSER) || command.startsWith(GlobalConst.SCHEMA_COMMAND_BROWSER.toUpperCase())) {
				// 处理外部浏览器资源,在新窗口打开
				startNewActivity(command.substring(GlobalConst.SCHEMA_COMMAND_BROWSER.length()));
			} else if (command.startsWith(GlobalConst.SCHEMA_COMMAND_MAILTO) || command.startsWith(GlobalConst.SCHEMA_COMMAND_MAILTO.toUpperCase())
					|| command.startsWith(GlobalConst.SCHEMA_COMMAND_TEL) || command.startsWith(GlobalConst.SCHEMA_COMMAND_TEL.toUpperCase())
					|| command.startsWith(GlobalConst.SCHEMA_COMMAND_SMS) || command.startsWith(GlobalConst.SCHEMA_COMMAND_SMS.toUpperCase())) {
				// 如拨打电话,发送邮件等
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Unlike the external branch, the whole command, scheme included, becomes the URI,
				// and no resolver check is done first.
				intent.setData(Uri.parse(command));

				startActivityForResultDefault(mActivity, intent);
			} else if (target != null && target.equalsIgnoreCase(GlobalConst.SCHEMA_COMMAND_WINDOW)) {
				// 新窗口打开
				startNewActivity(command);
			} else if (target != null && target.equalsIgnoreCase(GlobalConst.SCHEMA_COMMAND_BLANK)) {
				// _blank
				mBrowserDiv.loadUrlBlank(command);
			} else if (target != null && target.equalsIgnoreCase(GlobalConst.SCHEMA_COMMAND_SELF)) {
				// 当前页
				mBrowserDiv.loadUrlSelf(command);
			} else if (target != null && target.equalsIgnoreCase(GlobalConst.SCHEMA_COMMAND_LOADNODE)) {
				// loadnode
				mActivity.mNodeProcesser.loadLayoutStyle(command, null);
			} else if (target != null && target.equalsIgnoreCase(GlobalConst.SCHEMA_COMMAND_AUTO)) {
				// auto
				dealWithUrlAuto(mActivity, command);
			} else {
				// 默认在当前页加载
				mBrowserDiv.loadUrlSelf(command);
			}
		}
	}

	/**
	 * Static, so it works with any Context. The component is the package name plus ".AppMain", so
	 * that class must sit directly under the application package id.
	 */
	public static void dealWithUrlAuto(Context context, String href) {
		Intent intent = new Intent();
		intent.putExtra(GlobalConst.INTENT_ACTION_URL, href);

		ComponentName componentName = new ComponentName(context.getPackageName(), context.getPackageName() + "." + AppMain.class.getSimpleName());

		intent.setComponent(componentName);
		// NEW_TASK lets a non-Activity context start it. CLEAR_TOP with SINGLE_TOP reuses a main
		// activity already on the stack, finishing those above it and delivering the URL through
		// onNewIntent.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	/**
	 * Returns false only for null, blank or the text "null" in any case; any other href returns
	 * true, whatever dealWithCommand then does. A recognised _EXT prefix is stripped and mapped to
	 * its target, and links without one load in the current page.
	 */
	public boolean dealWithHref(String href) {
		boolean retValue = true;
		// 处理url
		if (href == null || href.trim().length() == 0 || href.trim().equalsIgnoreCase("null")) {

			retValue = false;
		} else {
			Log.i(TAG, "href:" + href);

			String command = href.trim();
			// 处理url链接
			if (command.startsWith(GlobalConst.SCHEMA_COMMAND_WINDOW_EXT) || command.startsWith(GlobalConst.SCHEMA_COMMAND_WINDOW_EXT.toUpperCase())) {
				// 新窗口打开
				dealWithCommand(command.substring(GlobalConst.SCHEMA_COMMAND_WINDOW_EXT.length()), GlobalConst.SCHEMA_COMMAND_WINDOW);
			} else if (command.startsWith(GlobalConst.SCHEMA_COMMAND_BLANK_EXT) || command.startsWith(GlobalConst.SCHEMA_COMMAND_BLANK_EXT.toUpperCase())) {
				// _blank
				dealWithCommand(command.substring(GlobalConst.SCHEMA_COMMAND_BLANK_EXT.length()), GlobalConst.SCHEMA_COMMAND_BLANK);
			} else if (command.startsWith(GlobalConst.SCHEMA_COMMAND_SELF_EXT) || command.startsWith(GlobalConst.SCHEMA_COMMAND_SELF_EXT.toUpperCase())) {
				// 当前页
				dealWithCommand(command.substring(GlobalConst.SCHEMA_COMMAND_SELF_EXT.length()), GlobalConst.SCHEMA_COMMAND_SELF);
			} else if (command.startsWith(GlobalConst.SCHEMA_COMMAND_AUTO_EXT) || command.startsWith(GlobalConst.SCHEMA_COMMAND_AUTO_EXT.toUpperCase())) {
				// auto
				dealWithCommand(command.substring(GlobalConst.SCHEMA_COMMAND_AUTO_EXT.length()), GlobalConst.SCHEMA_COMMAND_AUTO);
			} else if (command.startsWith(GlobalConst.SCHEMA_COMMAND_LOADNODE_EXT) || command.startsWith(GlobalConst.SCHEMA_COMMAND_LOADNODE_EXT.toUpperCase())) {
				// loadNode
				dealWithCommand(command.substring(GlobalConst.SCHEMA_COMMAND_LOADNODE_EXT.length()), GlobalConst.SCHEMA_COMMAND_LOADNODE);
			} else {
				dealWithCommand(command, GlobalConst.SCHEMA_COMMAND_SELF);
			}
		}
		return retValue;
	}

	/**
	 * Does nothing when no web view is current. A backJs in the current view's style wins over the
	 * given command; otherwise the empty target sends that command to dealWithCommand's default
	 * branch.
	 */
	public void back(String js) {
		if (mBrowserDiv.mCurrentPtrWebView != null) {
			String backJs = mBrowserDiv.mCurrentPtrWebView.getStyle().backJs;
			if (!TextUtils.isEmpty(backJs)) {
				mBrowserDiv.loadJs(backJs);
			} else {
				// 没有backJs时,直接处理传入的命令
				dealWithCommand(js, "");
			}
		}
	}

	/**
	 * The lower-cased href is tested against the window prefix, which is stripped if present. The
	 * listener is static and overwritten on every launch, so a second launch before the first
	 * activity finishes replaces its activity and callback name.
	 */
	public void startNewActivity(String href) {
		// 通过Intent
		String url = href.toLowerCase().startsWith(GlobalConst.SCHEMA_COMMAND_WINDOW_EXT) ? href.substring(GlobalConst.SCHEMA_COMMAND_WINDOW_EXT.length()) : href;
		Intent intent = new Intent();
		intent.setClass(mActivity, AppcloudActivity.class);
		intent.putExtra(GlobalConst.INTENT_ACTION_URL, url);
		OnActFinishListeners.getActFinishCallbackListener().mPreActivity = mActivity;
		OnActFinishListeners.getActFinishCallbackListener().mCallbackFun = "onAppear";
		startActivityForResultDefault(mActivity, intent);
	}

	/**
	 * Like startNewActivity, but with the caller's callback name, request code 1 and no slide
	 * transition.
	 */
	public void startNewActivityForFinishCallback(String href, String callbackFunName) {
		// 通过Intent
		String url = href.toLowerCase().startsWith(GlobalConst.SCHEMA_COMMAND_WINDOW_EXT) ? href.substring(GlobalConst.SCHEMA_COMMAND_WINDOW_EXT.length()) : href;
		Intent intent = new Intent();
		intent.setClass(mActivity, AppcloudActivity.class);
		intent.putExtra(GlobalConst.INTENT_ACTION_URL, url);
		OnActFinishListeners.getActFinishCallbackListener().mPreActivity = mActivity;
		OnActFinishListeners.getActFinishCallbackListener().mCallbackFun = callbackFunName;
		mActivity.startActivityForResult(intent, 1);
	}

	/**
	 * Uses request code 0. overridePendingTransition must follow the start call to apply to it; it
	 * acts on mActivity, which is also the activity passed in at every call here.
	 */
	public void startActivityForResultDefault(AppcloudActivity activity, Intent intent) {
		activity.startActivityForResult(intent, 0);
		mActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
}
