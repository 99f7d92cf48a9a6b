/* Stand-in for the outside share-service SDK (com.umeng.socialize), which can't be had here:
 * only the members the app calls. There is no service behind it: nothing is shown or posted. */
package com.umeng.socialize.controller;

public final class UMServiceFactory {

	private static final UMSocialService sService = new UMSocialService();

	private UMServiceFactory() {
	}

	/** One shared service for any descriptor and type; never null, never throws. */
	public static UMSocialService getUMSocialService(String descriptor, RequestType type) {
		return sService;
	}
}
