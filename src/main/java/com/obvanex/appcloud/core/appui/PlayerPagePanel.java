/*
 * Builds a three-page swipeable player panel: the playlist view on page 0, the browser's current
 * web view on page 1 and a lyric view on page 2, all inflated into one frame that is attached to
 * the middle layout area. The pager opens on page 1, and each page selection updates the selector
 * indicators, the header title and the audio API. The panel reads the current track and play state
 * from the audio API at start-up. While the state is playing, a one-second timer pushes the play
 * position into the lyric view. mSelectedPos stays -1 until the first page selection, and the
 * title and playlist-toggle logic ignore that value.
 */
package com.obvanex.appcloud.core.appui;

import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.appui.clazz.MultiPageAdapter;
import com.obvanex.appcloud.core.appui.clazz.UIModule;
import com.obvanex.appcloud.core.appui.clazz.lyric.LyricView;
import com.obvanex.appcloud.core.appui.clazz.lyric.PlayItem;
import com.obvanex.appcloud.core.layout.Layout;
import com.obvanex.appcloud.core.layout.PullToRefreshWebView;
import com.obvanex.appcloud.core.layout.TabButton;
import com.obvanex.appcloud.multimedia.AudioPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 播放器面板可切换多个面板的Panel
 *
 */
public class PlayerPagePanel extends UIModule {
	public static final String TAG = "viewpager";
	
	/**
	 * Pages in pager order; the index here is the page position that switchDisplay and the
	 * selector list rely on.
	 */
	private ArrayList<View> mViews = new ArrayList<View>();
	private ArrayList<View> mSelectorViews = new ArrayList<View>();
	
	private FrameLayout mParent;
	
	private View mViewLeft;
	private PullToRefreshWebView mWebViewMiddle;
	private LyricView mLrcView;
	
	/**
	 * Stays -1 until onPageSelected first runs, which makes switchDisplay and showOrHidePlaylist
	 * no-ops.
	 */
	private int mSelectedPos = -1;
	private static final int mPageCount = 3;//有几个页面
	
	private MultiPageAdapter mPagerAdapter;
	
	private ViewPager mViewPager;
	
	private Timer mUpdateLyricTimer;
	private TimerTask mUpdateLyricTimerTask;
	
	private PlayItem mPlayItemNow;
	
	List<String> mUrlList;
	
	public PlayerPagePanel(AppcloudActivity activity) {
		super(activity);
		
		initViews();
	}

	@Override
	public String getModuleName() {
		return TAG;
	}
	
	private void initViews(){
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		
		mParent = (FrameLayout)inflater.inflate(R.layout.viewpager,null);
		
		mViewPager = (ViewPager)mParent.findViewById(R.id.viewpager);
		
		mViewLeft = mActivity.mInterfaceList.playListAPI.getPlaylistView();
		// The middle page reuses the browser's current web view, taken out of the browser area,
		// rather than creating a new one.
		mWebViewMiddle = mLayout.mBrowserDiv.takeOutCurWebview();
		mLrcView = (LyricView)LayoutInflater.from(mActivity).inflate(R.layout.lyric_view, null);
		
		mWebViewMiddle.setBackgroundColor(Color.TRANSPARENT);
		mWebViewMiddle.setBackgroundResource(R.drawable.player_bg_main);
		mWebViewMiddle.setPullToRefreshEnabled(false);
		
		mViews.add(mViewLeft);
		mViews.add(mWebViewMiddle);
		mViews.add(mLrcView);
		
		//设定对应的游标
		View selector1 = mParent.findViewById(R.id.selector1);
		View selector2 = mParent.findViewById(R.id.selector2);
		View selector3 = mParent.findViewById(R.id.selector3);
		
		mSelectorViews.add(selector1);
		mSelectorViews.add(selector2);
		mSelectorViews.add(selector3);
		
		mPagerAdapter = new MultiPageAdapter(mViews);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(new OnMultiPageChangeListner());
		// Page 1, the player web view, is the starting page.
		mViewPager.setCurrentItem(1);
		
		removeLayout();
		mActivity.mLayout.addChild(Layout.LAYOUT_MIDDLE, -1, mParent);
		
		restorePlayState();
	}

	public void removeLayout() {
		if (null != mParent) {
			mActivity.mLayout.removeChild(Layout.LAYOUT_MIDDLE, mParent);
		}
	}
	
	/**
	 * Loads the current track's player page and syncs the lyric timer with the player's state. The
	 * lyric view gets the item even when it is null, but the URL load and title update happen only
	 * for a non-null item.
	 */
	private void restorePlayState() {
		//从播放器获取当前曲目
		PlayItem playItem = mActivity.mInterfaceList.audio_API.getCurrentItem();
		
		mLrcView.setPlayItem(playItem);
		if (playItem != null) {
			mPlayItemNow = playItem;
			mWebViewMiddle.getRefreshableView().loadUrl(playItem.getPlayerHomeUrl());
			// Does nothing while mSelectedPos is still -1.
			switchDisplay(mSelectedPos);
		}
		int playState = mActivity.mInterfaceList.audio_API.getPlayState();
		setStatus(playState);
	}
	
