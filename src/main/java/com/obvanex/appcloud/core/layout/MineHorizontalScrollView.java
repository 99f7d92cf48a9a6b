/*
 * Implements a two-pane slide menu on a horizontal scroll view. initViews places a menu padWidth
 * wide next to a screen-wide content view, and showMenu and hideMenu switch between them by
 * scrolling to 0 or padWidth while padding the activity's cover layout to match. Touches are
 * observed through onInterceptTouchEvent to detect horizontal flings that open or close the menu.
 * After a hide, a handler countdown keeps re-laying out the current web view while the scroll
 * animates. Outside AppMain, opening and toggling dispatch the browser's pending URL instead of
 * moving the menu.
 */
package com.obvanex.appcloud.core.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.AppMain;
import com.obvanex.appcloud.util.GraphicsUtil;

public class MineHorizontalScrollView extends HorizontalScrollView {
	private AppcloudActivity mCtx;
	private LinearLayout mContainer;
	private View leftMenu;
	private boolean leftMenuOut = false;
	private float mLastMotionX = 0;
	private float mLastMotionY = 0;
	private VelocityTracker mVelocityTracker;
	/**
	 * Menu width in pixels, set by initViews; scroll offset padWidth shows only the content, and
	 * offset 0 reveals the menu.
	 */
	private int padWidth = 0;
	private static final int MSG_SCROLL = 22;
	/**
	 * MSG_SCROLL carries a remaining time in arg1 and counts it down in 30 ms steps, asking the
	 * current web view to re-layout at each step. Starting from hideMenu's 300, it fires at 300,
	 * 270 and so on down to 30: ten times over about 270 ms, which spans the smooth scroll.
	 */
	private Handler mScrollHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_SCROLL:
				int subTime = msg.arg1 - 30;
				if (subTime > 0) {
					if(mCtx.mLayout.mBrowserDiv!=null){
						mCtx.mLayout.mBrowserDiv.mCurrentPtrWebView
						.requestLayout();
					}
					
					Message sMsg = mScrollHandler.obtainMessage(MSG_SCROLL);
					sMsg.arg1 = subTime;
					mScrollHandler.sendMessageDelayed(sMsg, 30);
				} else {
					if(mCtx.mLayout.mBrowserDiv!=null){
						mCtx.mLayout.mBrowserDiv.mCurrentPtrWebView
						.requestLayout();
					}
				}
				break;
			case 0:
				if(mCtx.mLayout.mBrowserDiv!=null){
					mCtx.mLayout.mBrowserDiv.requestFocusFromTouch();
				}
				break;
			default:
				break;
			}
		}
	};
	private int mMinimumFlingVelocity = ViewConfiguration
			.getMinimumFlingVelocity();
	private int mMaximumFlingVelocity = ViewConfiguration
			.getMaximumFlingVelocity();
	ViewConfiguration mViewConfiguration = new ViewConfiguration();

	@SuppressWarnings("deprecation")
	public MineHorizontalScrollView(Context context) {
		super(context);

		instance.setVisibility(View.INVISIBLE);
		instance.setBackgroundDrawable(null);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.FILL_PARENT);

		setLayoutParams(lp);

		mCtx = (AppcloudActivity) context;

		mContainer = new LinearLayout(context);

		android.widget.LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);

		llp.gravity = Gravity.CENTER_HORIZONTAL;

		addView(mContainer, llp);

		setHorizontalScrollBarEnabled(false);

		setFadingEdgeLength(0);

	}

	/**
	 * Needs at least two views, with index 0 as the menu and index 1 as the content, and refills
	 * the single container child added in the constructor. In an AppMain the menu starts hidden,
	 * so the toggles at 500 and 1000 ms open it and then close it again. In other activities each
	 * toggle runs checkMainApp's command instead.
	 */
	public void initViews(View[] views, View leftMenu, int determinedPadWidth) {
		this.leftMenu = leftMenu;
		padWidth = determinedPadWidth;

		ViewGroup vg = (ViewGroup) getChildAt(0);
		vg.removeAllViews();
		vg.addView(views[0], determinedPadWidth, LayoutParams.MATCH_PARENT);
		vg.addView(views[1], GraphicsUtil.SCREEN_WIDTH, LayoutParams.MATCH_PARENT);
		instance.setVisibility(View.VISIBLE);

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				showOrHideSlideMenu();

			}

		}, 500);

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				showOrHideSlideMenu();

			}

		}, 1000);

	}

	/**
	 * Every event is copied to onTouchEvent for fling detection, and returning false lets children
	 * such as the web view still receive the whole gesture.
	 */
	public boolean onInterceptTouchEvent(MotionEvent paramMotionEvent) {
		onTouchEvent(paramMotionEvent);
		return false;
	}

	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float y = event.getY();
		float x = event.getX();

		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);

		switch (action) {
		case MotionEvent.ACTION_DOWN:

			mLastMotionX = x;
			mLastMotionY = y;

			break;
		case MotionEvent.ACTION_UP:

			// Positive means the finger moved left. Example: down at x=100 and up at x=260 gives
			// deltaX = -160. With a touch slop of 16, |deltaY| under 80 and enough velocity, the
			// menu opens; the mirrored leftward swipe closes it.
			float deltaX = mLastMotionX - x;
			float deltaY = mLastMotionY - y;
			VelocityTracker velocityTracker = mVelocityTracker;
			velocityTracker.computeCurrentVelocity(1000, mMaximumFlingVelocity);
			float velocityX = velocityTracker.getXVelocity();

			if (!mCtx.mBrowserDiv.mCurrentPtrWebView.isFontTouch()) {
				if (Math.abs(velocityX) > mMinimumFlingVelocity) {
					if (deltaX < -mViewConfiguration.getScaledTouchSlop()
							&& Math.abs(deltaY) < Math.abs(deltaX) * 0.5) {
						showMenu();
					} else if (deltaX > mViewConfiguration.getScaledTouchSlop()
							&& Math.abs(deltaY) < Math.abs(deltaX) * 0.5) {
						hideMenu();
					}
				}
			}

			mVelocityTracker.recycle();
			mVelocityTracker = null;

			break;
		}
		return true;
	}

	private MineHorizontalScrollView instance = this;

	public void showOrHideSlideMenu() {
		if(checkMainApp()){
		}else{
			if (!leftMenuOut) {
				showMenu();
			} else {
				hideMenu();
			}
		}
		
	}

	public void hideSlideMenu() {
		hideMenu();
	}

	public boolean isSlideMenuOut() {
		return leftMenuOut;
	}

	public void showMenu() {
		if(checkMainApp()){
			
		}else{
			mCtx.mLayout.mCoverLayout.setPadding(padWidth, 0, 0, 0);
			instance.smoothScrollTo(0, 0);
			leftMenuOut = true;
		}
		
	}

	/**
	 * Unlike showMenu it does not consult checkMainApp, so it closes the menu in any activity;
	 * after the 100 ms delay the re-layout countdown starts at 300.
	 */
	public void hideMenu() {
		int dur = 100;

		mScrollHandler.postDelayed(new Runnable() {

			@Override
			public void run() {

				mCtx.mLayout.mCoverLayout.setPadding(0, 0, 0, 0);
				instance.smoothScrollTo(padWidth, 0);
				leftMenuOut = false;

				Message msg = mScrollHandler.obtainMessage(MSG_SCROLL);

				msg.arg1 = 300;

				msg.sendToTarget();

			}
		}, dur);

	}

	/**
	 * Returns true outside AppMain and, as a side effect, hands the browser's waiting URL to the
	 * schema processor with "auto"; callers then skip the menu change.
	 */
	private boolean checkMainApp() {
		boolean rt;
		if (!(mCtx instanceof AppMain)) {
			mCtx.mSchemaProcesser.dealWithCommand(mCtx.mBrowserDiv.mWaitLoadUrl, "auto");
			rt = true;
		} else {
			rt = false;
		}
		return rt;
	}

	public void setLeftMenuOut(boolean leftMenuOut) {
		this.leftMenuOut = leftMenuOut;
	}

	public boolean isLeftMenuOut() {
		return leftMenuOut;
	}
}
