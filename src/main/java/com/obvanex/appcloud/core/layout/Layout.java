/*
 * Builds a fixed tree of views for one screen and lets other code place views and fragments into
 * named regions of it. A RelativeLayout holds a top bar, a bottom bar and a middle area between
 * them. The middle area is a vertical stack of a strip above the BrowserDiv, the BrowserDiv's
 * container and a strip below it. Above that sit left and right menu frames and two full-size
 * cover layers. Callers name a region with one of the LAYOUT_* strings, matched without regard to
 * case, and addChild, removeChild and addFragment map that string to the container. Touches reach
 * a gesture detector, so a long rightward swipe finishes the activity, except when the context is
 * AppMain.
 */
package com.obvanex.appcloud.core.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.AppMain;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.style.StyleSheet;
import com.obvanex.appcloud.util.GraphicsUtil;

/**
 * title:布局 说明：这里的布局大多是由layout标签来定义的
 */
public class Layout extends FrameLayout {

	// 这些字段将与Layout元素的id属性一起使用
	public static String LAYOUT_PARENT = "layout";// 第一层布局，包含header、middle、footer，我们定义为parent
	/**
	 * Region names. Each is set as the tag of its container and matched case-insensitively by
	 * addChild, removeChild and addFragment; the fields are not final, so reassigning one changes
	 * which string those methods accept.
	 */
	public static String LAYOUT_TOP = "top";// </Layout>内的头部
	public static String LAYOUT_BOTTOM = "bottom";// </Layout>内的尾部
	public static String LAYOUT_MIDDLE = "middle";// </Layout>内middle

	public static String LAYOUT_MIDDLE_MIDDLE = "middle_middle";// middle的中间层,我们称之为middle的middle,用于包含url
	public static String LAYOUT_MIDDLE_TOP = "middle_top";// middle的头部
	public static String LAYOUT_MIDDLE_BOTTOM = "middle_bottom";// middle的底部

	public static String LAYOUT_LEFT = "left";// 一些左右两边的菜单栏
	public static String LAYOUT_RIGHT = "right";

	public static String LAYOUT_ALIGN_BOTTOM_WITH_MIDDLE = "align_bottom_with_middle";// 定义一个层，这个层不在流布局内，可以与middle的底部相平区域
	public static String LAYOUT_MIDDLE_ALIGN_TOP_OF_BROWSER = "align_top_of_browser";// 定义一个层，可以与webview的顶部相平区域
	public static String LAYOUT_MIDDLE_ALIGN_BOTTOM_OF_BROWSER = "align_bottom_of_browser";// 定义一个层，可以与webview的底部相平区域
	public static String LAYOUT_ABOVE_BOTTOM = "above_bottom";

	/**
	 * Fed only from onTouchEvent; its listener closes the activity on a long rightward swipe.
	 */
	public GestureDetector mGestureDetector;

	// 顶层覆盖层 做顶层蒙版
	public final LinearLayout mCoverLayout;
	// 用于放置动画的一个层
	public final LinearLayout mCoverAnima;

	// 定义前端应用范围内的基础布局容器
	public final RelativeLayout mLayout;

	public final LinearLayout mTop;// 定义头部全局布局
	public final LinearLayout mMiddle;// 定义中部全局布局
	public final LinearLayout mMiddleTop;// 定义middle中部布局中的顶部布局
	/**
	 * Container of the BrowserDiv and of every view added under the "middle" id.
	 */
	public final RelativeLayout mMiddleMiddle;
	public final LinearLayout mMiddleBottom;// 定义middle中部布局中的底部布局
	public final LinearLayout mBottom;// 定义底部全局布局

	/**
	 * Both menu frames wrap their content's width and fill the height; mRight is pinned to the
	 * right edge by gravity.
	 */
	public final FrameLayout mLeft;
	public final FrameLayout mRight;

	public final ProgressBar mProgressBar;
	public final BrowserDiv mBrowserDiv;

