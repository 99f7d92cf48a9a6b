/*
 * Holds one app id string for the whole process; both accessors lock the class.
 */
package com.obvanex.appcloud.activity.wxapi;

public class WXConstants {
	
	private static String sAppId = "";
	
	public synchronized static void setAppId(String appId) {
		sAppId = appId;
	}
	
	public synchronized static String getAppId() {
		return sAppId;
	}
}
