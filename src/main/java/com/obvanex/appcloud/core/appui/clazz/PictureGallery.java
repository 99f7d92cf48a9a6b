/*
 * Shows one picture per page from the style's content, with optional autoplay, page dots and a
 * network-error overlay. Single-picture mode is read once from the gallery API. In that mode the
 * gallery fills its parent, a tap toggles the caption through PicMaskingHelper, and the gallery
 * feeds its own touch stream to a tap detector, a scale detector and the selected ZoomImageView,
 * passing only the remaining drags to Gallery for paging. One main-looper Handler carries both the
 * autoplay runnable and the download progress messages, whose percentages are stored per item and
 * written into the matching page.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.style.GalleryManagerStyleSheet;
import com.obvanex.appcloud.util.GraphicsUtil;
import com.obvanex.appcloud.util.JSONUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 图片画廊: 每次翻一页, 可自动播放, 下方有页码圆点.
 * 单图查看模式下全屏显示, 可双指缩放、双击放大、放大后拖动, 单击显示/隐藏图片说明.
 *
 * @see PictureGalleryAdapter
 */
public class PictureGallery extends Gallery {
	private static final String TAG = "PictureGallery";
	/** AsyncImgLoad 发送下载进度的消息 */
	private static final int MSG_LOAD_PERCENT = 14;

	private AppcloudActivity mActivity;
	private GalleryManagerStyleSheet mStyle;
	private PictureGalleryAdapter mAdapter;
	private PicMaskingHelper mMaskingHelper;
	private boolean mSinglePic;

	/** 自动播放中 */
	private volatile boolean mIsPlaying = false;

	/** 页码圆点 */
	private LinearLayout mIndicatorLayout;
	private View mNetErrorView;

	/** 每张图片的下载百分比 */
	private final Map<JSONObject, Integer> mMapLoadPercent = new HashMap<JSONObject, Integer>();

	/**
	 * 图片下载进度只发给这个 Handler, 不能进入视图树的 Handler.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// arg1 carries the percent. The value is stored even when no page shows it, and only a
			// page whose tag equals this item gets its text updated.
			if (msg.what == MSG_LOAD_PERCENT && msg.obj instanceof JSONObject) {
				mMapLoadPercent.put((JSONObject) msg.obj, msg.arg1);
				View page = findViewWithTag(msg.obj);
				if (page != null) {
					TextView percent = (TextView) page.findViewById(R.id.textview_percent);
					if (percent != null) {
						percent.setText(msg.arg1 + "%");
					}
				}
			}
		}
	};

	private final Runnable mPreviewRunnable = new Runnable() {
		@Override
		public void run() {
			// Checked on every tick; the runnable re-posts itself every mStyle.mInterval
			// milliseconds only while playing.
			if (mIsPlaying) {
				showNextPicture();
				mHandler.postDelayed(this, mStyle.mInterval);
			}
		}
	};

	private GestureDetector mTapDetector;
	private ScaleGestureDetector mScaleDetector;
	/** 本次触摸是否已用于缩放或拖动放大的图片 */
	private boolean mZoomConsumed;
	private float mLastX, mLastY;