	public Layout(Context context) {
		super(context);
		mCoverLayout = new LinearLayout(getContext());
		mCoverAnima = new LinearLayout(getContext());

		mLayout = new RelativeLayout(getContext());

		mTop = new LinearLayout(getContext());
		mMiddle = new LinearLayout(getContext());
		mMiddleTop = new LinearLayout(getContext());
		mMiddleMiddle = new RelativeLayout(getContext());
		mMiddleBottom = new LinearLayout(getContext());
		mBottom = new LinearLayout(getContext());

		mLeft = new FrameLayout(getContext());
		mRight = new FrameLayout(getContext());

		mProgressBar = new ProgressBar(getContext());
		mBrowserDiv = new BrowserDiv(getContext());
		mGestureDetector = new GestureDetector(context, new MySimpleOnGestureListener());

		this.setBackgroundColor(Color.WHITE);
		// 初始化第一层layout所有的参数设置
		RelativeLayout.LayoutParams ll_header = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		ll_header.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		RelativeLayout.LayoutParams ll_footer = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		ll_footer.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		RelativeLayout.LayoutParams ll_middle = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// RelativeLayout resolves these rules by sibling id when it lays out, so the middle area
		// fills exactly the space between the two bars; mTop and mBottom must keep the ids set
		// below for this to hold.
		ll_middle.addRule(RelativeLayout.ABOVE, R.id.layout_bottom);
		ll_middle.addRule(RelativeLayout.BELOW, R.id.layout_top);

		/* 初始化具体view的id和tab */
		mLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mTop.setOrientation(LinearLayout.VERTICAL);
		mTop.setTag(LAYOUT_TOP);
		mTop.setId(R.id.layout_top);

		mBottom.setOrientation(LinearLayout.VERTICAL);
		mBottom.setTag(LAYOUT_BOTTOM);
		mBottom.setId(R.id.layout_bottom);

		mMiddleTop.setTag(LAYOUT_MIDDLE_TOP);
		mMiddleTop.setId(R.id.layout_middle_top);

		mMiddleMiddle.setTag(LAYOUT_MIDDLE_MIDDLE);
		mMiddleMiddle.setId(R.id.layout_middle_middle);

		mMiddleBottom.setTag(LAYOUT_MIDDLE_BOTTOM);
		mMiddleBottom.setId(R.id.layout_middle_bottom);

		mMiddle.addView(mMiddleTop, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// mMiddleMiddle and mMiddleBottom both wrap their content, and the space left over is
		// split 5 to 1 between them by these weights.
		LinearLayout.LayoutParams MLT_FULL = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 5);
		mMiddle.addView(mMiddleMiddle, MLT_FULL);

		mMiddle.addView(mMiddleBottom, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));

		mBrowserDiv.setId(R.id.browser);

		// Orientation is applied when the view is measured, so setting it after the children were
		// added still stacks them vertically.
		mMiddle.setOrientation(LinearLayout.VERTICAL);
		mMiddle.setTag(LAYOUT_MIDDLE);
		mMiddle.setId(R.id.layout_middle);

