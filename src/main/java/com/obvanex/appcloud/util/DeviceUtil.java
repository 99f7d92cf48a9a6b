/*
 * Gathers device identifiers, screen data and app version details into static fields and composes
 * them into the User-Agent string the app sends. initDeviceInfo runs the setup once per process
 * under a lock, and its order matters. Identifiers come first, since getUID and the device_id part
 * of the agent read them. Display configuration comes before the agent, which reads GraphicsUtil's
 * screen size. getUserAgent then appends a SpecialInfo value read from shared preferences on every
 * call, and initHardCacheSize sizes an image cache from the memory class.
 */
package com.obvanex.appcloud.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.webkit.WebView;

import com.obvanex.appcloud.app_appdiy638.WacoApplication;
import com.obvanex.appcloud.core.appui.api.LocalPreference_API;

import java.io.File;
import java.io.IOException;

public class DeviceUtil {
	/**
	 * These three stay null until initDeviceIdentifier reads them, and they remain null when the
	 * phone-state permission is missing.
	 */
	public static String IMEI;

	public static String IMSI;

	public static String ICCID;

	public static String USERAGENT = "unKnown";
	
	private static boolean sIsInit = false;

	/**
	 * Starts at 4 MB and is replaced by initHardCacheSize, so its value depends on whether
	 * initDeviceInfo has run.
	 */
	static int HARDCACHESIZE = 4 * 1024 * 1024; // 4MB
	
	public synchronized static void initDeviceInfo(Context ctx){
		// sIsInit is set only after every step succeeds. An exception in any step leaves it false,
		// and the next call repeats the whole setup.
		if(!sIsInit){
			initDeviceIdentifier(ctx);
			initHardCacheSize(ctx);
			GraphicsUtil.initDisplayConfig(ctx);
			initUserAgent(ctx, new WebView(ctx).getSettings().getUserAgentString());
			sIsInit = true;
		}
	}

	public static void initDeviceIdentifier(Context ctx) {

		TelephonyManager tm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);

