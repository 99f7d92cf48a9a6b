/*
 * Runs an install-package download and mirrors its progress to the download dialog's handler, on
 * top of the notification the base class handles. Progress becomes MSG_PROGRESS with the percent
 * in arg1, and a finished download becomes MSG_COMPLETE; a result of -1 instead finishes the
 * Activity the task was created with.
 */
package com.obvanex.appcloud.net;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

/**
 * @ClassName: ActDownloadTask
 * @Description: 安装包下载，除状态栏通知外还把进度发给下载对话框(DownloadDialog)的handler:
 *               what 0 进度(arg1为百分比)，what 1 下载完成。下载失败时关闭对话框。
 */
public class ActDownloadTask extends DownloadTask {
	public static final int MSG_PROGRESS = 0;
	public static final int MSG_COMPLETE = 1;

	private Context mActContext;
	private Handler mHandler;

	public ActDownloadTask(Context context, int notificationIndex, String appName, Handler handler) {
		super(context, notificationIndex, appName);
		mActContext = context;
		mHandler = handler;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		// Progress that arrives after cancel() is dropped, so the dialog stops moving once the
		// task is cancelled.
		if (!this.isCancelled() && mHandler != null) {
			mHandler.obtainMessage(MSG_PROGRESS, values[0], 0).sendToTarget();
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		if (-1 == result) {
			if (mActContext instanceof Activity) {
				((Activity) mActContext).finish();
			}
		} else if (mHandler != null) {
			mHandler.obtainMessage(MSG_COMPLETE).sendToTarget();
		}
	}
}
