/* Stand-in for the outside share-service SDK (com.umeng.socialize), which can't be had here:
 * only the members the app calls. There is no service behind it: nothing is shown or posted. */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage implements UMediaObject {

	public UMImage(Context context, String url) {
	}
}
