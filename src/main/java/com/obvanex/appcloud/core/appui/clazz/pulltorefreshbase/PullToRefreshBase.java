/*
 * Wraps a view made by the subclass in a vertical LinearLayout and turns drags past the view's
 * edge into scroll offsets of the layout itself: negative scrollY reveals the header, positive
 * reveals the footer. onInterceptTouchEvent watches moves until one passes the touch slop away
 * from a ready edge; from then on onTouchEvent feeds each move to pullEvent, which scrolls and
 * flips the state between PULL_TO_REFRESH and RELEASE_TO_REFRESH. On release the layout either
 * enters REFRESHING with the header held open or springs back. All movement goes through
 * smoothScrollTo, which keeps at most one SmoothScrollRunnable on the handler, and resetHeader is
 * the one path back to rest.
 */
package com.obvanex.appcloud.core.appui.clazz.pulltorefreshbase;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvanex.appcloud.app_appdiy638.R;

/**
 * 下拉刷新/上拉加载: a vertical layout of [header | refreshable view | footer]. Header and footer
 * are hidden by a negative padding of their height. When the wrapped view is at its top (or
 * bottom) and the finger drags on away from it, the layout scrolls the header (or footer) in.
 * Released beyond its height it stays in view and the listener is told to refresh; the owner ends
 * this with onRefreshComplete (or the pull-down/pull-up variants) or shows a hint with hintMsg.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * Called from onTouchEvent on the UI thread once per release past the header's height.
	 */
	public interface OnRefreshListener {
		/**
		 * @param mode MODE_PULL_DOWN_TO_REFRESH or MODE_PULL_UP_TO_REFRESH: which way was pulled
		 */
		void onRefresh(int mode);
	}

	/**
	 * Modes are bit flags: MODE_BOTH is the OR of the other two, and the code tests them with &.
	 */
	public static final int MODE_PULL_DOWN_TO_REFRESH = 0x1;
	public static final int MODE_PULL_UP_TO_REFRESH = 0x2;
	public static final int MODE_BOTH = 0x3;

	/**
	 * Values of state; a drag moves between the first two, and a release past the threshold sets
	 * REFRESHING.
	 */
	static final int PULL_TO_REFRESH = 0x0;
	static final int RELEASE_TO_REFRESH = 0x1;
	static final int REFRESHING = 0x2;

	// the header moves by the finger's travel divided by this
	static final float FRICTION = 1.5f;
	// how long a hint stays before the header or footer goes away
	static final int HINT_DURATION = 1000;

	/**
	 * The distance in pixels a finger must travel before a move counts as a drag.
	 */
	private int touchSlop;
	/**
	 * The y of ACTION_DOWN; the pull distance is always measured from here, not from where the
	 * drag was detected.
	 */
	private float initialMotionY;
	private float lastMotionX;
	private float lastMotionY;
	private boolean isBeingDragged = false;

	private int state = PULL_TO_REFRESH;
	private int mode = MODE_PULL_DOWN_TO_REFRESH;
	/**
	 * The edge of the current or last pull: it picks header or footer in pullEvent and
	 * setRefreshingInternal, and is passed to onRefresh. In MODE_BOTH each drag sets it.
	 */
	private int currentMode = MODE_PULL_DOWN_TO_REFRESH;
	/**
	 * When true, both touch methods take every event during a refresh, so the wrapped view cannot
	 * scroll.
	 */
	private boolean disableScrollingWhileRefreshing = true;
	private boolean isPullToRefreshEnabled = true;

	protected T refreshableView;
	private LoadingLayout headerLayout;
	private LoadingLayout footerLayout;
	/**
	 * Measured once from the header and used for the footer as well, since both inflate the same
	 * layout; it is both the release threshold and the held-open offset.
	 */
	private int headerHeight;

	/**
	 * Bound to the thread that constructs the view; scroll steps and hint timeouts run there.
	 */
	private final Handler handler = new Handler();
	private OnRefreshListener onRefreshListener;
	private SmoothScrollRunnable currentSmoothScrollRunnable;

	/**
	 * Posted by hintMsg; resetHeader removes it so it cannot fire after an earlier reset.
	 */
	private final Runnable hintEnd = new Runnable() {
		@Override
		public void run() {
			resetHeader();
		}
	};

	public PullToRefreshBase(Context context) {
		// Like the (Context, int) form, this leaves init for the subclass to call.
		this(context, MODE_PULL_DOWN_TO_REFRESH);
	}

	/**
	 * Only stores the mode: the subclass calls init once its own fields are set, since
	 * createRefreshableView may need them.
	 */
	public PullToRefreshBase(Context context, int mode) {
		super(context);
		this.mode = mode;
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Here init runs inside the superclass constructor, so createRefreshableView is called
		// before the subclass's own field initialisers have run.
		init(context, attrs);
	}

	/**
	 * Builds the layout. attrs may be null; otherwise R.styleable.PullToRefresh gives the mode,
	 * the header's text colour and background and the wrapped view's background.
	 */
	protected void init(Context context, AttributeSet attrs) {
		setOrientation(LinearLayout.VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		// Added first with height 0 and weight 1, so it takes the space left over by the header
		// and footer.
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

		headerLayout = new LoadingLayout(context, MODE_PULL_DOWN_TO_REFRESH,
				context.getString(R.string.pull_to_refresh_pull_label),
				context.getString(R.string.pull_to_refresh_release_label),
				context.getString(R.string.pull_to_refresh_refreshing_label));
		footerLayout = new LoadingLayout(context, MODE_PULL_UP_TO_REFRESH,
				context.getString(R.string.pull_to_refresh_pull_label_text),
				context.getString(R.string.pull_to_refresh_release_label_text),
				context.getString(R.string.pull_to_refresh_refreshing_label_text));
		// Measured with an unspecified height so its natural height is known before layout, which
		// the hiding padding needs.
		measureView(headerLayout);
		headerHeight = headerLayout.getMeasuredHeight();

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
			// A mode given in XML overrides the one passed to the constructor.
			mode = a.getInteger(R.styleable.PullToRefresh_mode, mode);
			if (a.hasValue(R.styleable.PullToRefresh_headerTextColor)) {
				int color = a.getColor(R.styleable.PullToRefresh_headerTextColor, Color.BLACK);
				headerLayout.setTextColor(color);
				footerLayout.setTextColor(color);
			}
			if (a.hasValue(R.styleable.PullToRefresh_headerBackground)) {
				Drawable background = a.getDrawable(R.styleable.PullToRefresh_headerBackground);
				headerLayout.setBackgroundDrawable(background);
				footerLayout.setBackgroundDrawable(a.getDrawable(R.styleable.PullToRefresh_headerBackground));
			}
			if (a.hasValue(R.styleable.PullToRefresh_adapterViewBackground)) {
				refreshableView.setBackgroundDrawable(a.getDrawable(R.styleable.PullToRefresh_adapterViewBackground));
			}
			// The TypedArray must be recycled once the attributes are read.
			a.recycle();
		}

		// Runs last because it depends on the mode read from attrs and on headerHeight.
		updateUIForMode();
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullDown();

	protected abstract boolean isReadyForPullUp();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public void setPullToRefreshEnabled(boolean enable) {
		isPullToRefreshEnabled = enable;
	}

	/**
	 * Shows the header for MODE_PULL_DOWN_TO_REFRESH, the footer for MODE_PULL_UP_TO_REFRESH, both
	 * for MODE_BOTH. Setting the current mode again changes nothing.
	 */
	public void setMode(int mode) {
		if (this.mode != mode) {
			this.mode = mode;
			// Ends any refresh or hint and scrolls back to 0 before the header and footer are
			// re-added.
			resetHeader();
			updateUIForMode();
		}
	}

	public void setDisableScrollingWhileRefreshing(boolean disableScrollingWhileRefreshing) {
		this.disableScrollingWhileRefreshing = disableScrollingWhileRefreshing;
	}

	public final boolean isRefreshing() {
		return state == REFRESHING;
	}

	protected final int getCurrentMode() {
		return currentMode;
	}

	/**
	 * Ends a refresh: header and footer go back to their pull text and out of view. Does nothing
	 * when no refresh is running.
	 */
	public final void onRefreshComplete() {
		if (state != PULL_TO_REFRESH) {
			resetHeader();
		}
	}

	public void onPullDownComplete() {
		onRefreshComplete();
	}

	/**
	 * Ends a pull-up. With scrollToNew, px greater than 0 scrolls the view on by px to show what
	 * was appended.
	 */
	public void onPullUpComplete(int px, boolean scrollToNew) {
		onRefreshComplete();
		// Scrolls the wrapped view itself, not this layout.
		if (scrollToNew && px > 0) {
			refreshableView.scrollBy(0, px);
		}
	}

	/**
	 * Shows msg in the header (MODE_PULL_DOWN_TO_REFRESH) or footer (MODE_PULL_UP_TO_REFRESH) in
	 * place of the arrow and progress, then ends the refresh after a moment.
	 */
	public void hintMsg(int mode, String msg) {
		if (mode == MODE_PULL_UP_TO_REFRESH) {
			footerLayout.hint(msg);
		} else {
			headerLayout.hint(msg);
		}
		// A new hint restarts the one-second timer instead of adding a second timeout.
		handler.removeCallbacks(hintEnd);
		handler.postDelayed(hintEnd, HINT_DURATION);
	}

	public void setPullLabel(String pullLabel, int mode) {
		// Tested as bits, so MODE_BOTH updates both the header and the footer.
		if ((mode & MODE_PULL_DOWN_TO_REFRESH) != 0) {
			headerLayout.setPullLabel(pullLabel);
		}
		if ((mode & MODE_PULL_UP_TO_REFRESH) != 0) {
			footerLayout.setPullLabel(pullLabel);
		}
	}

	public void setRefreshingLabel(String refreshingLabel, int mode) {
		if ((mode & MODE_PULL_DOWN_TO_REFRESH) != 0) {
			headerLayout.setRefreshingLabel(refreshingLabel);
		}
		if ((mode & MODE_PULL_UP_TO_REFRESH) != 0) {
			footerLayout.setRefreshingLabel(refreshingLabel);
		}
	}

	public void setReleaseLabel(String releaseLabel, int mode) {
		if ((mode & MODE_PULL_DOWN_TO_REFRESH) != 0) {
			headerLayout.setReleaseLabel(releaseLabel);
		}
		if ((mode & MODE_PULL_UP_TO_REFRESH) != 0) {
			footerLayout.setReleaseLabel(releaseLabel);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!isPullToRefreshEnabled) {
			return false;
		}
		// While refreshing, events are taken here and never reach the wrapped view.
		if (isRefreshing() && disableScrollingWhileRefreshing) {
			return true;
		}
		final int action = event.getAction();
		// Up or cancel ends any drag and leaves the event to the child.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			isBeingDragged = false;
			return false;
		}
		// Once a drag has started, every later move is taken before the child sees it.
		if (action != MotionEvent.ACTION_DOWN && isBeingDragged) {
			return true;
		}
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			if (!isRefreshing() && isReadyForPull()) {
				final float y = event.getY();
				final float dy = y - lastMotionY;
				final float yDiff = Math.abs(dy);
				final float xDiff = Math.abs(event.getX() - lastMotionX);
				// a mostly vertical drag away from the edge the view rests on
				if (yDiff > touchSlop && yDiff > xDiff) {
					// With slop 16, a finger going from y 100 to 120 with 5 px of sideways motion
					// starts a pull-down at the top; initialMotionY stays 100, so the header opens
					// by 20 / 1.5 ≈ 13 px at once.
					if ((mode & MODE_PULL_DOWN_TO_REFRESH) != 0 && dy >= 1f && isReadyForPullDown()) {
						lastMotionY = y;
						isBeingDragged = true;
						currentMode = MODE_PULL_DOWN_TO_REFRESH;
					} else if ((mode & MODE_PULL_UP_TO_REFRESH) != 0 && dy <= -1f && isReadyForPullUp()) {
						lastMotionY = y;
						isBeingDragged = true;
						currentMode = MODE_PULL_UP_TO_REFRESH;
					}
				}
			}
			break;
		case MotionEvent.ACTION_DOWN:
			// The start point is recorded only when some edge is ready; otherwise a move cannot
			// start a drag.
			if (isReadyForPull()) {
				lastMotionY = initialMotionY = event.getY();
				lastMotionX = event.getX();
				isBeingDragged = false;
			}
			break;
		}
		// True only from the move that starts a drag; later events go straight to onTouchEvent.
		return isBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isPullToRefreshEnabled) {
			return false;
		}
		if (isRefreshing() && disableScrollingWhileRefreshing) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (isBeingDragged) {
				// pullEvent reads lastMotionY, so it must be updated first.
				lastMotionY = event.getY();
				pullEvent();
				return true;
			}
			break;
		case MotionEvent.ACTION_DOWN:
			// Reached when no child took the down; claiming it makes the later moves arrive here.
			if (isReadyForPull()) {
				lastMotionY = initialMotionY = event.getY();
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (isBeingDragged) {
				isBeingDragged = false;
				// A release past the threshold with no listener springs back like a short pull.
				if (state == RELEASE_TO_REFRESH && onRefreshListener != null) {
					// The state becomes REFRESHING before the callback, so a listener that calls
					// onRefreshComplete at once finds a refresh to end.
					setRefreshingInternal();
					onRefreshListener.onRefresh(currentMode);
				} else {
					smoothScrollTo(0);
				}
				return true;
			}
			break;
		}
		return false;
	}

	private boolean isReadyForPull() {
		switch (mode) {
		case MODE_PULL_DOWN_TO_REFRESH:
			return isReadyForPullDown();
		case MODE_PULL_UP_TO_REFRESH:
			return isReadyForPullUp();
		case MODE_BOTH:
			// With both modes, either edge being ready is enough to begin.
			return isReadyForPullUp() || isReadyForPullDown();
		}
		return false;
	}

	/**
	 * Follows the finger and switches between "pull" and "release" as the header's height is
	 * passed.
	 */
	private void pullEvent() {
		final int newHeight;
		if (currentMode == MODE_PULL_UP_TO_REFRESH) {
			// Moving the finger up scrolls positive: from 500 to 350 gives 150 / 1.5 = 100,
			// showing 100 px of footer; moving back below the start is clamped to 0.
			newHeight = Math.round(Math.max(initialMotionY - lastMotionY, 0) / FRICTION);
		} else {
			// Moving down scrolls negative: from 100 to 280 gives -180 / 1.5 = -120; the min keeps
			// an upward move from revealing the footer.
			newHeight = Math.round(Math.min(initialMotionY - lastMotionY, 0) / FRICTION);
		}
		setHeaderScroll(newHeight);

		LoadingLayout layout = currentMode == MODE_PULL_UP_TO_REFRESH ? footerLayout : headerLayout;
		// With headerHeight 90, a scroll of -120 passes 90, so the arrow turns; dropping back to
		// 90 or less turns it back.
		if (state == PULL_TO_REFRESH && headerHeight < Math.abs(newHeight)) {
			state = RELEASE_TO_REFRESH;
			layout.releaseToRefresh();
		} else if (state == RELEASE_TO_REFRESH && headerHeight >= Math.abs(newHeight)) {
			state = PULL_TO_REFRESH;
			layout.pullToRefresh();
		}
	}

	private void setRefreshingInternal() {
		state = REFRESHING;
		if (currentMode == MODE_PULL_UP_TO_REFRESH) {
			footerLayout.refreshing();
			// Scrolls by exactly headerHeight, which holds the footer fully in view; the header
			// case scrolls by the negative amount.
			smoothScrollTo(headerHeight);
		} else {
			headerLayout.refreshing();
			smoothScrollTo(-headerHeight);
		}
	}

	private void resetHeader() {
		// Cancels a pending hint timeout and resets both layouts, whichever one was in use.
		handler.removeCallbacks(hintEnd);
		state = PULL_TO_REFRESH;
		isBeingDragged = false;
		headerLayout.reset();
		footerLayout.reset();
		smoothScrollTo(0);
	}

	/**
	 * Adds the header and footer the mode asks for and hides them behind a negative padding.
	 */
	private void updateUIForMode() {
		// Removing first means that calling this again never adds the header or footer twice.
		removeView(headerLayout);
		removeView(footerLayout);
		int top = 0;
		int bottom = 0;
		if ((mode & MODE_PULL_DOWN_TO_REFRESH) != 0) {
			// Index 0 puts the header above the wrapped view; the footer is appended after it.
			addView(headerLayout, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			// A negative top padding of the header's height hides it above the visible area, so a
			// scroll of -headerHeight shows it in full; the footer is hidden the same way at the
			// bottom.
			top = -headerHeight;
		}
		if ((mode & MODE_PULL_UP_TO_REFRESH) != 0) {
			addView(footerLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			bottom = -headerHeight;
		}
		setPadding(0, top, 0, bottom);
		// In MODE_BOTH currentMode keeps its last value until a drag picks a direction.
		if (mode != MODE_BOTH) {
			currentMode = mode;
		}
	}

	private void setHeaderScroll(int y) {
		scrollTo(0, y);
	}

	/**
	 * Stops any running animation first so two runnables never fight over the scroll; if the
	 * layout is already at y, nothing is posted.
	 */
	private void smoothScrollTo(int y) {
		if (currentSmoothScrollRunnable != null) {
			currentSmoothScrollRunnable.stop();
			currentSmoothScrollRunnable = null;
		}
		if (getScrollY() != y) {
			currentSmoothScrollRunnable = new SmoothScrollRunnable(getScrollY(), y);
			handler.post(currentSmoothScrollRunnable);
		}
	}

	private static void measureView(View child) {
		// Width is measured as exactly 0 and height as unspecified, so the result is the layout's
		// natural height.
		int widthSpec = ViewGroup.getChildMeasureSpec(0, 0, ViewGroup.LayoutParams.MATCH_PARENT);
		int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(widthSpec, heightSpec);
	}

	/**
	 * Scrolls from one position to another in ANIMATION_DURATION_MS, decelerating.
	 */
	final class SmoothScrollRunnable implements Runnable {
		/**
		 * A 16 ms frame is about 60 frames per second, so one animation takes about 12 frames.
		 */
		static final int ANIMATION_DURATION_MS = 190;
		static final int ANIMATION_FRAME_MS = 16;

		private final Interpolator interpolator = new DecelerateInterpolator();
		private final int scrollFromY;
		private final int scrollToY;
		private boolean continueRunning = true;
		/**
		 * The first run only records the start time and reposts, so movement begins one frame
		 * later.
		 */
		private long startTime = -1;
		private int currentY;

		SmoothScrollRunnable(int fromY, int toY) {
			scrollFromY = fromY;
			scrollToY = toY;
			currentY = fromY;
		}

		@Override
		public void run() {
			if (startTime == -1) {
				startTime = SystemClock.uptimeMillis();
			} else {
				long elapsed = Math.min(SystemClock.uptimeMillis() - startTime, ANIMATION_DURATION_MS);
				float fraction = interpolator.getInterpolation((float) elapsed / ANIMATION_DURATION_MS);
				// Going from -120 to 0, at 95 ms of 190 the decelerating fraction is 1 − 0.5² =
				// 0.75, so currentY = -120 − round(-120 × 0.75) = -30.
				currentY = scrollFromY - Math.round((scrollFromY - scrollToY) * fraction);
				setHeaderScroll(currentY);
			}
			// Once 190 ms have passed the fraction is 1 and currentY equals scrollToY exactly,
			// which ends the loop; stop also removes a queued post.
			if (continueRunning && currentY != scrollToY) {
				handler.postDelayed(this, ANIMATION_FRAME_MS);
			}
		}

		void stop() {
			continueRunning = false;
			handler.removeCallbacks(this);
		}
	}

	/**
	 * The header (or footer): an arrow that turns when releasing would refresh, a progress
	 * spinner while refreshing, and a line of text.
	 */
	private static class LoadingLayout extends FrameLayout {
		static final int ROTATION_ANIMATION_DURATION = 150;

		private final ImageView headerImage;
		private final ProgressBar headerProgress;
		private final TextView headerText;
		private final Animation rotateAnimation;
		private final Animation resetRotateAnimation;

		private String pullLabel;
		private String releaseLabel;
		private String refreshingLabel;

		LoadingLayout(Context context, int mode, String pullLabel, String releaseLabel, String refreshingLabel) {
			super(context);
			LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this);
			headerImage = (ImageView) findViewById(R.id.pull_to_refresh_image);
			headerProgress = (ProgressBar) findViewById(R.id.pull_to_refresh_progress);
			headerText = (TextView) findViewById(R.id.pull_to_refresh_text);
			// The mode only picks the arrow image; the labels are passed in separately.
			headerImage.setImageResource(mode == MODE_PULL_UP_TO_REFRESH ? R.drawable.pulltorefresh_up_arrow
					: R.drawable.pulltorefresh_down_arrow);

			final Interpolator interpolator = new LinearInterpolator();
			// The arrow turns 180 degrees about its centre, and fillAfter keeps it turned until
			// clearAnimation.
			rotateAnimation = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setInterpolator(interpolator);
			rotateAnimation.setDuration(ROTATION_ANIMATION_DURATION);
			rotateAnimation.setFillAfter(true);
			resetRotateAnimation = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			resetRotateAnimation.setInterpolator(interpolator);
			resetRotateAnimation.setDuration(ROTATION_ANIMATION_DURATION);
			resetRotateAnimation.setFillAfter(true);

			this.pullLabel = pullLabel;
			this.releaseLabel = releaseLabel;
			this.refreshingLabel = refreshingLabel;
			reset();
		}

		void reset() {
			headerText.setText(pullLabel);
			// Clearing the animation drops the fill-after rotation, so the arrow points its
			// resting way again.
			headerImage.clearAnimation();
			headerImage.setVisibility(View.VISIBLE);
			headerProgress.setVisibility(View.GONE);
		}

		void releaseToRefresh() {
			headerText.setText(releaseLabel);
			headerImage.clearAnimation();
			headerImage.startAnimation(rotateAnimation);
		}

		void pullToRefresh() {
			headerText.setText(pullLabel);
			headerImage.clearAnimation();
			headerImage.startAnimation(resetRotateAnimation);
		}

		void refreshing() {
			headerText.setText(refreshingLabel);
			headerImage.clearAnimation();
			// INVISIBLE keeps the arrow's space so the text does not shift while the spinner
			// shows.
			headerImage.setVisibility(View.INVISIBLE);
			headerProgress.setVisibility(View.VISIBLE);
		}

		void hint(String msg) {
			headerText.setText(msg);
			headerImage.clearAnimation();
			headerImage.setVisibility(View.INVISIBLE);
			// Both the arrow and the spinner are hidden, so only the message shows.
			headerProgress.setVisibility(View.GONE);
		}

		// the pull text is the one shown at rest, so a new one replaces it at once
		void setPullLabel(String pullLabel) {
			// Compared against the label it replaces, so a hint or another state's text on screen
			// is left alone.
			if (headerText.getText().toString().equals(this.pullLabel)) {
				headerText.setText(pullLabel);
			}
			this.pullLabel = pullLabel;
		}

		void setReleaseLabel(String releaseLabel) {
			// The release and refreshing labels appear only on later state changes, so they are
			// just stored.
			this.releaseLabel = releaseLabel;
		}

		void setRefreshingLabel(String refreshingLabel) {
			this.refreshingLabel = refreshingLabel;
		}

		void setTextColor(int color) {
			headerText.setTextColor(color);
		}
	}
}
