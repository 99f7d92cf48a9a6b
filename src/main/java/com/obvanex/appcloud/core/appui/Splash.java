/*
 * Shows a full-screen splash image with a progress bar along its bottom edge on the cover layout,
 * and later removes it. Callers start it with initStartAnim, move the bar forward with setProgress
 * or addProgress using the milestone constants, and finish with stopStartAnim, which also leaves
 * fullscreen mode. Both progress methods do nothing until initStartAnim has created the bar.
 */
package com.obvanex.appcloud.core.appui;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.appui.clazz.UIModule;

public class Splash extends UIModule {

    /**
     * 5
     */
    public static final int PROGRESS_START = 5;

    /**
     * 初始化设备: 85
     */
    public static final int PROGRESS_INIT_DEVICE_WORK = 85;
    /**
     * 准备global数据: 90
     */
    public static final int PROGRESS_PREPARE_GLOBAL_DATA = 90;
    /**
     * 准备node数据: 95
     */
    public static final int PROGRESS_PREPARE_NODE_DATA = 95;
    /**
     * 显示页面: 100
     */
    public static final int PROGRESS_SET_DISPLAY = 100;

	public static String TAG = "splash";
	
	ProgressBar mProgressBar;
	View mSplash;
	private RelativeLayout mContainer;
	
	public Splash(AppcloudActivity activity){
		super(activity);
	}

	@Override
	public String getModuleName() {
		return TAG;
	}

	/**
	 * 开始动画
	 */
	public void initStartAnim() {
		mContainer = new RelativeLayout(mActivity);
		
		mSplash = new View(mActivity);
		mSplash.setBackgroundResource(R.drawable.splash);
		
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		mContainer.addView(mSplash, rlp);	
		
		LinearLayout seekbarLayout = (LinearLayout)LayoutInflater
				.from(mActivity).inflate(
						R.layout.seekbar_layout, null);
		mProgressBar = (ProgressBar) seekbarLayout
				.findViewById(R.id.progress_bar);
		// Returns false, so touches are not consumed and the bar keeps its default touch handling.
		mProgressBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mContainer.addView(seekbarLayout,lp);
		mLayout.mCoverLayout.addView(mContainer, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * 设置进度
	 * 
	 * @param progress
	 */
	public void setProgress(int progress) {
		if (mProgressBar != null) {
			mProgressBar.setProgress(progress);
		}
	}
	
	/**
	 * Adds to the current value but caps it at 100, for example 95 plus 10 gives 100.
	 */
	public void addProgress(int progress) {
		if (mProgressBar != null) {
			int nowPos = mProgressBar.getProgress();
			if (nowPos + progress > 100) {
				mProgressBar.setProgress(100);
			} else {
				mProgressBar.setProgress(nowPos + progress);
			}
		}
	}
	
	/**
	 * 
	 * 停止动画
	 */
	public void stopStartAnim() {
		setProgress(100);
		mLayout.mCoverLayout.removeView(mContainer);
		mContainer = null;
		// setFlags(flags, mask) changes only the bits in the mask. Within FLAG_FULLSCREEN the
		// value ~FLAG_FULLSCREEN has that bit clear, so fullscreen is turned off.
		mActivity.getWindow().setFlags(
				~WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
