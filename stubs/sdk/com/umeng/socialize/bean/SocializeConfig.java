/* Stand-in for the outside share-service SDK (com.umeng.socialize), which can't be had here:
 * only the members the app calls. There is no service behind it: nothing is shown or posted. */
package com.umeng.socialize.bean;

import android.app.Activity;

import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.sso.UMWXHandler;

public class SocializeConfig {

	public void setSsoHandler(UMSsoHandler handler) {
	}

	public void supportQQPlatform(Activity activity, String appId, String targetUrl) {
	}

	public void supportQQPlatform(Activity activity, boolean needLogin, String targetUrl) {
	}

	public UMWXHandler supportWXPlatform(Activity activity, String appId, String url) {
		return new UMWXHandler();
	}

	public UMWXHandler supportWXCirclePlatform(Activity activity, String appId, String url) {
		return new UMWXHandler();
	}
}
