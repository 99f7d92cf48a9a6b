/* Stand-in for the outside chat-app pay SDK (com.tencent.mm.sdk), which can't be had here:
 * only the members the app calls. It answers as when the chat app is not installed: no request is
 * sent and nothing is ever paid. */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class WXAPIFactory {

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		// Keeps neither the context nor the appId, both of which the real object holds.
		return new IWXAPI() {

			@Override
			public boolean registerApp(String id) {
				return false;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				return false;
			}
		};
	}
}