		mMiddleMiddle.addView(mBrowserDiv, new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mLeft.setTag(LAYOUT_LEFT);
		mRight.setTag(LAYOUT_RIGHT);

		// The middle area is added before the bars; its position comes from the ABOVE and BELOW
		// rules, not from the order of children.
		mLayout.addView(mMiddle, ll_middle);
		mLayout.addView(mTop, ll_header);
		mLayout.addView(mBottom, ll_footer);
		mLayout.setId(R.id.layout_parent);
		// Added first, so the later children of this frame draw above it: the left and right menus,
		// then the cover layer, with mCoverAnima on top.
		this.addView(mLayout);

		// Hidden at start and added to mLayout last, centred, so once shown it draws over the bars
		// and the middle area; its size goes through GraphicsUtil.getDimension.
		mProgressBar.setIndeterminateDrawable(getResources().getDrawable(
				R.drawable.com_loading));
		mProgressBar.setBackgroundResource(R.drawable.com_loading_bg);
		mProgressBar.setVisibility(View.GONE);
		mProgressBar.setPadding(20, 20, 20, 20);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				GraphicsUtil.getDimension(45), GraphicsUtil.getDimension(45));
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		mLayout.addView(mProgressBar, rlp);
		/**
		 * 初始化左侧菜单
		 */
		this.addView(mLeft, new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		this.addView(mRight, new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
		/**
		 * 初始化顶层蒙版
		 */
		this.addView(mCoverLayout, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		this.addView(mCoverAnima, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Returns this view itself; no wrapper is built.
	 */
	public View getView() {
		return this;
	}

	/**
	 * 获取窗口的可见区域
	 * 
	 * @return
	 */
	public Rect getRect() {
		// Fills the rectangle with the part of the window left visible by system decorations such
		// as the status bar and soft keyboard.
		Rect frame = new Rect();
		this.getWindowVisibleDisplayFrame(frame);
		return frame;
	}

	/**
	 * 添加一个fragment
	 * 
	 * @param id
	 * @param fragment
	 * @param tag
	 */
	public void addFragment(String id, Fragment fragment, String tag) {
		// getContext() must be a FragmentActivity, or the cast throws.
		FragmentActivity act = (FragmentActivity) getContext();
		View parentV = null;
		// Only "middle" (the browser container) and "layout" (the root RelativeLayout) name a
		// container for fragments.
		if (id.equalsIgnoreCase(LAYOUT_MIDDLE)) {
			parentV = mMiddleMiddle;
		} else if (id.equalsIgnoreCase(LAYOUT_PARENT)) {
			parentV = mLayout;
		}
		// replace() removes fragments already added to that container before adding this one;
		// commitAllowingStateLoss lets the commit run after the activity has saved its state, at
		// the cost of the change being dropped if that state is restored.
		act.getSupportFragmentManager().beginTransaction()
				.replace(parentV.getId(), fragment, tag).commitAllowingStateLoss();
	}

	public void removeFragment(Fragment fragment, String tag) {
		FragmentActivity act = (FragmentActivity) getContext();
		// The remove runs only when some fragment is registered under the tag.
		boolean isShowing = isFragmentShowing(fragment, tag);
		if (isShowing) {
			act.getSupportFragmentManager().beginTransaction()
					.remove(fragment).commitAllowingStateLoss();
		}
	}

	/**
	 * Returns false when fragment is null; otherwise true whenever the manager holds any fragment
	 * under this tag, whether or not it is the object passed in.
	 */
	public boolean isFragmentShowing(Fragment fragment, String tag) {
		boolean rtn = false;
		FragmentActivity act = (FragmentActivity) getContext();
		if (fragment != null) {
			if (act.getSupportFragmentManager().findFragmentByTag(tag) != null) {
				rtn = true;
			} else {
				rtn = false;
			}
		}

		return rtn;
	}

	/**
	 * 添加一个子layout
	 * 
	 * @param id
	 *            layout定义的id
	 * @param index
	 * @param view
	 * 
	 */
	public void addChild(String id, int index, View view) {
		// Negative index appends; a non-negative index is passed to addView, which needs it to be
		// at most the container's child count.
		if ((id.equalsIgnoreCase(LAYOUT_BOTTOM))) {
			if (index >= 0) {
				mBottom.addView(view, index);
			} else {
				mBottom.addView(view);
			}
		} else if (id.equalsIgnoreCase(LAYOUT_TOP)) {
			if (index >= 0) {
				mTop.addView(view, index);
			} else {
				mTop.addView(view);
			}
		} else if (id.equalsIgnoreCase(LAYOUT_MIDDLE)) {
			// Views go into the same RelativeLayout as the BrowserDiv; appended ones come after it
			// and so draw over it.
			if (index >= 0) {
				mMiddleMiddle.addView(view, index);
			} else {
				mMiddleMiddle.addView(view);
			}
		} else if (id.equalsIgnoreCase(LAYOUT_LEFT)) {
			// The side menus ignore index and always append.
			mLeft.addView(view);
		} else if (id.equalsIgnoreCase(LAYOUT_RIGHT)) {
			mRight.addView(view);
		} else if (id.equalsIgnoreCase(LAYOUT_ALIGN_BOTTOM_WITH_MIDDLE)) {
			// Placed in mLayout outside the vertical flow, with its bottom edge lined up with the
			// middle area's bottom edge, just above the bottom bar. A non-negative index counts
			// mLayout's existing children (middle, top, bottom, progress bar and earlier
			// additions).
			RelativeLayout.LayoutParams ll_footer = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			ll_footer.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.layout_middle);
			if (index >= 0) {
				mLayout.addView(view, index, ll_footer);
			} else {
				mLayout.addView(view, ll_footer);
			}
		} else if (id.equalsIgnoreCase(LAYOUT_MIDDLE_ALIGN_TOP_OF_BROWSER)) {
			if (index >= 0) {
				mMiddleTop.addView(view, index);
			} else {
				mMiddleTop.addView(view);
			}
		} else if (id.equalsIgnoreCase(LAYOUT_MIDDLE_ALIGN_BOTTOM_OF_BROWSER)) {
			// Each view in the strip below the browser gets weight 1, so several of them share the
			// strip's space equally.
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
			if (index >= 0) {
				mMiddleBottom.addView(view, index, llp);
			} else {
				mMiddleBottom.addView(view, llp);
			}
		}
	}

	/**
	 * 按指定布局属性添加一个层
	 * 
	 * @param id
	 *            层的id值。
	 * @param index
	 *            插入的位置，小于0时追加到末尾。
	 * @param view
	 *            要插入的视图
	 * @param layoutParams
	 *            该视图的布局属性。
	 */
	public void addChild(String id, int index, View view,
			ViewGroup.LayoutParams layoutParams) {
		// Only "middle" and "layout" are handled; any other id adds nothing. Both targets are
		// RelativeLayouts, so rules set in RelativeLayout.LayoutParams take effect.
		if (id.equalsIgnoreCase(LAYOUT_MIDDLE)) {
			if (index >= 0) {
				mMiddleMiddle.addView(view, index, layoutParams);
			} else {
				mMiddleMiddle.addView(view, layoutParams);
			}
		} else if (id.equalsIgnoreCase(LAYOUT_PARENT)) {
			if (index >= 0) {
				mLayout.addView(view, index, layoutParams);
			} else {
				mLayout.addView(view, layoutParams);
			}
		}
	}

	/**
	 * 移除一个子view
	 * 
	 * @param id
	 *            要移除的layout定义的id
	 * @param view
	 *            要移除的layout
	 */
	public void removeChild(String id, View view) {
		// removeView does nothing if view is not a child of the chosen container; an unknown id
		// removes nothing.
		if (id.equalsIgnoreCase(LAYOUT_BOTTOM)) {
			mBottom.removeView(view);
			mBottom.invalidate();
		} else if (id.equalsIgnoreCase(LAYOUT_TOP)) {
			mTop.removeView(view);
			mTop.invalidate();
		} else if (id.equalsIgnoreCase(LAYOUT_MIDDLE)) {
			mMiddleMiddle.removeView(view);
			mMiddleMiddle.invalidate();
		} else if (id.equalsIgnoreCase(LAYOUT_LEFT)) {
			mLeft.removeView(view);
			mLeft.invalidate();
		} else if (id.equalsIgnoreCase(LAYOUT_RIGHT)) {
			mRight.removeView(view);
			mRight.invalidate();
		} else if (id.equalsIgnoreCase(LAYOUT_ALIGN_BOTTOM_WITH_MIDDLE)) {
			mLayout.removeView(view);
			mLayout.invalidate();
		} else if (id.equalsIgnoreCase(LAYOUT_MIDDLE_ALIGN_TOP_OF_BROWSER)) {
			mMiddleTop.removeView(view);
			mMiddleTop.invalidate();
		} else if (id.equalsIgnoreCase(LAYOUT_MIDDLE_ALIGN_BOTTOM_OF_BROWSER)) {
			mMiddleBottom.removeView(view);
			mMiddleBottom.invalidate();
		} else if (id.equalsIgnoreCase(LAYOUT_ABOVE_BOTTOM)) {
			mLayout.removeView(view);
			mLayout.invalidate();
		}

	}

	public void startAnimation(String actionId) {

	}

	public void stopAnimation() {

	}

	public StyleSheet getStyleSheet() {
		return null;
	}

	/**
	 * onFling and onScroll run the same check, so either a fast fling or a slow drag can close the
	 * activity.
	 */
	class MySimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener{
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Finishes through the activity's webview_API; getContext() must be an
			// AppcloudActivity for the cast.
			if(canScrollOver(e1,e2)){
				((AppcloudActivity)getContext()).mInterfaceList.webview_API.finishActivity();
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
        		float distanceX, float distanceY) {
        	if(canScrollOver(e1,e2)){
        		((AppcloudActivity)getContext()).mInterfaceList.webview_API.finishActivity();
        	}
        	return super.onScroll(e1, e2, distanceX, distanceY);
        }
        
        // 向右滑动足够距离且以水平方向为主时返回true
        private boolean canScrollOver(MotionEvent e1, MotionEvent e2){
        	boolean b = false;
        	// offsetX keeps its sign, so only rightward drags count; offsetY is the absolute
        	// vertical drift.
        	int offsetX = (int)(e2.getRawX() - e1.getRawX());
        	int offsetY = (int)Math.abs(e2.getRawY() - e1.getRawY());
        	if(offsetX > GraphicsUtil.getDimension(100)){
        		// Zero drift is checked separately so the division below never divides by zero.
        		if(offsetY == 0){
        			b = true;
        		}else if(offsetX/offsetY > 1){
        			b = true;
        		}
        	}
        	return b;
        }
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// In AppMain the detector is never fed and the event is reported as not handled, so the
		// swipe cannot close the main screen.
		if(getContext() instanceof AppMain){
			return false;
		}
		// Swipe to close: the detector sees the drags the web view hands up.
		mGestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}
}
