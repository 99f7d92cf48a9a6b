/*
 * Fetches a style document through the base network task, caches it together with a time stamp,
 * and reports to the callback. After a fetch, onPostExecute gives the callback either the text and
 * a UIAttribute, or LOAD_FAILED. After cancel(), onCancelled gives it TASK_CANCELED. The callback
 * is called once per task.
 */
package com.obvanex.appcloud.net;

import android.content.Context;

import com.obvanex.appcloud.core.appui.beans.UIAttribute;
import com.obvanex.appcloud.util.CacheManifest;
import com.obvanex.appcloud.util.UiAttrCacheUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpStatus;

/**
 * 加载样式数据. Fetches a style document (params[0] is its URL) and stores it in the style cache
 * with the time it was stored. The callback runs on the main thread with 200 and the document,
 * LOAD_FAILED when no document was had (HTTP error, I/O error or no network), or TASK_CANCELED
 * after cancel().
 */
public class DataLoad extends AsyncNetTask {
	public static final int LOAD_FAILED = -1;
	public static final int TASK_CANCELED = -2;
	private DataCallback mDataCallback = null;

	public DataLoad(Context ctx, DataCallback callback) {
		// No load target and no base callback; results go only through mDataCallback.
		super(ctx, null, null);
		mDataCallback = callback;
	}

	@Override
	protected Object doInBackground(String... params) {
		// A null text means the fetch failed, and the cache is left as it was.
		Object text = super.doInBackground(params);
		if (text != null) {
			UiAttrCacheUtil.getInstance(getContext()).saveItem(new UIAttribute(getUrl(), (String) text));
			// The stamp is the epoch milliseconds as a decimal string, the format CacheManifest
			// keeps.
			CacheManifest.getInstance().setResLastModified(getUrl(), Long.toString(System.currentTimeMillis()));
		}
		return text;
	}

	// 读取样式文本(UTF-8)
	@Override
	protected Object parser(InputStream is) {
		try {
			// All bytes are collected before decoding, so a UTF-8 character split across two reads
			// is not broken.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			return bos.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (mDataCallback != null) {
			if (result != null) {
				// The raw text and a UIAttribute built from the same URL and text are both passed.
				mDataCallback.onLoadCompleted(result, new UIAttribute(getUrl(), (String) result), HttpStatus.SC_OK);
			} else {
				mDataCallback.onLoadCompleted(null, null, LOAD_FAILED);
			}
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled() {
		// onPostExecute does not run for a cancelled task, so this is the only report in that
		// case.
		if (mDataCallback != null) {
			mDataCallback.onLoadCompleted(null, null, TASK_CANCELED);
		}
	}

	public interface DataCallback {
		public void onLoadCompleted(Object object, UIAttribute uiAttribute, int statusCode);
	}
}
