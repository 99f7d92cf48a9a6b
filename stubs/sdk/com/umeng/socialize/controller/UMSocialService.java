/* Stand-in for the outside share-service SDK (com.umeng.socialize), which can't be had here:
 * only the members the app calls. There is no service behind it: nothing is shown or posted. */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMediaObject;

public class UMSocialService {

	/** Any code other than 200 means "not shared" to the caller. */
	public static final int CODE_NOT_SENT = 40000;

	private final SocializeConfig mConfig = new SocializeConfig();

	public void setShareContent(String content) {
	}

	public void setShareMedia(UMediaObject media) {
	}

	public SocializeConfig getConfig() {
		return mConfig;
	}

	public void openShare(Activity activity, boolean forceLogin) {
	}

	/** Nothing is sent: the listener, if any, hears "not sent". */
	public void postShare(Context context, SHARE_MEDIA platform,
			SocializeListeners.SnsPostListener listener) {
		if (listener != null) {
			// Both calls come at once on the caller's thread; the real service reports later, when
			// the post ends.
			listener.onStart();
			listener.onComplete(platform, CODE_NOT_SENT, new SocializeEntity());
		}
	}

	public void openUserCenter(Context context, int flags) {
	}
}
