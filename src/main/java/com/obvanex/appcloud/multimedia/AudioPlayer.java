/*
 * Keeps one MediaPlayer for the current track of PlayListManager and moves it through the states
 * IDLE, PREPARING, PLAYING, PAUSED and STOPPED. Public user commands are posted to the main thread
 * and first clear any interruption memory. pauseFor and resumeAfter keep a bit set of
 * interruptions, so playback resumes only once all of them have ended. start releases the old
 * MediaPlayer before making a new one, and the callbacks ignore any MediaPlayer that is no longer
 * current. Each state or track change goes out through sendEvent, and lyrics are fetched on a side
 * thread.
 */
package com.obvanex.appcloud.multimedia;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obvanex.appcloud.core.appui.clazz.lyric.PlayItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plays the user play list (PlayListManager) with one MediaPlayer for the whole process. Every
 * change is sent as an ACTION_AUDIO broadcast, which each window's AudioControlReceiver turns into
 * updates of its player page and play list. All work runs on the main thread; calls from other
 * threads are posted there.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private static final String TAG = "AudioPlayer";

	public static final String ACTION_AUDIO = "com.obvanex.appcloud.multimedia.ACTION_AUDIO";
	/** Extra of ACTION_AUDIO: one of EVENT_STATE, EVENT_ITEM, EVENT_LYRIC. */
	public static final String EXTRA_EVENT = "event";
	/** Extra of ACTION_AUDIO: the play state (int), sent with every event. */
	public static final String EXTRA_STATE = "state";
	/** Extra of a lyric event: absolute path of the lyric file of the current track. */
	public static final String EXTRA_LYRIC = "lyric";
	public static final String EVENT_STATE = "state";
	public static final String EVENT_ITEM = "item";
	public static final String EVENT_LYRIC = "lyric";

	public static final int PLAY_STATE_IDLE = 0;
	public static final int PLAY_STATE_PREPARING = 1;
	public static final int PLAY_STATE_PLAYING = 2;
	public static final int PLAY_STATE_PAUSED = 3;
	public static final int PLAY_STATE_STOPPED = 4;
	public static final int PLAY_STATE_SEEK = 5;

	/** Reasons for pauseFor/resumeAfter, one bit each. */
	public static final int PAUSE_FOR_CALL = 1;
	public static final int PAUSE_FOR_VIDEO = 2;
	public static final int PAUSE_FOR_WHISPER = 4;

	private static AudioPlayer s_instance;

	private final Context mCtx;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Fields read by getters from other threads are volatile; the rest are only touched on the
	 * main thread.
	 */
	private volatile MediaPlayer mPlayer;
	private volatile boolean mPrepared = false;
	private volatile PlayItem mCurrentItem;
	private volatile int mState = PLAY_STATE_IDLE;
	/** Whether a prepared track should start at once; cleared when paused while preparing. */
	private boolean mStartWhenPrepared = true;
	/**
	 * Interruptions in force. Every open window receives the same broadcast, so the memory lives
	 * here and repeats change nothing.
	 */
	private int mPauseReasons = 0;
	private boolean mResumeAfterPause = false;

	private AudioPlayer(Context ctx) {
		mCtx = ctx;
	}

	public static synchronized AudioPlayer getInstance(Context ctx) {
		if (s_instance == null) {
			// The application context keeps the process-wide instance from holding on to a window.
			Context app = ctx.getApplicationContext();
			s_instance = new AudioPlayer(app != null ? app : ctx);
		}
		return s_instance;
	}

	/** The player if one was made, else null. */
	static synchronized AudioPlayer getCreatedInstance() {
		// Lets callers that have no Context, such as PlayListManager, reach the player without
		// creating one.
		return s_instance;
	}

	private void runOnMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			mHandler.post(r);
		}
	}

	public int getState() {
		return mState;
	}

	public PlayItem getCurrentItem() {
		return mCurrentItem;
	}

	/** Index of the current track in the user play list, -1 if none. */
	public int getCurrentIndex() {
		return PlayListManager.getInstance().indexOf(mCurrentItem);
	}

	/**
	 * Position in ms, 0 before the track is prepared. Safe from any thread.
	 */
	public int getPosition() {
		// A local copy, since mPlayer may be set to null on the main thread while this runs.
		MediaPlayer player = mPlayer;
		if (player == null || !mPrepared) {
			return 0;
		}
		try {
			return player.getCurrentPosition();
		} catch (IllegalStateException e) {
			return 0;
		}
	}

	/** Plays item index of the user play list; an index out of range is ignored. */
	public void playIndex(final int index) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				PlayItem item = PlayListManager.getInstance().get(index);
				if (item != null) {
					clearPauseMemory();
					start(item);
				}
			}
		});
	}

	public void pause() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				clearPauseMemory();
				if (mState == PLAY_STATE_PLAYING || mState == PLAY_STATE_PREPARING) {
					doPause();
				}
			}
		});
	}

	/**
	 * Resumes a paused track; when stopped, plays the current track again, or the first of the list
	 * if the current one is no longer listed.
	 */
	public void resume() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				clearPauseMemory();
				if (mState == PLAY_STATE_PAUSED) {
					doResume();
				} else if (mState == PLAY_STATE_IDLE || mState == PLAY_STATE_STOPPED) {
					PlayListManager list = PlayListManager.getInstance();
					// After stop() the current item is null, its index is -1 and the first track
					// plays; an empty list gives null, and nothing happens.
					PlayItem item = list.indexOf(mCurrentItem) >= 0 ? mCurrentItem : list.get(0);
					if (item != null) {
						start(item);
					}
				}
			}
		});
	}

	/** Stops and forgets the current track. */
	public void stop() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				clearPauseMemory();
				releasePlayer();
				mCurrentItem = null;
				setState(PLAY_STATE_STOPPED);
			}
		});
	}

	/** The next track, from the last back to the first. */
	public void next() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				clearPauseMemory();
				playNext();
			}
		});
	}

	/** The previous track, from the first back to the last. */
	public void previous() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				clearPauseMemory();
				PlayListManager list = PlayListManager.getInstance();
				int size = list.size();
				if (size > 0) {
					int index = getCurrentIndex();
					// Index 0, or -1 when the current item is not listed, wraps to the last track;
					// with three tracks, index 0 goes to 2.
					start(list.get(index <= 0 ? size - 1 : index - 1));
				}
			}
		});
	}

	/**
	 * Pauses for a call, the video player or a voice clip; called on the main thread. Only playback
	 * that was going on is resumed later.
	 */
	public void pauseFor(int reason) {
		// OR-ing makes repeats from several windows change nothing; for example, a call (1) then a
		// video (2) leave 3.
		mPauseReasons |= reason;
		if (mState == PLAY_STATE_PLAYING || mState == PLAY_STATE_PREPARING) {
			// Set only when something was playing; a second reason arriving while already paused
			// leaves it as it was, so the first reason's decision stands.
			mResumeAfterPause = true;
			doPause();
		}
	}

	/** Ends one interruption; playback resumes when none is left. */
	public void resumeAfter(int reason) {
		// A reason that was never set is ignored, so an end broadcast without a matching start
		// does not resume music the user paused.
		if ((mPauseReasons & reason) == 0) {
			return;
		}
		mPauseReasons &= ~reason;
		// Continuing the example, video back leaves 1 and nothing resumes; the call's idle state
		// leaves 0, and playback resumes if it had been going.
		if (mPauseReasons == 0 && mResumeAfterPause) {
			mResumeAfterPause = false;
			if (mState == PLAY_STATE_PAUSED) {
				doResume();
			}
		}
	}

	/** A play or pause by the user overrides any interruption in force. */
	private void clearPauseMemory() {
		mPauseReasons = 0;
		mResumeAfterPause = false;
	}

	private void doPause() {
		if (mState == PLAY_STATE_PLAYING && mPlayer != null) {
			mPlayer.pause();
		}
		// Also cleared when pausing during preparation, so onPrepared then only marks the track
		// ready and does not start it.
		mStartWhenPrepared = false;
		setState(PLAY_STATE_PAUSED);
	}

	private void doResume() {
		if (mPlayer == null) {
			return;
		}
		if (mPrepared) {
			mPlayer.start();
			setState(PLAY_STATE_PLAYING);
		} else {
			// Not ready yet, so the start is left to onPrepared.
			mStartWhenPrepared = true;
			setState(PLAY_STATE_PREPARING);
		}
	}

	private void playNext() {
		PlayListManager list = PlayListManager.getInstance();
		int size = list.size();
		if (size == 0) {
			releasePlayer();
			setState(PLAY_STATE_STOPPED);
			return;
		}
		// When the current item is not listed its index is -1, so (-1 + 1) % size plays the first;
		// from the last track the modulo wraps to 0.
		start(list.get((getCurrentIndex() + 1) % size));
	}

	/**
	 * Plays the downloaded file when the song is complete, else streams its URL.
	 */
	private void start(PlayItem item) {
		releasePlayer();
		mCurrentItem = item;
		// Announced before preparing, so panels show the new track while it loads; lyrics are
		// loaded even when preparing fails.
		sendEvent(EVENT_ITEM, null);

		MediaPlayer player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isComplete(mCtx)) {
				player.setDataSource(item.getLocalFile(mCtx).getAbsolutePath());
			} else {
				player.setDataSource(item.getUrl());
			}
			// Stored only after setDataSource succeeds, so a failed player never becomes current.
			mPlayer = player;
			mStartWhenPrepared = true;
			player.prepareAsync();
			setState(PLAY_STATE_PREPARING);
		} catch (Exception e) {
			Log.w(TAG, "cannot play " + item.getUrl(), e);
			player.release();
			mPlayer = null;
			setState(PLAY_STATE_STOPPED);
		}
		loadLyric(item);
	}

	private void releasePlayer() {
		MediaPlayer player = mPlayer;
		// Cleared before release, so callbacks from the old player fail the mp == mPlayer test.
		mPlayer = null;
		mPrepared = false;
		if (player != null) {
			player.release();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A prepare from a player replaced by a later start is ignored.
		if (mp != mPlayer) {
			return;
		}
		mPrepared = true;
		if (mStartWhenPrepared) {
			mp.start();
			setState(PLAY_STATE_PLAYING);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp == mPlayer) {
			// Reaching the end of a track plays the next one, wrapping to the first.
			playNext();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.w(TAG, "error " + what + "/" + extra);
		if (mp == mPlayer) {
			releasePlayer();
			setState(PLAY_STATE_STOPPED);
		}
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion;
		// an error stops playback rather than skipping ahead.
		return true;
	}

	private void setState(int state) {
		mState = state;
		sendEvent(EVENT_STATE, null);
	}

	private void sendEvent(String event, String lyricPath) {
		Intent intent = new Intent(ACTION_AUDIO);
		// The package restricts the broadcast to this app's receivers.
		intent.setPackage(mCtx.getPackageName());
		intent.putExtra(EXTRA_EVENT, event);
		intent.putExtra(EXTRA_STATE, mState);
		if (lyricPath != null) {
			intent.putExtra(EXTRA_LYRIC, lyricPath);
		}
		mCtx.sendBroadcast(intent);
	}

	/**
	 * A cached lyric is announced at once; else it is fetched on a background thread and announced
	 * if its track is still the current one.
	 */
	private void loadLyric(final PlayItem item) {
		final File file = item.getLyricFile(mCtx);
		if (file == null) {
			return;
		}
		// A cached file is announced at once, on the caller's thread.
		if (file.exists()) {
			sendEvent(EVENT_LYRIC, file.getAbsolutePath());
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (download(item.getLrcUrl(), file)) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Checked on the main thread, so a lyric that finishes after the track
							// changed is not announced.
							if (item.equals(mCurrentItem)) {
								sendEvent(EVENT_LYRIC, file.getAbsolutePath());
							}
						}
					});
				}
			}
		}).start();
	}

	/** Writes to a temporary name and renames when complete. */
	private static boolean download(String url, File file) {
		// Writing to file.tmp keeps a partial download from being taken for a cached lyric, since
		// loadLyric only tests whether the final file exists.
		File tmp = new File(file.getPath() + ".tmp");
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			in = conn.getInputStream();
			out = new FileOutputStream(tmp);
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			out.close();
			// Nulled after closing so the finally block does not close it twice.
			out = null;
			return tmp.renameTo(file);
		} catch (IOException e) {
			Log.w(TAG, "lyric download failed: " + url, e);
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
			// Always removes the temporary file: after a successful rename it is already gone, and
			// after a failure it drops the partial data.
			tmp.delete();
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
