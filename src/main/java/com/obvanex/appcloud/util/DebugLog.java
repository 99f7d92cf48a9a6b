/*
 * Writes a debug log line only in debug builds.
 */
package com.obvanex.appcloud.util;

import android.util.Log;

import com.obvanex.appcloud.app_appdiy638.BuildConfig;

public class DebugLog {

	public static void log(String msg) {
		if (BuildConfig.DEBUG) {
			Log.d("DebugLog", msg);
		}
	}
}
