/*
 * Returns a per-install id kept in private preferences: a random UUID without dashes, which is 32
 * lowercase hex characters, made on the first call.
 */
package com.obvanex.appcloud.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.obvanex.appcloud.app_appdiy638.WacoApplication;

import java.util.UUID;

public class UniqueIdentifier {
	private static final String PREF_NAME = "unique_identifier";
	private static final String KEY_UID = "uid";

	/**
	 * 本次安装的随机id，首次调用时生成并保存。c为null时用应用的context
	 */
	public static synchronized String getUID(Context c) {
		if (c == null) {
			c = WacoApplication.getAppContext();
		}
		SharedPreferences sp = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String uid = sp.getString(KEY_UID, null);
		if (uid == null) {
			uid = UUID.randomUUID().toString().replace("-", "");
			// commit writes synchronously, so the id is stored before it is returned.
			sp.edit().putString(KEY_UID, uid).commit();
		}
		return uid;
	}
}
