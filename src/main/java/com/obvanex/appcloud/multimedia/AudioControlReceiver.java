/*
 * Routes broadcasts to the process-wide AudioPlayer and to the owning window's JavaScript panels.
 * Phone, video and voice-clip broadcasts become pauseFor and resumeAfter calls, each with its own
 * reason bit. ACTION_AUDIO events are dispatched by their EXTRA_EVENT to update the player page,
 * play list and audio bar.
 */
package com.obvanex.appcloud.multimedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.clazz.JavascriptInterfaceList;
import com.obvanex.appcloud.core.appui.clazz.lyric.PlayItem;
import com.obvanex.appcloud.util.GlobalConst;

import java.io.File;

/**
 * One per window and filter: pauses the music for calls, the video player and voice clips and
 * resumes it after them, and carries the player's ACTION_AUDIO events to the window's player page,
 * play list and audio bar. onReceive runs on the main thread, as those panels need.
 */
public class AudioControlReceiver extends BroadcastReceiver {

	private AppcloudActivity mActivity;

	public AudioControlReceiver(AppcloudActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Once the window is destroyed, this receiver neither updates its panels nor touches the
		// player.
		if (mActivity.mActDestroyed || action == null) {
			return;
		}
		AudioPlayer player = AudioPlayer.getInstance(context);
		if (AudioPlayer.ACTION_AUDIO.equals(action)) {
			onAudioEvent(intent);
		} else if ("android.intent.action.NEW_OUTGOING_CALL".equals(action)) {
			// An outgoing call only pauses; the later PHONE_STATE idle broadcast clears the same
			// CALL bit and resumes.
			player.pauseFor(AudioPlayer.PAUSE_FOR_CALL);
		} else if ("android.intent.action.PHONE_STATE".equals(action)) {
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)
					|| TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
				player.pauseFor(AudioPlayer.PAUSE_FOR_CALL);
			} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
				player.resumeAfter(AudioPlayer.PAUSE_FOR_CALL);
			}
		} else if (GlobalConst.ACTION_VIDEO_CREATE.equals(action)) {
			player.pauseFor(AudioPlayer.PAUSE_FOR_VIDEO);
		} else if (GlobalConst.ACTION_VIDEO_BACK.equals(action)) {
			player.resumeAfter(AudioPlayer.PAUSE_FOR_VIDEO);
		} else if (GlobalConst.ACTION_WHISPER_PLAY.equals(action)) {
			player.pauseFor(AudioPlayer.PAUSE_FOR_WHISPER);
		} else if (GlobalConst.ACTION_WHISPER_STOP.equals(action)) {
			player.resumeAfter(AudioPlayer.PAUSE_FOR_WHISPER);
		}
	}

	private void onAudioEvent(Intent intent) {
		JavascriptInterfaceList apis = mActivity.mInterfaceList;
		String event = intent.getStringExtra(AudioPlayer.EXTRA_EVENT);
		// The item is read from audio_API rather than the intent, which carries only the event,
		// state and lyric path.
		PlayItem item = apis.audio_API.getCurrentItem();
		if (AudioPlayer.EVENT_STATE.equals(event)) {
			// The state extra is sent with every event; PLAY_STATE_IDLE is used only if it is
			// absent.
			apis.playerPageAPI.setStatus(intent.getIntExtra(AudioPlayer.EXTRA_STATE,
					AudioPlayer.PLAY_STATE_IDLE));
			apis.audio_API.updateDisplay();
		} else if (AudioPlayer.EVENT_ITEM.equals(event)) {
			if (item != null) {
				apis.playerPageAPI.setPlayItem(item);
			}
			apis.playListAPI.updateDisplay();
			apis.audio_API.updateDisplay();
		} else if (AudioPlayer.EVENT_LYRIC.equals(event)) {
			String path = intent.getStringExtra(AudioPlayer.EXTRA_LYRIC);
			File file = item == null ? null : item.getLyricFile(mActivity);
			// A lyric that arrives after its track has changed is dropped.
			if (path != null && file != null && file.getAbsolutePath().equals(path)) {
				apis.playerPageAPI.onGetLyricFile(file, item);
			}
		}
	}
}
