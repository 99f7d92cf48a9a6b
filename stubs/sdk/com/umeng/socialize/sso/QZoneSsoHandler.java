/* Stand-in for the outside share-service SDK (com.umeng.socialize), which can't be had here:
 * only the members the app calls. There is no service behind it: nothing is shown or posted. */
package com.umeng.socialize.sso;

import android.app.Activity;

public class QZoneSsoHandler extends UMSsoHandler {

	public QZoneSsoHandler(Activity activity) {
	}

	public QZoneSsoHandler(Activity activity, String appId) {
	}
}
