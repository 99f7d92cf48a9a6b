/*
 * Shows a draggable round control button as a system overlay window and, on tap, a full-screen
 * overlay holding a ring of buttons whose icons and links come from a JSON array. showFloatingBtn
 * must run first: it adds the control window, builds and adds the detail window through
 * FloatViewLocationUtil, and wires the listeners; the other methods use the views, params and
 * animations it stores. Taps on the control button or on the detail background toggle the ring
 * with in/out animations. Tapping a ring button plays click animations, and when the shared
 * rotate-out animation ends the detail view is hidden and the button's tag is opened through
 * SchemaProcesser unless it is "close". hideAllViews and showHiddenViews remove and re-add both
 * windows with their saved layout params.
 */
package com.obvanex.appcloud.core.appui.shotcut.controler;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;

import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.appui.shotcut.anim.AbstractInOutAnimationSet;
import com.obvanex.appcloud.core.appui.shotcut.anim.AnimationControlUtils;
import com.obvanex.appcloud.core.appui.shotcut.anim.ClickAnimationSet;
import com.obvanex.appcloud.core.appui.shotcut.anim.NotClickAnimationSet;
import com.obvanex.appcloud.core.appui.shotcut.anim.ResetAnimationSet;
import com.obvanex.appcloud.core.appui.shotcut.anim.ScaleInAnimationSet;
import com.obvanex.appcloud.core.appui.shotcut.anim.ScaleOutAnimationSet;
import com.obvanex.appcloud.core.appui.shotcut.view.InOutAbsoluteLayout;
import com.obvanex.appcloud.core.appui.shotcut.view.InOutImageButton;
import com.obvanex.appcloud.util.GraphicsUtil;
import com.obvanex.appcloud.util.SchemaProcesser;

import org.json.JSONArray;

/**
 * 控制悬浮按钮的显示和隐藏
 */
public class FloatView extends View {

	Context mContext;
	WindowManager mWindowManager;
	ActivityManager mActivityManager;
	private static final String TAG = "TableShowView";
	/**
	 * 详细按钮所在的View
	 */
	private View mDetailView;
	/**
	 * 控制按钮
	 */
	private View mCtrlView;
	/**
	 * 入口按钮的 +号图标
	 */
	private View mButtonControlIcon;
	/**
	 * 所有详细按钮在的layout
	 */
	private InOutAbsoluteLayout mButtonsWrapperLayout;
	/**
	 * 详细按钮的background
	 */
	private View mBtnsBgView;
	// 入口按钮半径: in dip, and in pixels once the button is shown
	private final static int ctrlview_radius_dip = 30;
	/**
	 * Static, so every FloatView shares this value; the drag, start-position and dock calculations
	 * all read it after showCtrlView has replaced it.
	 */
	private static int s_mCtrlViewRadius = ctrlview_radius_dip;
	// 显示类型
	private final static int display_type_ctrlview = LayoutParams.TYPE_SYSTEM_ALERT;
	private final static int display_type_detailview = LayoutParams.TYPE_PHONE;

	private final static int display_flag_ctrlview = LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE;
	private final static int display_flag_detailview = LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE;

	/**
	 * True while the ring is shown; toggleBtns flips it and startBtnsAnimWhenClick clears it, and
	 * its value picks the IN or OUT direction on the next toggle.
	 */
	private boolean mAreButtonsShowins;
	private Animation mRotateInAnimation, mRotateOutAniamtion;
	// 控制按钮的布局属性
	private LayoutParams mCtrlLayoutParams;
	// 详细按钮的布局属性
	private LayoutParams mDetailLayoutParams;
	OnCtrlViewTouchListener mCtrlViewTouchListener;

	public FloatView(Context context) {
		super(context);
		this.mContext = context;
		mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		mActivityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
	}

	/**
	 * 显示悬浮按钮
	 * 
	 * @param content
	 */
	public void showFloatingBtn(JSONArray content) {
		// 先显示入口按钮
		mCtrlViewTouchListener = new OnCtrlViewTouchListener(mWindowManager, showCtrlView(mWindowManager));
		// The listener keeps the same LayoutParams object stored in mCtrlLayoutParams, so drags
		// change that saved object in place.
		mCtrlView.setOnTouchListener(mCtrlViewTouchListener);
		
		mButtonControlIcon = mCtrlView.findViewById(R.id.button_control_show_hide_icon);
		mRotateInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.rotate_story_add_button_in);
		mRotateOutAniamtion = AnimationUtils.loadAnimation(mContext, R.anim.rotate_story_add_button_out);
		// 显示详细布局
		attachDetailViewToWindow(content);
		
