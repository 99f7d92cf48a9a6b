/*
 * Loads the properties once into a process-wide instance and answers each setting from them,
 * trimmed. URL settings pass through getUrlValue, which joins relative values onto getRootPath.
 * getDomainStr falls back to parsing that same root.
 */
package com.obvanex.appcloud.util;

import android.content.Context;
import android.util.Log;

import com.obvanex.appcloud.app_appdiy638.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * 本地配置. Settings of the app, read once from the asset CONFIG_FILE. A URL value without "://"
 * is relative to root_path, so root_path is the only value that names the backend machine. A
 * missing file or key gives "".
 */
public class LocalConfig {
	private static final String TAG = "LocalConfig";
	public static final String CONFIG_FILE = "localconfig.properties";
	private static LocalConfig mInstance = null;
	private Properties mProperties = new Properties();
	private Context mContext;

	private LocalConfig(Context ctx) {
		// The application context is kept because the instance lives as long as the process; an
		// Activity passed in would otherwise be held forever.
		mContext = ctx.getApplicationContext();
		InputStream is = null;
		try {
			is = mContext.getAssets().open(CONFIG_FILE);
			// Read through a UTF-8 reader because Properties.load on a raw stream assumes
			// ISO-8859-1, which would garble non-ASCII values.
			mProperties.load(new InputStreamReader(is, "UTF-8"));
		} catch (IOException e) {
			// On failure the properties stay empty, so every getter returns "", and getAppName
			// returns the resource name.
			Log.e(TAG, "no " + CONFIG_FILE + ": " + e.getMessage());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static synchronized LocalConfig getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new LocalConfig(ctx);
		}
		return mInstance;
	}

	private String getValue(String key) {
		return mProperties.getProperty(key, "").trim();
	}

	// 相对路径补全为root_path下的绝对路径
	private String getUrlValue(String key) {
		String value = getValue(key);
		if (value.length() == 0 || value.contains("://")) {
			return value;
		}
		return getRootPath() + value;
	}

	public String getRootPath() {
		String root = getValue("root_path");
		if (root.length() > 0 && !root.endsWith("/")) {
			root += "/";
		}
		return root;
	}

	public String getGlobalAttrUrl() {
		return getUrlValue("global_attr_url");
	}

	public String getHomeUrl() {
		return getUrlValue("home_url");
	}

	public String getCacheListUrl() {
		return getUrlValue("cache_list_url");
	}

	public String getUpdateUrl() {
		return getUrlValue("update_url");
	}

	/**
	 * The app's own main domain: "domain" if set, else the main domain of root_path, in the form
	 * UrlParser.getMainDomainUrl gives for the pages under it.
	 */
	public String getDomainStr() {
		String domain = getValue("domain");
		if (domain.length() == 0) {
			// Null when root_path is empty or has no "://", which ends as "".
			domain = UrlParser.getMainDomainUrl(getRootPath());
		}
		return domain == null ? "" : domain;
	}

	public String getAppId() {
		return getValue("app_id");
	}

	public String getAppName() {
		String name = getValue("app_name");
		return name.length() > 0 ? name : mContext.getString(R.string.app_name);
	}

	public String getChannelId() {
		return getValue("channel_id");
	}
}
