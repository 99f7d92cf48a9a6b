/*
 * Uses the position as the message code on a main-looper Handler, so each position has at most one
 * pending timeout and the listener always runs on the main thread.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 图片加载超时检测. startLoading(position) arms a timeout for that position; completeLoading
 * disarms it. A timeout that fires calls the listener on the main thread.
 */
public class AdapterImgTimeoutDetector {
	/**
	 * Milliseconds: a picture that has not finished 30 seconds after startLoading times out.
	 */
	private static final long TIMEOUT = 30000;
	private OnTimeoutListener mListener = null;
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (mListener != null) {
				mListener.onTimeout(msg.what);
			}
		}
	};

	public AdapterImgTimeoutDetector() {
	}

	public AdapterImgTimeoutDetector(OnTimeoutListener listener) {
		mListener = listener;
	}

	public void startLoading(int position) {
		// Cancels any earlier timer for this position, so a restart waits the full period again.
		mHandler.removeMessages(position);
		mHandler.sendEmptyMessageDelayed(position, TIMEOUT);
	}

	public void completeLoading(int position) {
		mHandler.removeMessages(position);
	}

	public interface OnTimeoutListener {
		public void onTimeout(int position);
	}
}
