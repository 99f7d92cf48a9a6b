/*
 * Starts one background fetch of the cache list URL and reads the whole reply as JSON in parser.
 * On completion it stores the stamp under the list URL, then messages the handler.
 */
package com.obvanex.appcloud.util;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.obvanex.appcloud.activity.AppcloudMainActivity;
import com.obvanex.appcloud.net.AsyncNetTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 启动时更新缓存信息. Fetches the cache list off the UI thread and records its "lastModified"
 * stamp in the CacheManifest, against which cached node styles are judged outdated. Whatever the
 * outcome, MSG_CACHE_UPDATE_OK is then posted to the handler once.
 */
public class ResInit {
	private static final String TAG = "ResInit";

	public void updateResFromAssets(Context ctx, final Handler handler) {
		final String cacheListUrl = LocalConfig.getInstance(ctx).getCacheListUrl();
		new AsyncNetTask(ctx, null, new AsyncNetTask.OnCompleteCallback() {
			@Override
			public void onComplete(Object result, Object target) {
				Log.i(TAG, "cache list lastModified:" + result);
				// A null result leaves the manifest as it was, so whatever stamp it already held
				// keeps deciding what is outdated.
				if (result != null) {
					CacheManifest.getInstance().setResLastModified(cacheListUrl, (String) result);
				}
				handler.sendEmptyMessage(AppcloudMainActivity.MSG_CACHE_UPDATE_OK);
			}
		}) {
			// {"lastModified":"<epoch ms>"} 取出lastModified, 没有时返回null
			@Override
			protected Object parser(InputStream is) {
				try {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int len;
					while ((len = is.read(buffer)) != -1) {
						bos.write(buffer, 0, len);
					}
					// Bytes are gathered first and decoded once, so a multi-byte UTF-8 character
					// split across two 1024-byte reads still decodes.
					return JSONUtil.getJSONString(new JSONObject(bos.toString("UTF-8")), "lastModified", null);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
		}.execute(cacheListUrl);
	}
}
