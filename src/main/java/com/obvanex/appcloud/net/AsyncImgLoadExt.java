/*
 * Loads an image as AsyncImgLoad does, but reports the result through a callback that also gets
 * the load state and the load target.
 */
package com.obvanex.appcloud.net;

import android.content.Context;

/**
 * An AsyncImgLoad whose callback also gets the load state (AsyncImgLoad.STATE_FAILED or
 * STATE_OK) along with the bitmap and the target.
 */
public class AsyncImgLoadExt extends AsyncImgLoad {
	private OnImgLoadedCallback mImgLoadedCallback;

	public AsyncImgLoadExt(Context contxt, Object target, boolean returnOld, int width, int height,
			Boolean needClip, OnImgLoadedCallback callback) {
		// The base class gets no callback of its own, so the result reaches the caller only
		// through mImgLoadedCallback.
		super(contxt, target, returnOld, width, height, needClip, null);
		mImgLoadedCallback = callback;
	}

	@Override
	protected void onPostExecute(Object result) {
		// 父类会清空target, 所以先回调
		if (mImgLoadedCallback != null) {
			mImgLoadedCallback.onImgLoaded(mState, result, getTarget());
		}
		super.onPostExecute(result);
	}

	public interface OnImgLoadedCallback {
		public void onImgLoaded(int statusCode, Object bmp, Object params);
	}
}