		// The three reads share one try, so a SecurityException from an earlier call skips the
		// assignments after it.
		try {
			IMSI = tm.getSubscriberId();
			ICCID = tm.getSimSerialNumber();
			IMEI = tm.getDeviceId();
		} catch (SecurityException e) {
			// 没有读取手机状态的权限（API 29起总是如此），保持null
		}
	}

	public static void initUserAgent(Context ctx, String userAgent) {
		if (userAgent == null) {
			return;
		}
		USERAGENT = userAgent;

		String app_Name = "", app_VersionName, app_VersionCode, app_update_date, channelId= "";
		Object app_id = "";
		String platform_Name = getMetaString(ctx, "platform_name");
		String platform_VersionName = getMetaString(ctx, "platform_versionName");
		// getMetaInt unboxes the value, so the manifest must define platform_versionCode as an
		// integer meta-data entry. The version name and code are joined with a dot, for example
		// "2.1" and 15 give "2.1.15".
		int platform_VersionCode = getMetaInt(ctx, "platform_versionCode");
		String platform_VersionInfo = platform_VersionName + "." + platform_VersionCode;

		String lang = ctx.getResources().getConfiguration().locale.getLanguage();
		String country = ctx.getResources().getConfiguration().locale.getCountry();

		// The leading empty string makes the whole expression string concatenation, so '*' is
		// appended as a character. The result is, for example, "1080*1920*" followed by the scale.
		String device_Screen = ""+GraphicsUtil.SCREEN_WIDTH+'*'+GraphicsUtil.SCREEN_HEIGHT+'*'+GraphicsUtil.SCALE;
		
		// Null identifiers become empty, so the part always has four slash-separated fields. When
		// only the IMEI is known it reads "//<imei>/IMEI_<imei>".
		String device_id = (ICCID==null?"":ICCID) + "/" + (IMSI==null?"":IMSI) + "/" + (IMEI==null?"":IMEI) + "/" + getUID();

		String obj_app_Name = LocalConfig.getInstance(ctx).getAppName();
		if (obj_app_Name != null)
			app_Name = obj_app_Name;

		app_VersionName = getAppVersionName(ctx);
		app_VersionCode = getAppVersionCode(ctx);

		String app_VersionInfo = app_VersionName + "." + app_VersionCode;
		if (app_VersionInfo == null)
			app_VersionInfo = "";

		Object obj_app_Id = LocalConfig.getInstance(ctx).getAppId();
		if (obj_app_Id != null)
			app_id = obj_app_Id;

		long lastUpdateTime = 0L;
		try {
			// Any failure leaves the time at 0, which the format below turns into the epoch in
			// local time.
			lastUpdateTime = getAppUpdateTime(ctx);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		app_update_date = DateFormat.format("yyyy-MM-dd kk:mm:ss", lastUpdateTime).toString();

		String channel = LocalConfig.getInstance(ctx).getChannelId();
		if ( channel != null ) {
			channelId = channel;
		}
		// Final shape: the WebView agent, then platform name and version, then language-country,
		// screen and device id in parentheses. After that come the app name with id, version,
		// update date, channel and GetuiID.
		USERAGENT += " " + platform_Name + "/" + platform_VersionInfo + " (" + lang + "-" + country + ";" + device_Screen + ";" + device_id + ") " + "appname/" + app_Name + " (Id:" + app_id + ",Appversion:" + app_VersionInfo + ",Date:" +  app_update_date +",Channel:" + channelId + ",GetuiID:" + GlobalConst.PUSH_GETUI_MSG_ID + ")";
	}

	public static String getUserAgent() {
		
		// The preferences file is named from the package. SpecialInfo is read fresh on each call,
		// so a value stored later shows up without rebuilding USERAGENT, and a missing key gives
		// an empty string.
		String instanceName = "localpreferece_"+WacoApplication.getAppContext().getPackageName();
		SharedPreferences sf = WacoApplication.getAppContext().getSharedPreferences(
				instanceName, Context.MODE_PRIVATE);
		String SpecialInfo = sf.getString(
				LocalPreference_API.SPECIALKEY, "");
		Log.i("useragent_waco", "USERAGENT:" + USERAGENT + "SpecialInfo:" + SpecialInfo);
		return USERAGENT + " SpecialInfo:" + SpecialInfo;
	}

	/**
	 * Tries IMSI first, then IMEI, then ICCID, then a generated id. A null or empty IMEI or ICCID
	 * leaves just the prefix ("IMEI_" is 5, "ICCID_" is 6), so the next step runs.
	 */
	public static String getUID() {
		String UID = IMSI;
		if (UID == null || UID.length() == 0) {
			UID = "IMEI_" + (IMEI == null ? "" : IMEI);
			if (UID == null || UID.length() <= 5) {
				UID = "ICCID_" + (ICCID == null ? "" : ICCID);
				if (UID == null || UID.length() <= 6) {
					UID = "UID_" + UniqueIdentifier.getUID(GlobalConst.m_sActivity);
				}
			}
		}
		return UID;
	}
	
	private static Object readMetaKey(Context ctx, String keyName) {
		Object retObj = null;
		// Only NameNotFoundException is caught, and it turns into null. The typed getters below
		// cast that null, and getMetaInt throws on it when unboxing.
		try {
			ApplicationInfo appi = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = appi.metaData;
			retObj = bundle.get(keyName);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return retObj;
	}
	
	public static int getMetaInt(Context ctx, String keyName) {
		return (Integer) readMetaKey(ctx, keyName);
	}
	
	public static String getMetaString(Context ctx, String keyName) {
		return (String) readMetaKey(ctx, keyName);
	}
	
	public static Boolean getMetaBoolean(Context ctx, String keyName) {
		return (Boolean) readMetaKey(ctx, keyName);
	}

	public static Object getMeta(Context ctx, String keyName) {
		return readMetaKey(ctx, keyName);
	}
	
	private static long getAppUpdateTime(Context mContext)
			throws IllegalArgumentException, IllegalAccessException,
			PackageManager.NameNotFoundException, SecurityException, NoSuchFieldException,
			IOException {

		PackageManager pm = mContext.getPackageManager();
		PackageInfo pi = pm
				.getPackageInfo(mContext.getPackageName(), 0);

		long retTime = 0;

		// Before Gingerbread the APK file's modification time stands in for the update time. Later
		// versions read PackageInfo.lastUpdateTime by reflection, and a negative result is clamped
		// to 0.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			String dir = pi.applicationInfo.publicSourceDir;
			File f = new File(dir);
			retTime = f.lastModified();
		} else {
			Object lastUpdateTime = pi.getClass()
					.getField("lastUpdateTime").get(pi);
			retTime = (Long) lastUpdateTime;
		}
		if (retTime < 0)
			retTime = 0;

		return retTime;
	}

	public static String getAppVersionName(Context mContext) {

		String versionName = "";
		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo pi = pm
					.getPackageInfo(mContext.getPackageName(), 0);
			versionName = pi.versionName;
			if (versionName == null || versionName.length() <= 0) {
				versionName = "";
			}
		} catch (Exception e) {
			Log.v("VersionInfo", "Exception", e);
		}

		return versionName;
	}

	public static String getAppVersionCode(Context mContext) {

		String versionCode = "";
		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo pi = pm
					.getPackageInfo(mContext.getPackageName(), 0);
			versionCode = String.valueOf(pi.versionCode);
			if (versionCode == null || versionCode.length() <= 0) {
				versionCode = "";
			}
		} catch (Exception e) {
			Log.v("VersionInfo", "Exception", e);
		}

		return versionCode;
	}

	/**
	 * 检查SD卡是否存在
	 * 
	 * @return boolean
	 */
	public static boolean checkStore() {
		boolean result = false;
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			result = true;
		}

		return result;
	}

	/******************************** 网络状态的判断 **************************************/
	public static boolean isWifiNet(Context ctx) {
		boolean isWifi = true;// Default is true;
		try {
			ConnectivityManager cn = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cn.getActiveNetworkInfo();
			// getActiveNetworkInfo returns null when there is no active network. The exception
			// that follows is caught and reported as not Wi-Fi, and so is any type name other than
			// "wifi" in any letter case.
			String connPro = info.getTypeName();
			if (connPro.toLowerCase().equals("wifi")) {
				isWifi = true;
			} else {
				isWifi = false;
			}
		} catch (Exception e) {
			isWifi = false;
		}
		return isWifi;
	}

	public static void initHardCacheSize(Context ctx) {
		ActivityManager mgr = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		// For a memory class of 64: 64 MB / 8 = 8388608 bytes, and times 1.5 that gives 12582912
		// bytes (12 MB).
		int memoryClass = mgr.getMemoryClass();
		// 应用内存上限的1/8再乘1.5作为图片缓存大小
		HARDCACHESIZE = (int) (1.5f * (1024 * 1024 * memoryClass / 8));
	}
}
