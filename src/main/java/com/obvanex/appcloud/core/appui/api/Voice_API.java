/*
 * Exposes a "voice" interface that forwards play, pause, stop and status queries to a
 * VoiceService, which the constructor both starts and binds. Until onServiceConnected delivers the
 * binder, mVoiceService is null, so every control call does nothing and the queries return false,
 * -1 or "". The two-argument play stores a command string and registers a broadcast receiver. When
 * the stop broadcast arrives, that command goes to the activity's schema processor and the
 * receiver unregisters itself. onDestroy unregisters any pending receiver, unbinds, and stops the
 * service only when the activity is AppMain.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.AppMain;
import com.obvanex.appcloud.multimedia.VoiceService;
import com.obvanex.appcloud.util.GlobalConst;

public class Voice_API extends Base_API {
	private final String TAG = "Voice_API";
	private final String INTERFACE_NAME = "voice";

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	@SuppressWarnings("unused")
	public Voice_API(AppcloudActivity act) {
		super(act);
		// The service is started as well as bound, so unbinding alone does not end it; that is why
		// onDestroy calls stopService separately.
		Intent intent = new Intent(act, VoiceService.class);
		act.startService(intent);
		act.bindService(intent, mVoiceConnection, Context.BIND_AUTO_CREATE);
	}

	private VoiceService mVoiceService;
	/**
	 * mVoiceService, set and cleared by these callbacks, is the gate that every public method
	 * checks before touching the service.
	 */
	private ServiceConnection mVoiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mVoiceService = null;
			mActivity.unbindService(mVoiceConnection);
			Log.i("VoiceService", "unbind in " + mActivity);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mVoiceService = ((VoiceService.VoiceBinder) service).getService();
			Log.i("VoiceService", "onbind in " + mActivity);
		}
	};

	public void play(final String url) {
		if (mVoiceService != null) {
			mVoiceService.play(url);
		}
	}

	private String whisperJS = null;

	public void play(final String url, final String func) {
		if (mVoiceService != null) {
			// Each call overwrites the stored command, so only the most recent func runs when
			// playback stops.
			whisperJS = func;
			RegisterWhisperReceiver();
			mVoiceService.play(url);
		}
	}

	WhisperStateReceiver mWhisperReceiver;

	public void RegisterWhisperReceiver() {
		// The null check keeps a single receiver registered when play(url, func) is called
		// repeatedly before a stop broadcast arrives.
		if (mWhisperReceiver == null) {

			mWhisperReceiver = new WhisperStateReceiver();

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(GlobalConst.ACTION_WHISPER_PLAY);
			intentFilter.addAction(GlobalConst.ACTION_WHISPER_STOP);
			mActivity.registerReceiver(mWhisperReceiver, intentFilter);
		}
	}

	class WhisperStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The play action is in the filter but only the stop action leads to any work here.
			if (action.equalsIgnoreCase(GlobalConst.ACTION_WHISPER_STOP)) {
				mActivity.mSchemaProcesser.dealWithCommand(whisperJS, null);
				// Clearing the field after unregistering lets the next play(url, func) register a
				// fresh receiver.
				mActivity.unregisterReceiver(mWhisperReceiver);
				mWhisperReceiver = null;
			}
		}
	}

	public void play() {
		if (mVoiceService != null) {
			mVoiceService.play();
		}
	}

	public void pause() {
		if (mVoiceService != null) {
			mVoiceService.pause();
		}
	}

	public void stop() {
		if (mVoiceService != null) {
			mVoiceService.stop();
		}
	}

	public boolean isPlaying() {
		return mVoiceService == null ? false : mVoiceService.isPlaying();
	}

	public int getRemainTime() {
		// -1 stands for "no service bound" as distinct from any time reported by the service.
		return mVoiceService == null ? -1 : mVoiceService.getRemainTime();
	}

	public String getPlayingUrl() {
		return mVoiceService == null ? "" : mVoiceService.getPlayingUrl();
	}

	@Override
	public void onDestroy(AppcloudActivity act) {
		super.onDestroy(act);
		if (mWhisperReceiver != null) {
			mActivity.unregisterReceiver(mWhisperReceiver);
			mWhisperReceiver = null;
		}
		if (mVoiceService != null) {
			// whisperJS is never reset, so playback is stopped here if play(url, func) was called
			// at any point in this object's life.
			if(whisperJS!=null){
				mVoiceService.stop();
			}
			mActivity.unbindService(mVoiceConnection);

			if (mActivity instanceof AppMain) {
				Intent intent = new Intent(mActivity, VoiceService.class);
				mActivity.stopService(intent);
			}
		}
	}
}
