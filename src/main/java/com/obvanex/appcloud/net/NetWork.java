/*
 * Wraps the connectivity check and the system proxy settings used when building HTTP clients.
 */
package com.obvanex.appcloud.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

public class NetWork {

	/**
	 * 网络是否可用，出错（如缺少ACCESS_NETWORK_STATE权限）时为false
	 */
	public static boolean checkNetwork(Context ctx) {
		try {
			ConnectivityManager cn = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cn.getActiveNetworkInfo();
			// Only a network that is actually connected counts, not one that is merely available
			// or still connecting.
			return info != null && info.isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	// 系统代理的主机，没有时为null
	public static String getProxy() {
		return Proxy.getDefaultHost();
	}

	// 系统代理的端口，没有时为-1
	public static int getPort() {
		return Proxy.getDefaultPort();
	}
}
