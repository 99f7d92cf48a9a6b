package com.obvanex.appcloud.core.appui.api;

import com.obvanex.appcloud.activity.AppcloudActivity;

/** 对话框 - API
 * @className: Dialog_API
 * @description: 页面中的对话框由layout.setDialog显示，这里只占用接口名
 */
public class Dialog_API extends Base_API {
	public static String TAG = "Dialog_API";
	public static String INTERFACE_NAME = "dialog";

	public Dialog_API(AppcloudActivity activity) {
		super(activity);
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}
}
