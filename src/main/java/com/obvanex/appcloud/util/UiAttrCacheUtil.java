/*
 * Keeps one instance per process whose synchronized methods serialize every read, write and delete
 * of the style files. The MD5 file name makes the same URL always map to the same file, so saving
 * again overwrites and lookups need no index.
 */
package com.obvanex.appcloud.util;

import android.content.Context;
import android.util.Log;

import com.obvanex.appcloud.core.appui.beans.UIAttribute;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 样式缓存. One file per style URL in the data folder (which Util_API.clearCache({nodes:true})
 * empties), named by the MD5 of the URL and holding the style text as UTF-8.
 */
public class UiAttrCacheUtil {
	private static final String TAG = "UiAttrCacheUtil";
	private static UiAttrCacheUtil mInstance = null;
	private Context mContext;

	private UiAttrCacheUtil(Context ctx) {
		mContext = ctx.getApplicationContext();
	}

	public static synchronized UiAttrCacheUtil getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new UiAttrCacheUtil(ctx);
		}
		return mInstance;
	}

	private File getItemFile(String url) {
		return new File(CacheUtil.getDirectoryPath(mContext, CacheUtil.DATA_FOLDER_NAME), GlobalConst.Md5(url));
	}

	/** Returns null when nothing is cached for the URL or the file can't be read. */
	public synchronized UIAttribute getItemByUrlFromFile(String url) {
		File file = getItemFile(url);
		// A missing file, or a directory of that name, counts as not cached.
		if (!file.isFile()) {
			return null;
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = fis.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			// Decoded only after all bytes are read, so multi-byte characters are never cut at a
			// buffer edge.
			return new UIAttribute(url, bos.toString("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public synchronized void saveItem(UIAttribute item) {
		// Incomplete items are skipped silently; nothing is written or removed.
		if (item == null || item.getUrl() == null || item.getAttribute() == null) {
			return;
		}
		File file = getItemFile(item.getUrl());
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			fos.write(item.getAttribute().getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
			// A partly written file is deleted so that a later read can't return truncated style
			// text.
			file.delete();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public synchronized void removeItemByUrl(String url, String node) {
		// The node name only goes to the log; delete returns false when no file existed.
		boolean deleted = getItemFile(url).delete();
		Log.i(TAG, "remove node " + node + ":" + deleted);
	}
}
