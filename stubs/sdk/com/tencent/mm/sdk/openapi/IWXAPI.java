/* Stand-in for the outside chat-app pay SDK (com.tencent.mm.sdk), which can't be had here:
 * only the members the app calls. It answers as when the chat app is not installed: no request is
 * sent and nothing is ever paid. */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

	/** False: the chat app is not there to register with. */
	boolean registerApp(String appId);

	/** False: the request was not handed to the chat app. */
	boolean sendReq(BaseReq req);
}
