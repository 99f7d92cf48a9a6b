/*
 * Draws a page-curl turn between two bitmaps. The caller sets the page size and bitmaps, picks the
 * dragged corner with calcCornerXY on touch down, then feeds touches to doTouchEvent. mTouch, the
 * dragged corner's current position, is the only state onDraw reads to place the fold. On release
 * a Scroller moves mTouch past the far edge, and computeScroll keeps redrawing until it ends.
 */
package com.obvanex.appcloud.ebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

/**
 * 翻页视图: 拖动页面的一角把当前页折起, 露出下一页.
 * <p>
 * 折线是被拖动的角与触摸点连线的垂直平分线. 折线靠角一侧的当前页被翻起: 那里显示下一页,
 * 翻起的部分以折线为轴镜像到另一侧, 作为纸的背面.
 */
public class PageWidget extends View {
	/** 背面上覆盖的颜色, 使透出的文字变淡 */
	private static final int BACK_COVER_COLOR = 0xC8FFFFFF;
	/** 折线处阴影的宽度(像素) */
	private static final int SHADOW_WIDTH = 30;

	private int mWidth = 480;
	private int mHeight = 800;

	private Bitmap mCurPageBitmap = null;
	private Bitmap mNextPageBitmap = null;

	/** 被拖动的角 */
	private int mCornerX = 0;
	private int mCornerY = 0;
	/** 角被拖到的位置; 与角重合时页面是平的 */
	private final PointF mTouch = new PointF();

	private final Scroller mScroller;
	private final Paint mShadowPaint = new Paint();
	private final Matrix mBackMatrix = new Matrix();
	private final Path mFoldPath = new Path();
	private final Path mBackPath = new Path();

	public PageWidget(Context context) {
		this(context, null);
	}