		// Only InOutImageButton children get the listener; the wrapper holds one per JSON entry
		// plus the close button, so the close button also plays the click animations and reaches
		// doClickAction.
		int count = mButtonsWrapperLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			if (mButtonsWrapperLayout.getChildAt(i) instanceof InOutImageButton) {
				final View view = mButtonsWrapperLayout.getChildAt(i);
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View subject) {
						startBtnsAnimWhenClick(subject);
					}
				});
			}
		}	
	}

	private void doClickAction(View subject) {
		// The tag is the entry's "href" value, or "close" for the close button, which is the one
		// tag that opens nothing.
		String href = (String) subject.getTag();
		if (!href.equalsIgnoreCase("close")) {
			Log.i(TAG, "href:" + href);
			SchemaProcesser.dealWithUrlAuto(mContext, href);
		}
	}

	/**
	 * 显示详细按钮
	 * 
	 * @param content
	 */
	private LayoutParams attachDetailViewToWindow(JSONArray content) {
		// 设置悬浮button的背景和点击后的动作
		mDetailView = FloatViewLocationUtil.getInstance(mContext).getDetailLayout(mContext, content);
		// The detail window fills the screen, so a tap anywhere that no child button consumes
		// toggles the ring.
		mDetailView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleBtns();
			}
		});
		// View对象
		mBtnsBgView = mDetailView.findViewById(R.id.buttons_bg);
		mButtonsWrapperLayout = (InOutAbsoluteLayout) mDetailView.findViewById(R.id.buttons_wrapper);
		// 布局属性
		LayoutParams lp = new LayoutParams();
		lp.type = display_type_detailview;
		lp.flags = display_flag_detailview;
		lp.format = PixelFormat.TRANSLUCENT;
		lp.width = LayoutParams.FILL_PARENT;
		lp.height = LayoutParams.FILL_PARENT;
		// Adding the view here attaches it as its own window; mDetailLayoutParams is kept so
		// showHiddenViews can re-add it later with the same settings.
		mWindowManager.addView(mDetailView, lp);
		mDetailLayoutParams = lp;
		return lp;
	}

	/**
	 * 显示主按钮
	 * 
	 * @param mWindowManager
	 */
	private WindowManager.LayoutParams showCtrlView(WindowManager mWindowManager) {
		// Must run before the params below, since x, width and height all depend on the recomputed
		// radius.
		s_mCtrlViewRadius = GraphicsUtil.getDimension(ctrlview_radius_dip);
		// 要显示的view
		mCtrlView = LayoutInflater.from(mContext).inflate(R.layout.ctrl_window, null);
		mCtrlView.setBackgroundColor(Color.TRANSPARENT);
		// 布局属性
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.type = display_type_ctrlview;
		lp.flags = display_flag_ctrlview;
		// With TOP|LEFT gravity the window starts one radius left of the right edge and with its
		// top at half the display height; for example width 320, radius 45 and display height 480
		// give x = 275 and y = 240.
		lp.x = FloatViewLocationUtil.SCREEN_WIDTH - s_mCtrlViewRadius;
		lp.y = (int) (0.5 * FloatViewLocationUtil.DISPLAY_HEIGHT);
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		lp.width = s_mCtrlViewRadius * 2;
		lp.height = s_mCtrlViewRadius * 2;
		lp.format = PixelFormat.TRANSLUCENT;
		mCtrlLayoutParams = lp;
		mWindowManager.addView(mCtrlView, lp);
		return lp;
	}

	/**
	 * 计算ctrlview的停靠位置
	 */
	private void calcAttachXY() {
		// Measures distances from the button centre (x + r, y + r) to each screen edge and moves
		// it to the nearest one; e.g. width 320, height 480, r = 45, x = 200, y = 100 gives top
		// 145, left 245, right 75, bottom 335, so x becomes 320.
		LayoutParams lp = (LayoutParams) mCtrlView.getLayoutParams();
		int top = Math.abs(lp.y + s_mCtrlViewRadius);
		int left = Math.abs(lp.x + s_mCtrlViewRadius);
		int right = Math.abs(lp.x + s_mCtrlViewRadius
				- FloatViewLocationUtil.SCREEN_WIDTH);
		int bottom = Math.abs(lp.y + s_mCtrlViewRadius
				- FloatViewLocationUtil.DISPLAY_HEIGHT);
		// If the centre lies exactly on an edge nothing moves; on a tie every tied edge is
		// applied.
		if (top != 0 && left != 0 && right != 0 && bottom != 0) {
			if (top <= left && top <= right && top <= bottom)
				lp.y = 0;
			if (left <= top && left <= right && left <= bottom)
				lp.x = 0;
			if (right <= left && right <= top && right <= bottom)
				lp.x = FloatViewLocationUtil.SCREEN_WIDTH;
			if (bottom <= left && bottom <= right && bottom <= top)
				lp.y = FloatViewLocationUtil.DISPLAY_HEIGHT;
			mWindowManager.updateViewLayout(mCtrlView, lp);
			mCtrlLayoutParams = lp;
		}
	}

	/**
	 * 当点击+号按钮或者背景的时候才触发
	 */
	private void toggleBtns() {
		// Dropping the listener here keeps a toggle's rotate-out from running a click action left
		// from an earlier button tap.
		mRotateOutAniamtion.setAnimationListener(null);
		if (mAreButtonsShowins) {
			AnimationControlUtils.startAnimations(mButtonsWrapperLayout,
					AbstractInOutAnimationSet.Direction.OUT);
			mButtonControlIcon.startAnimation(mRotateOutAniamtion);
			mBtnsBgView
					.startAnimation(new ScaleOutAnimationSet(600));
		} else {
			AnimationControlUtils
					.startAnimations(mButtonsWrapperLayout, AbstractInOutAnimationSet.Direction.IN);
			mButtonControlIcon.startAnimation(mRotateInAnimation);
			mBtnsBgView
					.startAnimation(new ScaleInAnimationSet(600));
		}
		mAreButtonsShowins = !mAreButtonsShowins;
	}

	/**
	 * 当点击某个按钮的时候触发
	 * 
	 * @param subject
	 *            所点击的按钮
	 */
	private void startBtnsAnimWhenClick(View subject) {
		// Cleared first so the next toggle treats the ring as hidden and animates it in.
		mAreButtonsShowins = false;
		
		int count = mButtonsWrapperLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			if (mButtonsWrapperLayout.getChildAt(i) instanceof InOutImageButton) {
				View view = mButtonsWrapperLayout.getChildAt(i);
				// Ids are the entry index, and the close button gets the entry count, so exactly
				// one button matches the tapped one.
				if (view.getId() == subject.getId()) {
					view.startAnimation(new ClickAnimationSet(
							600));
				} else {
					view.startAnimation(new NotClickAnimationSet(
							600));
				}
			}
		}
		
		mButtonControlIcon.startAnimation(mRotateOutAniamtion);
		// The listener goes on the shared rotate-out animation, so its end triggers the action.
		// toggleBtns and reshowCtrlButton remove it before reusing the animation.
		mRotateOutAniamtion.setAnimationListener(new BtnClickAnimListener(subject));
		mBtnsBgView.startAnimation(new ScaleOutAnimationSet(600));
	}

	private class BtnClickAnimListener implements Animation.AnimationListener {

		private View mView;

		public BtnClickAnimListener(View view) {
			mView = view;
		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The detail view is hidden 100 ms after the animation ends, while the click action
			// runs at once.
			mDetailView.postDelayed(new Runnable() {
				public void run() {
					mDetailView.setVisibility(View.GONE);
				}
			}, 100);
			doClickAction(mView);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	}

	/**
	 * Rotates the + icon back with a 300 ms reset animation using an overshoot tension of 2; it
	 * needs showFloatingBtn to have run, since the icon and rotate-out animation are set there.
	 */
	public void reshowCtrlButton() {
		ResetAnimationSet animation = new ResetAnimationSet(300);
		animation.setInterpolator(new OvershootInterpolator(2));
		mButtonControlIcon.startAnimation(animation);
		mRotateOutAniamtion.setAnimationListener(null);
		mButtonControlIcon.startAnimation(mRotateOutAniamtion);
	}

	/**
	 * 悬浮按钮移动的事件监听
	 */
	private class OnCtrlViewTouchListener implements OnTouchListener {

		/**
		 * 0 means no drag is pending, so each event snapshots the window position as the gesture
		 * origin; the first move sets it to 1, and only an UP judged as a drag sets it back to 0.
		 */
		int mRecordFlag = 0;
		int mOldOffsetX, mOldOffsetY;
		float mLastX, mLastY;
		/** 从按下到抬起的时间间隔，用于识别是否是移动 */
		long mTouchDur;
		/** 触屏和松开的时间间隔在该值以内就认为是点击事件 */
		private static final long MAX_MILLI_TREAT_AS_CLICK = 100;
		private WindowManager mWindowManager;
		private LayoutParams mLayoutParams;

		public OnCtrlViewTouchListener(WindowManager windowManager, LayoutParams lp) {
			this.mWindowManager = windowManager;
			this.mLayoutParams = lp;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			float x = event.getRawX();
			float y = event.getRawY();

			if (mRecordFlag == 0) {
				mOldOffsetX = mLayoutParams.x;
				mOldOffsetY = mLayoutParams.y;
			}
			if (action == MotionEvent.ACTION_DOWN) {
				mLastX = x;
				mLastY = y;
				mTouchDur = System.currentTimeMillis();
			} else if (action == MotionEvent.ACTION_MOVE) {
				// Horizontally the window follows the finger absolutely, centred by subtracting
				// the radius, while vertically it moves by the change since the last event.
				mLayoutParams.x = (int) (x - s_mCtrlViewRadius);
				mLayoutParams.y += (int) (y - mLastY);
				mLastX = x;
				mLastY = y;
				mRecordFlag = 1;
				mWindowManager.updateViewLayout(mCtrlView, mLayoutParams);
				mCtrlLayoutParams = mLayoutParams;
			} else if (action == MotionEvent.ACTION_UP) {
				// mTouchDur first holds the press timestamp and is turned into the press duration
				// here.
				mTouchDur = System.currentTimeMillis() - mTouchDur;
				int offsetX = mLayoutParams.x;
				int offsetY = mLayoutParams.y;
				//只有时间间隔长时间并且位移量大才认为是拖拽
				boolean dragTime = mTouchDur >= MAX_MILLI_TREAT_AS_CLICK;
				boolean dragpostion = mOldOffsetX != offsetX || mOldOffsetY != offsetY;
				//那么才认为不要点击弹出控件，而是拖动
				if (dragTime && dragpostion) {
					mRecordFlag = 0;
				// 点击事件，切换按钮的显示
				} else {
					toggleBtns();
				}
				// Docking runs after both taps and drags, so the button always ends at an edge.
				calcAttachXY();
			}
			// Consuming every event keeps the whole gesture on this listener, so the view's own
			// click handling never runs.
			return true;
		}
	}

	/**
	 * 移除View统一调用的接口
	 */
	public void removeAllViews() {
		this.hideAllViews();
		// Clearing the references after removal makes a later showHiddenViews add nothing.
		mCtrlView = null;
		mDetailView = null;
	}

	/**
	 * 隐藏View统一调用的接口
	 */
	public void hideAllViews() {
		if (mCtrlView != null) {
			// WindowManager.removeView throws for a view that is not attached; swallowing that
			// lets this be called repeatedly or before the views were shown.
			try {
				mWindowManager.removeView(mCtrlView);
			} catch (Exception e) {
			}
		}
		if (mDetailView != null) {
			try {
				mWindowManager.removeView(mDetailView);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 显示view, 一般在隐藏了之后再显示的时候调用
	 */
	public void showHiddenViews() {
		if (mCtrlView != null && mCtrlLayoutParams != null) {
			// Adding a view that is still attached throws, so this is meant to follow
			// hideAllViews.
			mWindowManager.addView(mCtrlView, mCtrlLayoutParams);
		}
		if (mDetailView != null && mDetailLayoutParams != null) {
			mWindowManager.addView(mDetailView, mDetailLayoutParams);
		}
	}
}
