/*
 * Plays the chosen list entry in a VideoView with a MediaController, moves to the next entry on
 * each completion and finishes after the last. A create broadcast in onCreate is paired with a
 * back broadcast in onDestroy, both kept inside this package. Playback paused in onPause resumes
 * at the saved position in onResume.
 */
package com.obvanex.appcloud.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.appui.beans.PlayListItem;
import com.obvanex.appcloud.util.GlobalConst;

import java.util.ArrayList;

/**
 * Full-screen video player. Extras: "play_list" (ArrayList of PlayListItem) and "play_id", the
 * index of the entry to start with. It plays on through the list and closes after the last entry.
 * The music pauses while it is open (ACTION_VIDEO_CREATE / ACTION_VIDEO_BACK).
 */
public class VideoPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	private VideoView mVideoView;
	private TextView mInfo;
	private ArrayList<PlayListItem> mPlayList;
	private int mPlayIndex;
	/** Position kept while paused, -1 when none. */
	private int mPausedPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.mv_play);
		// Sent before anything can finish the activity, so onDestroy's ACTION_VIDEO_BACK always
		// has its pair.
		sendAction(GlobalConst.ACTION_VIDEO_CREATE);

		mVideoView = (VideoView) findViewById(R.id.IDV_VIDEO);
		mInfo = (TextView) findViewById(R.id.IDT_INFO);
		mVideoView.setMediaController(new MediaController(this));
		mVideoView.setOnCompletionListener(this);
		mVideoView.setOnErrorListener(this);

		mPlayList = getIntent().getParcelableArrayListExtra("play_list");
		mPlayIndex = getIntent().getIntExtra("play_id", 0);
		// A missing list or an out-of-range index closes the window at once; onDestroy still runs
		// and sends ACTION_VIDEO_BACK.
		if (mPlayList == null || mPlayIndex < 0 || mPlayIndex >= mPlayList.size()) {
			finish();
			return;
		}
		play(mPlayIndex);
	}

	private void play(int index) {
		PlayListItem item = mPlayList.get(index);
		// Shows just the song when the author is empty, otherwise "song - author".
		mInfo.setText(item.getAuthor().length() == 0 ? item.getSong() : item.getSong() + " - "
				+ item.getAuthor());
		mVideoView.setVideoURI(Uri.parse(item.getUrl()));
		mVideoView.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// E.g. a 3-entry list started at index 1 plays 1, then 2, then finishes; entries before
		// the start index are never played.
		if (mPlayIndex + 1 < mPlayList.size()) {
			play(++mPlayIndex);
		} else {
			finish();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Only extra is checked: an IO or timeout code shows the network message, anything else
		// the generic one.
		boolean netError = extra == MediaPlayer.MEDIA_ERROR_IO
				|| extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT;
		Toast.makeText(this, netError ? R.string.play_net_err : R.string.play_err,
				Toast.LENGTH_SHORT).show();
		// Returning true marks the error handled, so VideoView shows no dialog of its own and does
		// not call onCompletion; playback stops at the failed entry.
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only a video that is playing records its position, so one paused by the user through the
		// controller stays paused after resume.
		if (mVideoView.isPlaying()) {
			mPausedPosition = mVideoView.getCurrentPosition();
			mVideoView.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mPausedPosition >= 0) {
			mVideoView.seekTo(mPausedPosition);
			mVideoView.start();
			// Reset so a later resume without a new pause doesn't seek back.
			mPausedPosition = -1;
		}
	}

	@Override
	protected void onDestroy() {
		mVideoView.stopPlayback();
		sendAction(GlobalConst.ACTION_VIDEO_BACK);
		super.onDestroy();
	}

	private void sendAction(String action) {
		Intent intent = new Intent(action);
		// setPackage keeps the broadcast inside this app.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
