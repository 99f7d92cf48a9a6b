/* Stand-in for the outside share-service SDK (com.umeng.socialize), which can't be had here:
 * only the members the app calls. There is no service behind it: nothing is shown or posted. */
package com.umeng.socialize.media;

public class QZoneShareContent implements UMediaObject {

	public void setShareContent(String content) {
	}

	public void setTargetUrl(String url) {
	}

	public void setTitle(String title) {
	}

	public void setShareImage(UMImage image) {
	}
}