	public PictureGallery(AppcloudActivity activity, GalleryManagerStyleSheet style) {
		super(activity);
		mActivity = activity;
		mStyle = style;
		// Read once here; it fixes the scale type, the height, whether a scale detector exists and
		// what a tap does.
		mSinglePic = activity.mInterfaceList.gallery_API.isViewSinglePicFlag();

		mAdapter = new PictureGalleryAdapter(activity);
		mAdapter.setPictureSize(style.mImageWidth, style.mImageHeight);
		if (mSinglePic) {
			mAdapter.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		mAdapter.setContent(style.mContent);
		setAdapter(mAdapter);
		setSpacing(0);
		setUnselectedAlpha(1.0f);
		// An out-of-range starting selection is ignored, and the gallery keeps its default
		// selection.
		if (style.mSelection >= 0 && style.mSelection < mAdapter.getCount()) {
			setSelection(style.mSelection);
		}
		setVisibility(style.mVisible ? View.VISIBLE : View.GONE);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				(mSinglePic || style.mImageHeight <= 0) ? RelativeLayout.LayoutParams.MATCH_PARENT : style.mImageHeight);
		lp.topMargin = style.mTopMargin;
		setLayoutParams(lp);

		setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The dots and the caption follow the new selection.
				updateIndicator();
				if (mMaskingHelper != null) {
					mMaskingHelper.onItemSelected(getCurrentItem());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		mTapDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				onPictureTap();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				ZoomImageView zoomView = getSelectedZoomView();
				if (mSinglePic && zoomView != null) {
					// Event coordinates are in gallery space; subtracting the selected page's left
					// and top turns them into picture coordinates.
					zoomView.toggleZoom(e.getX() - getSelectedView().getLeft(), e.getY() - getSelectedView().getTop());
				}
				return true;
			}
		});
		if (mSinglePic) {
			// Only single-picture mode has a scale detector; onTouchEvent returns early in the
			// other mode before it would use it.
			mScaleDetector = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					ZoomImageView zoomView = getSelectedZoomView();
					if (zoomView != null) {
						zoomView.zoomBy(detector.getScaleFactor(), detector.getFocusX() - getSelectedView().getLeft(),
								detector.getFocusY() - getSelectedView().getTop());
					}
					return true;
				}
			});
		}
		// 隐藏的画廊(没有画廊的页面)不显示蒙版
		if (style.mVisible) {
			mMaskingHelper = new PicMaskingHelper(activity);
		}
	}

	/**
	 * 页码圆点层, 由 GalleryManager 铺满顶层蒙版; 圆点位于画廊底部. 少于两张图时为 null.
	 */
	public LinearLayout showGalleryViewPage() {
		int count = mAdapter.getCount();
		// A hidden gallery gets no dots either.
		if (count < 2 || !mStyle.mVisible) {
			return null;
		}
		mIndicatorLayout = new LinearLayout(mActivity);
		mIndicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
		mIndicatorLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		int size = GraphicsUtil.getDimension(6);
		int margin = GraphicsUtil.getDimension(3);
		for (int i = 0; i < count; i++) {
			ImageView dot = new ImageView(mActivity);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.setMargins(margin, 0, margin, 0);
			mIndicatorLayout.addView(dot, lp);
		}
		// Highlights the current page right away instead of waiting for the next selection.
		updateIndicator();
		return mIndicatorLayout;
	}

	private void updateIndicator() {
		if (mIndicatorLayout == null) {
			return;
		}
		// Example: with 5 pictures and position 2 selected, the third dot uses indicator_press and
		// the rest use indicator_normal.
		int current = getRealSelectedItemPosition();
		for (int i = 0; i < mIndicatorLayout.getChildCount(); i++) {
			((ImageView) mIndicatorLayout.getChildAt(i)).setImageResource(
					i == current ? R.drawable.indicator_press : R.drawable.indicator_normal);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed && mIndicatorLayout != null) {
			// Posted so it runs after this layout pass, once positions in the window are final.
			post(new Runnable() {
				@Override
				public void run() {
					placeIndicator();
				}
			});
		}
	}

	/** 把圆点放到画廊底边上方 */
	private void placeIndicator() {
		if (mIndicatorLayout == null || mIndicatorLayout.getParent() == null) {
			return;
		}
		int[] galleryLocation = new int[2];
		int[] coverLocation = new int[2];
		getLocationInWindow(galleryLocation);
		mIndicatorLayout.getLocationInWindow(coverLocation);
		// Measured from the dot layer's own top. Because the dots are getDimension(6) high, their
		// top lands getDimension(8) above the gallery's bottom edge. Example with 1:1 dimensions:
		// gallery top 100, layer top 0 and height 300 give 100 + 300 - 6 - 8 = 386.
		int top = galleryLocation[1] - coverLocation[1] + getHeight()
				- GraphicsUtil.getDimension(6) - GraphicsUtil.getDimension(8);
		// Skipping an unchanged or non-positive value avoids setting the padding again, which
		// would request another layout.
		if (top > 0 && top != mIndicatorLayout.getPaddingTop()) {
			mIndicatorLayout.setPadding(0, top, 0, 0);
		}
	}

	/** 当前显示的图片数据 */
	private JSONObject getCurrentItem() {
		return JSONUtil.getJSONObject(mStyle.mContent, getRealSelectedItemPosition());
	}

	private ZoomImageView getSelectedZoomView() {
		View page = getSelectedView();
		if (page == null) {
			return null;
		}
		View view = page.findViewById(R.id.imageview);
		// null when nothing is selected or the page's image is not a ZoomImageView; callers then
		// skip zooming.
		return view instanceof ZoomImageView ? (ZoomImageView) view : null;
	}

	/**
	 * 单击: 单图模式显示/隐藏说明, 否则打开图片的 href.
	 */
	private void onPictureTap() {
		JSONObject item = getCurrentItem();
		if (mSinglePic) {
			if (mMaskingHelper != null) {
				mMaskingHelper.onItemSingleTapConfirmed(item);
			}
			return;
		}
		String href = JSONUtil.getJSONString(item, "href", null);
		if (href != null && href.length() > 0) {
			String target = JSONUtil.getJSONString(item, "target", null);
			mActivity.mSchemaProcesser.dealWithCommand(href, target);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Fed first on every event, so taps and double taps work in both modes.
		mTapDetector.onTouchEvent(event);
		if (!mSinglePic) {
			return super.onTouchEvent(event);
		}
		// The gallery owns the touch stream: pinch and drags of a zoomed picture go to the picture,
		// and only a drag at the picture's edge pages the gallery.
		mScaleDetector.onTouchEvent(event);
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		float x = event.getX(), y = event.getY();
		if (action == MotionEvent.ACTION_DOWN) {
			// A new gesture starts unconsumed and is passed on, so Gallery can track a possible
			// page drag.
			mZoomConsumed = false;
			mLastX = x;
			mLastY = y;
			return super.onTouchEvent(event);
		}
		// While two fingers are down or a pinch is running, Gallery sees nothing and the gesture
		// counts as zoom.
		if (mScaleDetector.isInProgress() || event.getPointerCount() > 1) {
			mZoomConsumed = true;
			return true;
		}
		if (action == MotionEvent.ACTION_MOVE) {
			float dx = x - mLastX, dy = y - mLastY;
			mLastX = x;
			mLastY = y;
			ZoomImageView zoomView = getSelectedZoomView();
			// panBy returns false at the picture's edge; the move then falls through to Gallery,
			// which scrolls toward the next page.
			if (zoomView != null && zoomView.isZoomed() && zoomView.panBy(dx, dy)) {
				mZoomConsumed = true;
				return true;
			}
		}
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mZoomConsumed) {
			// No fling after zooming: the gallery only settles on the nearest page.
			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// 当前页图片加载完成前不能翻页
		if (!mAdapter.isScrollEnabled()) {
			return true;
		}
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (!mAdapter.isScrollEnabled()) {
			// Swallowed, like a scroll, while the adapter disallows paging.
			return true;
		}
		// 每次只翻一页
		int keyCode = velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
		// A rightward fling (positive velocity) sends DPAD_LEFT and moves to the previous picture;
		// a leftward one moves to the next. Either way it moves one page, whatever the speed.
		onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		return true;
	}

	/** 自动播放: 翻到下一张, 最后一张之后回到第一张 */
	private void showNextPicture() {
		int count = mAdapter.getCount();
		if (count < 2) {
			return;
		}
		int position = getSelectedItemPosition();
		// After the last picture the gallery jumps back to the first without animation.
		if (position >= count - 1) {
			setSelection(0);
		} else if (getChildAt(position - getFirstVisiblePosition() + 1) != null) {
			onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		} else {
			setSelection(position + 1);
		}
	}

	public void preview() {
		mIsPlaying = true;
		// Removing first keeps repeated preview calls from running two loops; the first flip comes
		// one interval later.
		mHandler.removeCallbacks(mPreviewRunnable);
		mHandler.postDelayed(mPreviewRunnable, mStyle.mInterval);
	}

	public void pausePreview() {
		mIsPlaying = false;
		mHandler.removeCallbacks(mPreviewRunnable);
	}

	public boolean getisPlaying() {
		return mIsPlaying;
	}

	public int getRealSelectedItemPosition() {
		int count = mAdapter.getCount();
		// Reduced modulo the picture count, and 0 for an empty gallery, so it is a valid content
		// index whenever pictures exist.
		return count == 0 ? 0 : getSelectedItemPosition() % count;
	}

	public String getViewPicTitle() {
		return JSONUtil.getJSONString(getCurrentItem(), "title", "");
	}

	public Map<JSONObject, Integer> getMapLoadPercent() {
		// Returns the live map, not a copy.
		return mMapLoadPercent;
	}

	/** 下载进度由 AsyncImgLoad 发到此 Handler */
	@Override
	public Handler getHandler() {
		return mHandler;
	}

	public boolean isNetErrorShowing() {
		return mNetErrorView != null && mNetErrorView.getParent() != null;
	}

	/**
	 * 在画廊上显示网络错误提示, 点击后重新加载当前图片.
	 */
	public void showNetError() {
		// Shown at most once, and only when the gallery has a parent to hold the overlay.
		if (isNetErrorShowing() || !(getParent() instanceof ViewGroup)) {
			return;
		}
		if (mNetErrorView == null) {
			mNetErrorView = LayoutInflater.from(mActivity).inflate(R.layout.view_error_net, null);
			mNetErrorView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideNetError();
					mAdapter.updateCurView();
				}
			});
		}
		ViewGroup parent = (ViewGroup) getParent();
		// The overlay copies the gallery's size and margins; the cast holds for the
		// RelativeLayout.LayoutParams set in the constructor.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) getLayoutParams());
		// Added right after the gallery, so it draws on top of it.
		parent.addView(mNetErrorView, parent.indexOfChild(this) + 1, lp);
	}

	private void hideNetError() {
		if (isNetErrorShowing()) {
			((ViewGroup) mNetErrorView.getParent()).removeView(mNetErrorView);
		}
	}

	public void stop() {
		// Stops autoplay and pending loads; clear also removes the caption mask and the error
		// overlay.
		pausePreview();
		mAdapter.stopLoading();
	}

	public void clear() {
		stop();
		if (mMaskingHelper != null) {
			mMaskingHelper.removeMasking();
		}
		hideNetError();
	}
}
