/*
 * A service that owns one floating button view, built from a JSON array passed in the start
 * intent's "data" extra. Bound clients get the service through FloatViewBinder and call sendMsg,
 * which posts the request to a handler that shows, hides or removes the view. The view is also
 * removed when the service is destroyed.
 */
package com.obvanex.appcloud.core.appui.shotcut.controler;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.obvanex.appcloud.util.JSONUtil;

import org.json.JSONArray;

public class FloatService extends Service {
	private static final String TAG = "FloatService";
	private FloatView mFloatingView;
	private int count = 0;

	public static final int MSG_SHOW = 0;
	public static final int MSG_HIDE = 1;
	public static final int MSG_REMOVE = 2;
	/**
	 * The handler is created with the service, so sendMsg may be called from any thread while the
	 * view calls run on the thread that created it; unknown codes are ignored.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_SHOW:
				showHiddenViews();
				break;
			case MSG_HIDE:
				hideAllViews();
				break;
			case MSG_REMOVE:
				removeAllViews();
				break;
			default:
				break;

			}
		}
	};

	public void sendMsg(int what) {

		mHandler.sendEmptyMessage(what);
	}

	public class FloatViewBinder extends Binder {
		public FloatService getService() {
			return FloatService.this;
		}
	}

	public final IBinder mBinder = new FloatViewBinder();

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind");
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand");
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		// The view is built only once; later start commands, with or without data, leave the
		// existing view as it is.
		if (mFloatingView == null && intent.hasExtra("data")) {
			String jsonString = intent.getStringExtra("data");
			JSONArray dataJsonArr = JSONUtil.getJsonArrayFromString(jsonString);
			mFloatingView = new FloatView(this);
			mFloatingView.showFloatingBtn(dataJsonArr);
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		if (mFloatingView != null)
			mFloatingView.removeAllViews();

		Log.i(TAG, "onDestroy");
		super.onDestroy();
	}

	/**
	 * Each of the three view operations does nothing until a start command has created the view.
	 */
	public void removeAllViews() {
		if (mFloatingView != null) {
			mFloatingView.removeAllViews();
			Log.i(TAG, "remove");
		}

	}

	public void showHiddenViews() {
		if (mFloatingView != null) {
			mFloatingView.showHiddenViews();
			Log.i(TAG, "show");
		}
	}

	public void hideAllViews() {
		if (mFloatingView != null) {
			mFloatingView.hideAllViews();
			Log.i(TAG, "hide");
		}
	}

}
