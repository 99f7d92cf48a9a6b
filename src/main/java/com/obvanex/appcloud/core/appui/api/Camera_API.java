package com.obvanex.appcloud.core.appui.api;

import com.obvanex.appcloud.activity.AppcloudActivity;

/**
 * Registered in the interface list under "camera". Taking or picking a photo for the page is done
 * by HeadPic_API; this interface adds nothing beyond Base_API.
 */
public class Camera_API extends Base_API {
	public static final String INTERFACE_NAME = "camera";

	public Camera_API(AppcloudActivity ctx) {
		super(ctx);
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}
}
