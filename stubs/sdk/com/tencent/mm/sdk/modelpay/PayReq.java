/* Stand-in for the outside chat-app pay SDK (com.tencent.mm.sdk), which can't be had here:
 * only the members the app calls. It answers as when the chat app is not installed: no request is
 * sent and nothing is ever paid. */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {

	public String appId;
	public String partnerId;
	public String prepayId;
	public String packageValue;
	public String nonceStr;
	public String timeStamp;
	public String sign;
}
