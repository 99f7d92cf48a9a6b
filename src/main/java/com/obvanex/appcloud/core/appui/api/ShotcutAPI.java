/*
 * Manages a floating shortcut view hosted in FloatService. The static m_sSetStyleOnce flag is
 * shared by all instances and makes only the first setStyle with non-empty content start the
 * service. After that, each new instance binds to the running service in its constructor. Once
 * connected, the service is kept in mFloatService. Lifecycle calls then send show on resume, hide
 * on pause and unbind on stop. Activities other than AppMain ask the service to show its hidden
 * views on connect, and only AppMain removes the view and stops the service on stop.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.AppMain;
import com.obvanex.appcloud.core.appui.shotcut.controler.FloatService;
import com.obvanex.appcloud.core.appui.shotcut.controler.FloatViewLocationUtil;
import com.obvanex.appcloud.util.JSONUtil;
import com.obvanex.appcloud.util.LayoutStyle;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShotcutAPI extends Base_API {

	private static final String TAG = "ShotcutAPI";
	private static final String interface_name = "shotcut";
	/**
	 * Static, so it spans every activity in the process; this class only ever sets it to true.
	 */
	private static boolean m_sSetStyleOnce = false;
	private FloatService mFloatService;
	private ServiceConnection mFloatConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i("FloatService", "disconnected");
			mFloatService = null;
			// mFloatService is cleared first so the lifecycle hooks stop messaging a lost service.
			mActivity.unbindService(mFloatConnection);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i("FloatService", "connected");
			mFloatService = ((FloatService.FloatViewBinder) service).getService();
			if(!(mActivity instanceof AppMain)){
				mFloatService.showHiddenViews();
			}
		}
	};

	public ShotcutAPI(AppcloudActivity ctx) {
		super(ctx);
		// The service was already started by an earlier setStyle, so this instance only binds; the
		// instance that started it bound in setStyle instead.
		if (m_sSetStyleOnce) {
			Intent i = new Intent(this.mActivity, FloatService.class);
			mActivity.bindService(i, mFloatConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void setStyle(JSONObject attr) {
		super.setStyle(attr);
		JSONArray content = JSONUtil.getJSONArray(attr, LayoutStyle.CONTENT_KEY,
				null);
		// A missing or empty content array leaves the flag false, so a later setStyle can still
		// start the service.
		if (!m_sSetStyleOnce && content != null && content.length() != 0) {
			m_sSetStyleOnce = true;
			FloatViewLocationUtil.getInstance(mActivity).initDevice(mActivity);
			Intent i = new Intent(mActivity, FloatService.class);
			// The content array reaches the service as a JSON string in the data extra.
			i.putExtra("data", content.toString());
			mActivity.startService(i);
			// Started as well as bound, so the service outlives this binding until AppMain's
			// onStop calls stopSelf.
			mActivity.bindService(i, mFloatConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onResume(AppcloudActivity ctx) {
		if (mFloatService != null) {
			mFloatService.sendMsg(FloatService.MSG_SHOW);
		}
		super.onResume(ctx);
	}

	@Override
	public void onPause(AppcloudActivity ctx) {
		if (mFloatService != null) {
			mFloatService.sendMsg(FloatService.MSG_HIDE);
		}
		super.onPause(ctx);
	}

	// Unbinds the float service if it is connected; only AppMain also stops it
	@Override
	public void onStop(AppcloudActivity ctx) {
		if (mFloatService != null) {
			// Unbinding does not clear mFloatService, so the check below still reaches the
			// service.
			mActivity.unbindService(mFloatConnection);
		}
		if (mFloatService != null && mActivity instanceof AppMain) {
			mFloatService.sendMsg(FloatService.MSG_REMOVE);
			mFloatService.stopSelf();
		}
	}

	@Override
	public String getInterfaceName() {
		return interface_name;
	}

	@Override
	public boolean isJsApi() {
		return false;
	}
}
