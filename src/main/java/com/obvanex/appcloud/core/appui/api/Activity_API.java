package com.obvanex.appcloud.core.appui.api;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.util.JSONUtil;

import org.json.JSONObject;

/** 窗口 - API
 * @className: Activity_API
 * @description: 打开带结束回调的新窗口，向调用窗口返回数据
 */
public class Activity_API extends Base_API {
	public static String TAG = "Activity_API";
	public static String INTERFACE_NAME = "activity";

	public Activity_API(AppcloudActivity activity) {
		super(activity);
	}

	/**	在新窗口打开href，新窗口关闭时在本窗口执行 callback(返回数据)
	 * @param jsonString 参数：{href: 地址, callback: 回调函数名}
	 */
	public void open(String jsonString) {
		JSONObject object = JSONUtil.getJsonObjectFromString(jsonString);
		final String href = JSONUtil.getJSONString(object, "href", null);
		final String callback = JSONUtil.getJSONString(object, "callback", null);
		if (href == null || href.trim().length() == 0) {
			return;
		}
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSchemaProcessing.startNewActivityForFinishCallback(href, callback);
			}
		});
	}

	/**	把数据交给打开本窗口的窗口的回调，并关闭本窗口
	 * @param data 回调函数的参数（原样拼入js）
	 */
	public void setReturnData(final String data) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mActivity.setReturnData(data);
			}
		});
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}
}
