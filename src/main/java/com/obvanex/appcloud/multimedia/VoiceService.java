/*
 * Plays one voice clip at a time with its own MediaPlayer, separate from AudioPlayer. play(url)
 * replaces any clip and prepares it asynchronously; onPrepared starts it and sends the play
 * broadcast. Completion, error, stop and onDestroy all end in stopClip, which releases the player
 * and sends the stop broadcast. The getters read the volatile fields directly from any thread.
 */
package com.obvanex.appcloud.multimedia;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.obvanex.appcloud.util.GlobalConst;

/**
 * Plays voice clips ("whisper") for Voice_API. Started as well as bound, so a clip outlives the
 * window that started it. A clip sends GlobalConst.ACTION_WHISPER_PLAY when it starts and
 * ACTION_WHISPER_STOP when it ends, fails or is stopped; the music pauses in between. Calls from
 * the JS bridge thread are posted to the main thread.
 */
public class VoiceService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private static final String TAG = "VoiceService";

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private volatile MediaPlayer mPlayer;
	private volatile boolean mPrepared = false;
	private volatile String mUrl = "";

	public class VoiceBinder extends Binder {
		public VoiceService getService() {
			return VoiceService.this;
		}
	}

	private final IBinder mBinder = new VoiceBinder();

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind");
		return mBinder;
	}

	@Override
	public void onDestroy() {
		// Sends the stop broadcast for any clip still held, so paused music can resume when the
		// service goes away.
		stopClip(true);
		super.onDestroy();
	}

	private void runOnMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			mHandler.post(r);
		}
	}

	/**
	 * Plays url (http or a local path). A clip still playing is dropped without a stop broadcast,
	 * since the caller may already wait for the stop of the new one.
	 */
	public void play(final String url) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// No stop is sent here, so AudioPlayer keeps its WHISPER reason set across the
				// switch, and the next clip's play broadcast finds the music already paused.
				stopClip(false);
				MediaPlayer player = new MediaPlayer();
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setOnPreparedListener(VoiceService.this);
				player.setOnCompletionListener(VoiceService.this);
				player.setOnErrorListener(VoiceService.this);
				// Set before preparing, so getPlayingUrl reports the clip while it loads.
				mUrl = url;
				mPlayer = player;
				try {
					player.setDataSource(VoiceService.this, Uri.parse(url));
					player.prepareAsync();
				} catch (Exception e) {
					Log.w(TAG, "cannot play " + url, e);
					// This stop has no play before it; AudioPlayer.resumeAfter ignores it unless
					// an earlier clip left the WHISPER reason set.
					stopClip(true);
				}
			}
		});
	}

	/** Resumes a paused clip. */
	public void play() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// Only a prepared player that is not playing is started; before onPrepared the
				// call does nothing, since onPrepared starts the clip anyway.
				if (mPlayer != null && mPrepared && !mPlayer.isPlaying()) {
					mPlayer.start();
				}
			}
		});
	}

	public void pause() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (mPlayer != null && mPrepared && mPlayer.isPlaying()) {
					mPlayer.pause();
				}
			}
		});
	}

	public void stop() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				stopClip(true);
			}
		});
	}

	public boolean isPlaying() {
		MediaPlayer player = mPlayer;
		try {
			// isPlaying can throw if the player is released on the main thread meanwhile; that
			// counts as not playing.
			return player != null && mPrepared && player.isPlaying();
		} catch (IllegalStateException e) {
			return false;
		}
	}

	/** Milliseconds left of the current clip, -1 when there is none or it is not ready yet. */
	public int getRemainTime() {
		MediaPlayer player = mPlayer;
		if (player == null || !mPrepared) {
			return -1;
		}
		try {
			// Example: a 10000 ms clip at 4000 ms gives 6000.
			return player.getDuration() - player.getCurrentPosition();
		} catch (IllegalStateException e) {
			return -1;
		}
	}

	/** The URL of the current clip, "" when there is none. */
	public String getPlayingUrl() {
		return mPlayer == null ? "" : mUrl;
	}

	/** Releases the clip; a clip that was there is announced as stopped when broadcast is set. */
	private void stopClip(boolean broadcast) {
		MediaPlayer player = mPlayer;
		// Fields are cleared before release, so callbacks from the old player fail the mp ==
		// mPlayer test.
		mPlayer = null;
		mPrepared = false;
		mUrl = "";
		if (player != null) {
			player.release();
			// Only a clip that existed is announced, so calling stop twice sends one broadcast.
			if (broadcast) {
				send(GlobalConst.ACTION_WHISPER_STOP);
			}
		}
	}

	private void send(String action) {
		Intent intent = new Intent(action);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp != mPlayer) {
			return;
		}
		mPrepared = true;
		mp.start();
		// The play broadcast follows the start and pauses the music through AudioControlReceiver.
		send(GlobalConst.ACTION_WHISPER_PLAY);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp == mPlayer) {
			stopClip(true);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.w(TAG, "error " + what + "/" + extra);
		if (mp == mPlayer) {
			stopClip(true);
		}
		// True marks the error handled, so onCompletion is not also called.
		return true;
	}
}