	public void switchToPos(int pos) {
		mViewPager.setCurrentItem(pos);
	}
	
	/**
	 * Switches from the playlist page to the player page, and from either other page to the
	 * playlist. For example, pages 1 and 2 both go to 0, and page 0 goes to 1.
	 */
	public void showOrHidePlaylist() {
		if (mSelectedPos != -1) {
			if (mSelectedPos == 0) {
				switchToPos(1);
			} else {
				switchToPos(0);
			}
		}
	}
	
	/**
	 * Sets the header title for a page. Any failure while finding or casting the header child
	 * skips the update.
	 */
	private void switchDisplay(int pos) {
		if (pos >= 0) {
			RelativeLayout header = (RelativeLayout) mActivity.findViewById(R.id.top);
			
			TabButton title = null;
			try {
				title = (TabButton) header.findViewById(3);
			} catch (Exception e) {
			
			}
			if (title != null) {
				String text = null;
				switch (pos) {
				case 0:
					text = "播放列表";
					break;
				case 1:
					if (mPlayItemNow == null) {
						text = "播放器";
					} else {
						text = mPlayItemNow.getNAME();
					}
					break;
				case 2:
					text = "歌词";
					break;
				}
				
				title.setText(text);
				title.requestLayout();
			}
		}
	}
	
	/**
	 * 当前要播放的曲目更新 
	 * @param playItem
	 */
	public void setPlayItem(PlayItem playItem) {
		mPlayItemNow = playItem;
		mLrcView.setPlayItem(playItem);
		switchDisplay(mSelectedPos);
		mWebViewMiddle.getRefreshableView().loadUrl(playItem.getPlayerHomeUrl());
	}
	
	/**
	 * Applies the lyric file only if item matches the player's current track, so a late download
	 * for an earlier track is ignored. item must be non-null when a current track exists.
	 */
	public void setLyricFile(File file, PlayItem item) {
		PlayItem playItem = mActivity.mInterfaceList.audio_API.getCurrentItem();
		if (playItem != null && item.equals(playItem)) {
			mLrcView.mLyric.initByFile(file);
		}
	}
	
	/**
	 * Idle, paused, stopped and seek states stop lyric updates and playing starts them. Any other
	 * state leaves the timer as it is.
	 */
	public void setStatus(int playState) {
		if (playState == AudioPlayer.PLAY_STATE_IDLE) {
			stopTimer();
		} else if (playState == AudioPlayer.PLAY_STATE_PAUSED || playState == AudioPlayer.PLAY_STATE_STOPPED
				|| playState == AudioPlayer.PLAY_STATE_SEEK) {
			stopTimer();
		} else if (playState == AudioPlayer.PLAY_STATE_PLAYING) {
			startTimer();
		}
	}
	
	/**
	 * Clears any running timer first, so repeated playing states never stack timers.
	 */
	private void startTimer() {
		stopTimer();
		mUpdateLyricTimer = new Timer();
		mUpdateLyricTimerTask = new TimerTask() {
			
			@Override
			public void run() {
				int curPos = mActivity.mInterfaceList.audio_API.getPlayPosition();
				// A position of 0 is sent as 100, so the lyric view never receives 0.
				long l = curPos == 0 ? 100 : curPos;
				mLrcView.updateIndex(l);
				mLrcView.postInvalidate();
			}
		};
		// Fires first after 1000 ms and then every 1000 ms.
		mUpdateLyricTimer.schedule(mUpdateLyricTimerTask, 1000, 1000);
	}
	
	/**
	 * Releases the pager, web view and lyric view. Methods that use them must not be called
	 * afterwards.
	 */
	public void onDestroy(AppcloudActivity activity){
		stopTimer();
		
		mViewPager = null;
		mWebViewMiddle = null;
		
		if (mLrcView != null) {
			mLrcView.stopTimer();
			mLrcView = null;
		}
	}
	
	private void stopTimer() {
		if (mUpdateLyricTimer != null) {
			mUpdateLyricTimer.cancel();
			mUpdateLyricTimer = null;
		}
		if (mUpdateLyricTimerTask != null) {
			mUpdateLyricTimerTask.cancel();
			mUpdateLyricTimerTask = null;
		}
	}
	
	public class OnMultiPageChangeListner implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageSelected(int position) {
			mSelectedPos = position;
			
			for (int i = 0; i < mSelectorViews.size(); i++) {
				mSelectorViews.get(i).setPressed(false);
			}
			// Exactly one selector is pressed. position indexes mSelectorViews, so there must be a
			// selector for every page.
			mSelectorViews.get(position).setPressed(true);
			
			switchDisplay(position);
			
			mActivity.mInterfaceList.audio_API.onViewPagerSwitchPos(position);
		}
	}
}