	public PageWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mShadowPaint.setAntiAlias(true);
	}

	/** 页面大小(像素) */
	public void setScreen(int w, int h) {
		mWidth = w;
		mHeight = h;
	}

	/**
	 * 当前页和将要翻到的页. 两张相同时(只是重画当前页)页面放平.
	 */
	public void setBitmaps(Bitmap current, Bitmap next) {
		mCurPageBitmap = current;
		mNextPageBitmap = next;
		// Only flattens when no turn animation is running, so an animation in progress keeps its
		// fold.
		if (current == next && mScroller.isFinished()) {
			mTouch.set(mCornerX, mCornerY);
		}
	}

	/**
	 * 按按下的位置选择要拖动的角, 页面先放平.
	 */
	public void calcCornerXY(float x, float y) {
		// Integer halving: on a 480x800 page a press at (300, 100) picks the corner (480, 0).
		mCornerX = x <= mWidth / 2 ? 0 : mWidth;
		mCornerY = y <= mHeight / 2 ? 0 : mHeight;
		mTouch.set(mCornerX, mCornerY);
	}

	/** 拖动的是左边的角: 翻回上一页 */
	public boolean DragToRight() {
		return mCornerX == 0;
	}

	/**
	 * 按下和移动时折角跟随手指; 抬起时把这一页翻完.
	 */
	public boolean doTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			mTouch.set(event.getX(), event.getY());
			postInvalidate();
		} else if (action == MotionEvent.ACTION_UP) {
			startAnimation(1200);
		}
		return true;
	}

	/**
	 * 从当前折角位置把页面翻完: 翻到下一页(右边的角)时折角移过左边缘, 翻回上一页(左边的角)时移过右边缘.
	 * 页面未被折起时不做任何事.
	 */
	public void startAnimation(int delayMillis) {
		if (mTouch.x == mCornerX && mTouch.y == mCornerY) {
			return;
		}
		int startX = (int) mTouch.x;
		int startY = (int) mTouch.y;
		// Ending at -width puts the fold line at the midpoint x = (480 + -480) / 2 = 0, the left
		// edge, so the whole page is turned; from the left corner, 2 * width puts the fold at the
		// right edge. The y end is the corner's own row.
		int endX = mCornerX > 0 ? -mWidth : 2 * mWidth;
		// The last argument is the scroll's duration in milliseconds; doTouchEvent passes 1200.
		mScroller.startScroll(startX, startY, endX - startX, mCornerY - startY, delayMillis);
		postInvalidate();
	}

	/** 中止翻页动画, 页面停在翻完的状态 */
	public void abortAnimation() {
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
			// Jumping to the final point leaves the fold at the far edge, so the next page covers
			// the view.
			mTouch.set(mScroller.getFinalX(), mScroller.getFinalY());
			postInvalidate();
		}
	}

	@Override
	public void computeScroll() {
		// View calls this while drawing; each step moves the fold and asks for another frame until
		// the scroll ends.
		if (mScroller.computeScrollOffset()) {
			mTouch.set(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mCurPageBitmap == null) {
			return;
		}
		canvas.drawBitmap(mCurPageBitmap, 0, 0, null);
		float vx = mTouch.x - mCornerX;
		float vy = mTouch.y - mCornerY;
		float length = (float) Math.sqrt(vx * vx + vy * vy);
		// Under one pixel between corner and touch the normal cannot be taken, so the current page
		// is drawn flat.
		if (length < 1 || mNextPageBitmap == null) {
			return;
		}
		// Fold line: through the midpoint of corner and touch, normal (nx, ny) pointing to the touch.
		float nx = vx / length;
		float ny = vy / length;
		float mx = (mTouch.x + mCornerX) / 2;
		float my = (mTouch.y + mCornerY) / 2;
		buildFoldPath(mx, my, nx, ny);
		// An empty path means no part of the page lies on the corner side of the fold, so nothing
		// is turned.
		if (mFoldPath.isEmpty()) {
			return;
		}
		// The uncovered part shows the next page.
		canvas.save();
		canvas.clipPath(mFoldPath);
		canvas.drawBitmap(mNextPageBitmap, 0, 0, null);
		drawShadow(canvas, mx, my, nx, ny);
		canvas.restore();

		// The turned part, mirrored across the fold line, is the back of the page.
		float d = mx * nx + my * ny;
		mBackMatrix.setValues(new float[] {
				1 - 2 * nx * nx, -2 * nx * ny, 2 * nx * d,
				-2 * nx * ny, 1 - 2 * ny * ny, 2 * ny * d,
				0, 0, 1 });
		mFoldPath.transform(mBackMatrix, mBackPath);
		canvas.save();
		// The back is clipped to the mirrored fold region, the current page is drawn through the
		// reflection so it reads mirrored, then it is washed with the cover color inside the same
		// clip.
		canvas.clipPath(mBackPath);
		canvas.save();
		canvas.concat(mBackMatrix);
		canvas.drawBitmap(mCurPageBitmap, 0, 0, null);
		canvas.restore();
		canvas.drawColor(BACK_COVER_COLOR);
		canvas.restore();
	}

	/**
	 * 页面矩形中位于折线靠角一侧的部分.
	 */
	private void buildFoldPath(float mx, float my, float nx, float ny) {
		// Walks the four page corners clockwise, clipping the rectangle against the half-plane
		// where the signed distance from the fold is negative; the dragged corner always lies
		// there, at minus half the drag length.
		float[] xs = { 0, mWidth, mWidth, 0 };
		float[] ys = { 0, 0, mHeight, mHeight };
		mFoldPath.reset();
		boolean started = false;
		for (int i = 0; i < 4; i++) {
			int j = (i + 1) % 4;
			float di = (xs[i] - mx) * nx + (ys[i] - my) * ny;
			float dj = (xs[j] - mx) * nx + (ys[j] - my) * ny;
			if (di < 0) {
				started = addPoint(started, xs[i], ys[i]);
			}
			if ((di < 0) != (dj < 0)) {
				// Where an edge crosses the fold, r is the fraction along it where the distance is
				// zero; with di = -20 and dj = 60 the point lies a quarter of the way from i to j.
				float r = di / (di - dj);
				started = addPoint(started, xs[i] + r * (xs[j] - xs[i]), ys[i] + r * (ys[j] - ys[i]));
			}
		}
		if (started) {
			mFoldPath.close();
		}
	}

	/**
	 * Starts the path at its first point and draws lines to the rest; returns true so the caller
	 * records that the path has begun.
	 */
	private boolean addPoint(boolean started, float x, float y) {
		if (started) {
			mFoldPath.lineTo(x, y);
		} else {
			mFoldPath.moveTo(x, y);
		}
		return true;
	}

	/** 下一页上靠近折线的阴影 */
	private void drawShadow(Canvas canvas, float mx, float my, float nx, float ny) {
		// Half-length of the band; it is at least the page diagonal, so the band spans the page at
		// any angle.
		float reach = mWidth + mHeight;
		canvas.save();
		canvas.translate(mx, my);
		// Rotating by the normal's angle makes the x axis the normal, so the gradient from
		// -SHADOW_WIDTH to 0 darkens a band on the corner side ending at the fold; the caller's
		// clip keeps it on the next page only.
		canvas.rotate((float) Math.toDegrees(Math.atan2(ny, nx)));
		mShadowPaint.setShader(new LinearGradient(-SHADOW_WIDTH, 0, 0, 0, 0x00000000, 0x66000000,
				Shader.TileMode.CLAMP));
		canvas.drawRect(-SHADOW_WIDTH, -reach, 0, reach, mShadowPaint);
		canvas.restore();
	}
}
