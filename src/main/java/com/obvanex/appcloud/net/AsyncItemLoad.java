/*
 * Downloads one song of a PlayItem into "<local file>.tmp" and renames it to the local file only
 * when the body has fully arrived. A tmp file left by an earlier run sets the Range offset so the
 * download resumes. Byte counts go into the item as they grow, and each change of whole percent is
 * posted to the progress handler. The result is STATE_OK or STATE_FAILED; cancel, a short body and
 * HTTP errors all keep the tmp file for the next try.
 */
package com.obvanex.appcloud.net;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.obvanex.appcloud.core.appui.clazz.lyric.PlayItem;
import com.obvanex.appcloud.util.DeviceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * @ClassName: AsyncItemLoad
 * @Description: 下载管理中单个歌曲的下载任务。先写到"本地文件.tmp"，下载完成后改名；
 *               已有.tmp时断点续传。进度通过handler发送(what, 百分比, 0, item)。
 */
public class AsyncItemLoad extends AsyncNetTask {
	public static final int MSG_PROGRESS = 1;
	// 下载结果
	public static final int STATE_FAILED = 0;
	public static final int STATE_OK = 1;

	private static final String TAG = "AsyncItemLoad";
	private PlayItem mItem;
	private Handler mHandler;

	public AsyncItemLoad(Context ctx, PlayItem item, Handler progressHandler, OnCompleteCallback callback) {
		super(ctx, item, callback);
		mItem = item;
		mHandler = progressHandler;
	}

	public PlayItem getItem() {
		return mItem;
	}

	/**
	 * @param params params[0]是歌曲的地址
	 * @return Integer STATE_OK / STATE_FAILED
	 */
	@Override
	protected Object doInBackground(String... params) {
		// The URL is stored before the checks so getUrl() works here and for later callers; a
		// missing URL or HTTP client fails at once.
		setUrl(params[0]);
		if (getUrl() == null || getUrl().length() == 0 || mHttpClient == null) {
			return STATE_FAILED;
		}
		File file = mItem.getLocalFile(getContext());
		File tmpFile = new File(file.getPath() + ".tmp");
		// The bytes already in the tmp file are where the download resumes; 0 means a fresh start.
		long offset = tmpFile.exists() ? tmpFile.length() : 0;

		HttpGet request = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			request = new HttpGet(getUrl());
			request.setHeader("User-Agent", DeviceUtil.getUserAgent());
			if (offset > 0) {
				// With 1000 bytes already saved the header is "bytes=1000-", asking only for the
				// rest.
				request.setHeader("Range", "bytes=" + offset + "-");
			}
			HttpResponse response = mHttpClient.execute(request);
			int code = response.getStatusLine().getStatusCode();
			if (code == HttpStatus.SC_OK) {
				offset = 0;	//服务器不支持续传，从头下载
			} else if (code != HttpStatus.SC_PARTIAL_CONTENT) {
				Log.i(TAG, "download failed, status " + code + ": " + getUrl());
				request.abort();
				return STATE_FAILED;
			}
			long length = response.getEntity().getContentLength();
			// On a 206 with 4000 bytes remaining and offset 1000, total is 5000.
			long total = length >= 0 ? offset + length : 0;	//大小未知时为0
			long done = offset;
			mItem.setTotal(total);
			mItem.setDone(done);

			file.getParentFile().mkdirs();
			is = response.getEntity().getContent();
			// Appends only when resuming; after a 200 offset is 0, so a stale tmp file is
			// overwritten from the start.
			fos = new FileOutputStream(tmpFile, offset > 0);
			byte[] buffer = new byte[8192];
			int lastPercent = -1;
			for (int len = 0; (len = is.read(buffer)) > 0;) {
				// Cancel is checked once per buffer of up to 8 KB; what was written stays in the
				// tmp file.
				if (mCancelled) {
					break;
				}
				fos.write(buffer, 0, len);
				done += len;
				mItem.setDone(done);
				// With done 2500 of 5000 this is 50; a message goes out only when the percent
				// changes, so at most about 101 messages are sent.
				int percent = total > 0 ? (int) (done * 100 / total) : 0;
				if (percent != lastPercent && mHandler != null) {
					lastPercent = percent;
					mHandler.obtainMessage(MSG_PROGRESS, percent, 0, mItem).sendToTarget();
				}
			}
			fos.close();
			fos = null;
			is.close();
			is = null;
			request.abort();
			if (mCancelled) {
				return STATE_FAILED;
			}
			// A body shorter than the announced size fails, and the tmp file stays so the next run
			// resumes from it.
			if (total > 0 && done < total) {
				return STATE_FAILED;
			}
			// When the size was unknown, total becomes the byte count actually received.
			mItem.setTotal(done);
			return tmpFile.renameTo(file) ? STATE_OK : STATE_FAILED;
		} catch (Exception e) {
			e.printStackTrace();
			if (request != null) {
				request.abort();
			}
			return STATE_FAILED;
		} finally {
			// These closes run only on the exception path, since the normal path sets both streams
			// to null after closing them.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e1) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e1) {
				}
			}
		}
	}
}
