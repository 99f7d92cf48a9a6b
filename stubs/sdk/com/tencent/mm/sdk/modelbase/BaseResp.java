/* Stand-in for the outside chat-app pay SDK (com.tencent.mm.sdk), which can't be had here:
 * only the members the app calls. It answers as when the chat app is not installed: no request is
 * sent and nothing is ever paid. */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

	public int errCode;

	public String errStr;
}
