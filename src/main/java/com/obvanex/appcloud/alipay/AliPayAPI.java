/*
 * Runs an Alipay payment for a JSON request, under the interface name "alipay". pay reads the
 * callback name into mCallback, URL-decodes the order string and runs the SDK's PayTask on a new
 * thread. That thread posts the raw result string to mHandler, which parses it with Result. When
 * the result has a status, the handler calls the stored callback through mSchemaProcessing with
 * the status and signature, then toasts the status description. mCallback is shared by pay and the
 * handler, so the handler uses the callback of the latest call.
 */
package com.obvanex.appcloud.alipay;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.appui.api.Base_API;
import com.obvanex.appcloud.util.JSONUtil;
import com.obvanex.appcloud.util.UrlParser;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AliPayAPI extends Base_API {

	public static final String TAG = "alipay";

	public static final String interface_name = "alipay";

	@Override
	public String getInterfaceName() {
		return interface_name;
	}

	@Override
	public boolean isJsApi() {
		return false;
	}

	public static class Product {
		public String subject;
		public String body;
		public String price;
	}

	/**
	 * Message codes that tell mHandler which kind of result it holds; pay only ever posts RQF_PAY.
	 */
	private static final int RQF_PAY = 1;

	private static final int RQF_LOGIN = 2;

	public static Product[] sProducts;

	/**
	 * Set by each pay or getOrderInfo call. It stays null when the request has no callback key,
	 * and mHandler reads it later on its own thread.
	 */
	private String mCallback = null;


	public AliPayAPI(AppcloudActivity context) {
		super(context);

	}

	public void pay(String param) {

		try {
			JSONObject jsonObj=JSONUtil.getJsonObjectFromString(param);
			mCallback=JSONUtil.getJSONString(jsonObj, "callback",null);
			// The order string arrives URL-encoded and is decoded as UTF-8 before it goes to the
			// SDK; a missing key gives an empty order. A bad JSON string or decode error falls to
			// the outer catch, which shows the failure toast.
			final String orderInfo = URLDecoder.decode(JSONUtil.getJSONString(jsonObj, "orderinfo", ""),"UTF-8");
			Log.i(TAG, "orderinfo:"+orderInfo);
			// PayTask.pay blocks until the payment flow ends, so it runs off the calling thread
			// and hands its result back through mHandler.
			new Thread() {
				public void run() {
						try {
						PayTask alipay = new PayTask(mActivity);
						String result = alipay.pay(orderInfo);
						// obj carries the SDK's raw result string, which handleMessage casts back
						// to String.
						Message msg = new Message();
						msg.what = RQF_PAY;
						msg.obj = result;
						mHandler.sendMessage(msg);
						}catch (Exception e) {
							// A toast needs a Looper, so it is shown on the UI thread.
							mActivity.runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(mActivity, R.string.remote_call_failed,
											Toast.LENGTH_SHORT).show();
								}
							});
						}
				};
			}.start();
		}catch (Exception ex) {
			 ex.printStackTrace();
			Toast.makeText(mActivity, R.string.remote_call_failed,
					Toast.LENGTH_SHORT).show();
		}

	}
	
	/**
	 * Built with the no-argument Handler constructor, it binds to the Looper of the thread that
	 * creates this object, so results are handled there.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Every message is parsed as a Result, including RQF_LOGIN, which only toasts
			// getResult().
			Result result = new Result((String) msg.obj);
			switch (msg.what) {
			case RQF_PAY:
				
				if (result.resultStatus != null) {
					if (result.resultStatus.equalsIgnoreCase("9000")
							&& result.isSignOk) {
					}
					// The script callback runs only when UrlParser.urlValid accepts the stored
					// name; if it does not, the user still sees the toast below.
					if(UrlParser.urlValid(mCallback)){
						JSONObject jsonObject=new JSONObject();
						try {
							jsonObject.put("statusCode", result.resultStatus);
							jsonObject.put("signType", result.signType);
							jsonObject.put("signString", result.sign);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// For example, callback "onPay" with status 9000 becomes
						// javascript:onPay({"statusCode":"9000",...}), passed to the schema
						// processor as a command.
						String href = "javascript:"+mCallback+"("+jsonObject+")";
						mSchemaProcessing.dealWithCommand(href, "");
					}
					// Shown whenever a status was parsed, whether or not a callback ran.
					Toast.makeText(mActivity, result.resultStatusDes,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case RQF_LOGIN:
				Toast.makeText(mActivity, result.getResult(),
						Toast.LENGTH_SHORT).show();
				break;
		
			default:
				break;
			}
		};
	};

	/**
	 * create the order info. 创建订单信息
	 * 
	 * @param param
	 *            包含订单字段的 JSON 字符串
	 */
	private String getOrderInfo(String param) {
		// Missing fields become empty strings, while callback becomes null and replaces mCallback.
		JSONObject jsonObj=JSONUtil.getJsonObjectFromString(param);
		String partner = JSONUtil.getJSONString(jsonObj, "partner", "");
		String seller_id = JSONUtil.getJSONString(jsonObj, "seller_id", "");
		String out_trade_no = JSONUtil.getJSONString(jsonObj, "out_trade_no", "");
		String total_fee = JSONUtil.getJSONString(jsonObj, "total_fee", "");
		String notify_url = JSONUtil.getJSONString(jsonObj, "notify_url", "");
		String subject = JSONUtil.getJSONString(jsonObj, "subject", "");
		String body = JSONUtil.getJSONString(jsonObj, "body", "");
		mCallback=JSONUtil.getJSONString(jsonObj, "callback",null);
		// 签约合作者身份ID
		String orderInfo = "partner=" + "\"" + partner + "\"";

		// Each value is wrapped in double quotes and joined with "&"; partner "p1" and
		// out_trade_no "42" start the string as partner="p1"&out_trade_no="42".
		orderInfo += "&out_trade_no=" + "\"" + out_trade_no + "\"";
		orderInfo += "&subject=" + "\"" + subject + "\"";
		orderInfo += "&body=" + "\"" + body + "\"";
		orderInfo += "&total_fee=" + "\"" + total_fee + "\"";
		
		 // notify_url is the only field that is URL-encoded; the other values go in as given.
		 orderInfo += "&notify_url=" + "\"" +
		 URLEncoder.encode(notify_url) + "\"";
		// service, input charset and payment type are fixed and are not read from the request.
		orderInfo += "&service=\"mobile.securitypay.pay\"";
		 orderInfo += "&_input_charset=\"UTF-8\"";
		 orderInfo += "&payment_type=\"1\"";
		orderInfo += "&seller_id=" + "\"" + seller_id + "\"";

		return orderInfo;
	}


	/**
	 * get the sign type we use. 获取签名方式
	 */
	private String getSignType() {
		// Always the same text, sign_type="RSA".
		String getSignType = "sign_type=" + "\"" + "RSA" + "\"";
		return getSignType;
	}

}
