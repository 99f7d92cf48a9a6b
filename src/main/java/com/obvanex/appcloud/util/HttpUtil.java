/*
 * Builds a new Apache HttpClient per call, with 15-second timeouts and the system proxy when one
 * is set, or returns null when there is no connected network.
 */
package com.obvanex.appcloud.util;

import com.obvanex.appcloud.app_appdiy638.WacoApplication;
import com.obvanex.appcloud.net.NetWork;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpUtil {

	/**
	 * 每次返回新的客户端（各任务会改其参数）；没有网络时返回null
	 */
	public static HttpClient getHttpClient() {
		if (!NetWork.checkNetwork(WacoApplication.getAppContext())) {
			return null;
		}
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpParams hParams = httpClient.getParams();
		// Both values are in milliseconds: 15 s to connect and 15 s of silence while reading.
		HttpConnectionParams.setConnectionTimeout(hParams, 15000);
		HttpConnectionParams.setSoTimeout(hParams, 15000);
		String proxy = NetWork.getProxy();
		// The proxy host and port come from NetWork; with no proxy host, the client connects
		// directly.
		if (proxy != null) {
			hParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxy, NetWork.getPort()));
		}
		return httpClient;
	}
}
