/*
 * Keeps a process-wide map from URL to a last-modified stamp, with every method synchronized so
 * network tasks and the UI can share it.
 */
package com.obvanex.appcloud.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 缓存清单 (in memory only). Last-modified stamps by URL, each the epoch milliseconds as a decimal
 * string so that stamps compare as strings: for a style, the time its local copy was stored; for
 * the cache list, the time of the newest style on the server.
 */
public class CacheManifest {
	private static CacheManifest mInstance = null;
	/**
	 * Key is the URL, value the stamp string; entries are lost when the process ends or
	 * onDestroy() runs.
	 */
	private Map<String, String> mLastModified = new HashMap<String, String>();

	public static synchronized CacheManifest getInstance() {
		if (mInstance == null) {
			mInstance = new CacheManifest();
		}
		return mInstance;
	}

	/** Returns "" when no stamp is known for the URL. */
	public synchronized String getResLastModified(String url) {
		String lastModified = mLastModified.get(url);
		return lastModified == null ? "" : lastModified;
	}

	public synchronized void setResLastModified(String url, String lastModified) {
		mLastModified.put(url, lastModified);
	}

	/** Forgets every stamp; the next getInstance() starts a new manifest. */
	public synchronized void onDestroy() {
		mLastModified.clear();
		// The class lock is also taken because getInstance() is static synchronized and reads
		// mInstance under that lock.
		synchronized (CacheManifest.class) {
			mInstance = null;
		}
	}
}
