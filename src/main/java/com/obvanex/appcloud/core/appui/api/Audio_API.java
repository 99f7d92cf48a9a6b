package com.obvanex.appcloud.core.appui.api;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.AppMain;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.appui.clazz.lyric.PlayItem;
import com.obvanex.appcloud.core.layout.Layout;
import com.obvanex.appcloud.multimedia.AudioPlayer;
import com.obvanex.appcloud.multimedia.PlayListManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * audio.js 接口: the music player of the user play list. The node style's "audio" item fills an
 * empty list and shows a small bar (play/pause, next) under the page unless "visible" is false.
 * Pages control playback with play(), pause(), next(), previous() and playPos(index).
 */
public class Audio_API extends Base_API {
	public static final String TAG = "Audio_API";
	public static final String INTERFACE_NAME = "audio";

	private AudioPlayer mPlayer;

	private View mAudioBar;
	private TextView mBarInfo;
	private Button mBarPlay;

	public Audio_API(AppcloudActivity activity) {
		super(activity);
		mPlayer = AudioPlayer.getInstance(activity);
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	public PlayItem getCurrentItem() {
		return mPlayer.getCurrentItem();
	}

	/** One of AudioPlayer.PLAY_STATE_*. */
	public int getPlayState() {
		return mPlayer.getState();
	}

	/** Playback position in ms; 0 when nothing is prepared. Safe from any thread. */
	public int getPlayPosition() {
		return mPlayer.getPosition();
	}

	/** Index of the current track in the user play list, -1 if none. */
	public int getCurrentId() {
		return mPlayer.getCurrentIndex();
	}

	public void playPos(int index) {
		mPlayer.playIndex(index);
	}

	/** Resumes, or starts the list when nothing is playing. */
	public void play() {
		mPlayer.resume();
	}

	public void pause() {
		mPlayer.pause();
	}

	public void next() {
		mPlayer.next();
	}

	public void previous() {
		mPlayer.previous();
	}

	/** Page 0 of the player page is the play list; it is refreshed when shown. */
	public void onViewPagerSwitchPos(int pos) {
		if (pos == 0) {
			mActivity.mInterfaceList.playListAPI.updateDisplay();
		}
	}

	public int getPlaylistSize() {
		return PlayListManager.getInstance().size();
	}

	/**
	 * Appends the tracks of the node style's content (objects with name, singer, url, lrc,
	 * playerhome, href, target); null does nothing.
	 */
	public void setPlaylistAuto(JSONArray items) {
		if (items == null) {
			return;
		}
		for (int i = 0; i < items.length(); i++) {
			JSONObject obj = items.optJSONObject(i);
			if (obj != null) {
				PlayListManager.getInstance().addPlayItem(PlayItem.fromJson(obj), false);
			}
		}
		mActivity.mInterfaceList.playListAPI.updateDisplay();
	}

	/** Called on the UI thread with the node style's "audio" attributes. */
	@Override
	public void setStyle(JSONObject style) {
		super.setStyle(style);
		if (style == null || style.optBoolean("visible", true)) {
			showAudioBar();
		} else {
			hideAudioBar();
		}
	}

	/** The bar belongs to the node that styled it. */
	@Override
	public void onGotNewStyle() {
		super.onGotNewStyle();
		hideAudioBar();
	}

	private void showAudioBar() {
		if (mAudioBar == null) {
			mAudioBar = LayoutInflater.from(mActivity).inflate(R.layout.audio_style_1, null);
			mBarInfo = (TextView) mAudioBar.findViewById(R.id.singer);
			mBarPlay = (Button) mAudioBar.findViewById(R.id.btn_play);
			mBarPlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isPlaying()) {
						mPlayer.pause();
					} else {
						mPlayer.resume();
					}
				}
			});
			mAudioBar.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPlayer.next();
				}
			});
		}
		if (mAudioBar.getParent() == null) {
			mActivity.mLayout.addChild(Layout.LAYOUT_MIDDLE_ALIGN_BOTTOM_OF_BROWSER, -1, mAudioBar);
		}
		updateDisplay();
	}

	private void hideAudioBar() {
		if (mAudioBar != null && mAudioBar.getParent() != null) {
			mActivity.mLayout.removeChild(Layout.LAYOUT_MIDDLE_ALIGN_BOTTOM_OF_BROWSER, mAudioBar);
		}
	}

	private boolean isPlaying() {
		int state = mPlayer.getState();
		return state == AudioPlayer.PLAY_STATE_PLAYING || state == AudioPlayer.PLAY_STATE_PREPARING;
	}

	/** Shows the current track and state on the bar; on the UI thread. */
	public void updateDisplay() {
		if (mAudioBar == null) {
			return;
		}
		PlayItem item = mPlayer.getCurrentItem();
		mBarInfo.setText(item == null ? "" : item.getNAME() + " - " + item.getSINGER());
		mBarPlay.setText(isPlaying() ? "暂停" : "播放");
	}

	/** Closing the main window ends the music; other windows leave it playing. */
	@Override
	public void onDestroy(AppcloudActivity act) {
		super.onDestroy(act);
		if (mActivity instanceof AppMain) {
			mPlayer.stop();
		}
	}
}
