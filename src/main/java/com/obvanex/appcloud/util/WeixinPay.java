/*
 * Sends a WeChat Pay request built from caller-supplied order fields through the WeChat SDK, and
 * keeps one static listener slot for whoever handles the later payment response.
 */
package com.obvanex.appcloud.util;

import android.app.Activity;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.obvanex.appcloud.activity.wxapi.WXConstants;

public class WeixinPay {

	private static final String APP_ID = "YOUR_APP_ID";
	private static final String MCH_ID = "YOUR_MCH_ID";
	private static final String API_KEY = "YOUR_API_KEY";
	private static final String AppSecret = "YOUR_APP_SECRET";
	
	private static final String TAG = "DD";

	private static WeixinPayListener sListener;
	
	/**
	 * The appid is stored in WXConstants and registered with the API before sending. All fields
	 * are copied unchanged, so sign must already match them. The result only says whether sendReq
	 * handed the request to WeChat; the payment outcome arrives later as a BaseResp.
	 */
	public static boolean weixinPay(Activity activity,String appid,String partnerid,String prepayid,String noncestr,String timestamp,String packageValue,String sign) {  
		WXConstants.setAppId(appid);
		IWXAPI msgApi = WXAPIFactory.createWXAPI(activity, null); 
		msgApi.registerApp(appid);
				
        PayReq request = new PayReq(); 
        request.appId = appid;
        request.partnerId = partnerid;
        request.prepayId= prepayid;
        request.packageValue = packageValue;
        request.nonceStr= noncestr;
        request.timeStamp= timestamp;
        request.sign= sign;
        
        return msgApi.sendReq(request);
    }
	
	/**
	 * Replaces any earlier listener, since only one is held at a time; getListener returns null
	 * until one is set.
	 */
	public static void addListener(WeixinPayListener l) {
		sListener = l;
	}
	
	public static WeixinPayListener getListener() {
		return sListener;
	}
	
	public interface WeixinPayListener {
		public void onResponse(BaseResp resp);
	}

}
