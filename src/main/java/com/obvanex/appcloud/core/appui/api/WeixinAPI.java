/*
 * Parses a JSON payment request from the page, registers a result listener with WeixinPay, and
 * then starts the payment through WeixinPay.weixinPay. Seven fields are read with getString, so a
 * missing field or invalid JSON throws JSONException, which is caught. That case, empty params,
 * and weixinPay returning false all end in the retry toast. The result listener reports to an
 * optional page function named by "callback".
 */
package com.obvanex.appcloud.core.appui.api;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.util.WeixinPay;

import org.json.JSONException;
import org.json.JSONObject;

public class WeixinAPI extends Base_API{
	public static String INTERFACE_NAME = "weixin";
	
	public WeixinAPI(AppcloudActivity act) {
		super(act);
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}
	
	/*
	 * 支付接口,参数形式如下： {"appid":"<APP_ID>","package":
	 * "Sign=WXPay","noncestr":"<NONCE_STR>","partnerid":"<PARTNER_ID>"
	 * ,"prepayid":"<PREPAY_ID>","sign":"<SIGN>","timestamp":"<TIMESTAMP>"}
	 */
	public void wxpay(String params) {
		Log.e("DD", "wxpay,json=" + params);
		
		boolean isPay = false;
		try {
			if (!TextUtils.isEmpty(params)) {
				JSONObject jb = new JSONObject(params);
				String appId = jb.getString("appid");
				String partnerId = jb.getString("partnerid");
				String prepayId = jb.getString("prepayid");
				String nonceStr = jb.getString("noncestr");
				String timeStamp = jb.getString("timestamp");
				String packageValue = jb.getString("package");
				String sign = jb.getString("sign");
				// optString yields "" when "callback" is absent, and the listener treats that
				// empty value as no callback.
				final String callback = jb.optString("callback");
				
				// Without a callback, errCode 0 refreshes the page, -1 shows a failure toast, and
				// other codes are ignored. With callback "onPay" and errCode 0, it runs
				// javascript:onPay({"errCode":"0",...}).
				WeixinPay.WeixinPayListener payListener = new WeixinPay.WeixinPayListener() {
					
					@Override
					public void onResponse(BaseResp resp) {
						if(TextUtils.isEmpty(callback)){
							// 未指定回调时自行处理支付结果
							if (resp.errCode == 0) {
								mActivity.mBrowserDiv.dorefresh();
							} else if (resp.errCode == -1) {
								Toast.makeText(mActivity, "支付失败", Toast.LENGTH_SHORT).show();
							}
						}else {
							JSONObject json = new JSONObject();
							try{
								// errCode is sent as a string, for example "0" rather than 0.
								json.put("errCode", resp.errCode+"");
								json.put("errStr", resp.errStr);
								mActivity.mBrowserDiv.loadJs("javascript:" + callback+"("+json.toString()+")");
							}catch(JSONException e){
								
							}
						}
					}
				};
				// The listener is registered before the payment starts, so it is already in place
				// when a response arrives.
				WeixinPay.addListener(payListener);
				
				isPay = WeixinPay.weixinPay(mActivity, appId, partnerId, prepayId, nonceStr, timeStamp, packageValue, sign);
			}
		} catch (JSONException e) {
		}
		// isPay stays false for empty params, a parse failure, or a failed start, and each of
		// these shows the retry toast.
		if(!isPay){
			Toast.makeText(mActivity, "支付失败，请重试", Toast.LENGTH_SHORT).show();
		}
	}
}
