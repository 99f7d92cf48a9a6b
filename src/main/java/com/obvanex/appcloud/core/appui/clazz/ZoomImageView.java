/*
 * Adds pinch, double-tap and pan zoom on top of a normal ImageView. While unzoomed, the view shows
 * the picture with its base scale type. The first zoom builds mMatrix to match that layout, then
 * switches to the MATRIX scale type and scales and moves mMatrix; resetting restores the base
 * type. mScale tracks the zoom relative to the unzoomed picture and decides whether panBy moves
 * anything.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 可缩放的图片视图. 触摸由所在的 PictureGallery 处理, 它调用 zoomBy / toggleZoom / panBy.
 * 换图或重设填充类型时恢复原始大小.
 */
public class ZoomImageView extends ImageView {
	private static final float MAX_SCALE = 3.0f;
	private static final float DOUBLE_TAP_SCALE = 2.0f;

	/** 未缩放时的填充类型 */
	private ScaleType mBaseScaleType;
	private final Matrix mMatrix = new Matrix();
	/** 相对于未缩放时的倍数, 1 为未缩放 */
	private float mScale = 1.0f;

	public ZoomImageView(Context context) {
		super(context);
		initBaseScaleType();
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBaseScaleType();
	}

	public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initBaseScaleType();
	}

	private void initBaseScaleType() {
		// The super constructor may already have called setScaleType with the XML value.
		if (mBaseScaleType == null) {
			mBaseScaleType = getScaleType();
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// Each new picture starts unzoomed, whichever setter loads it.
		super.setImageBitmap(bm);
		resetZoom();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetZoom();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		resetZoom();
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		// A scale type set from outside becomes the new base and drops any zoom; internal switches
		// call super.setScaleType, so they leave the base alone.
		mBaseScaleType = scaleType;
		mScale = 1.0f;
		super.setScaleType(scaleType);
	}

	public boolean isZoomed() {
		return mScale > 1.0f;
	}

	/**
	 * 以 (focusX, focusY) 为中心缩放, 倍数限制在 1 到 MAX_SCALE 之间.
	 */
	public void zoomBy(float factor, float focusX, float focusY) {
		Drawable drawable = getDrawable();
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		if (!isZoomed()) {
			// The base matrix is built only when starting unzoomed, so later steps compound on the
			// matrix already zoomed.
			setBaseMatrix(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		}
		// Example: at 2.5 with factor 1.5 the new scale clamps to 3, so the matrix is scaled by
		// only 3 / 2.5 = 1.2.
		float newScale = Math.max(1.0f, Math.min(MAX_SCALE, mScale * factor));
		// Pinching down to 1 returns to the base scale type.
		if (newScale <= 1.0f) {
			resetZoom();
			return;
		}
		float realFactor = newScale / mScale;
		mScale = newScale;
		mMatrix.postScale(realFactor, realFactor, focusX, focusY);
		keepInView();
		super.setScaleType(ScaleType.MATRIX);
		setImageMatrix(mMatrix);
	}

	/** 双击: 放大到两倍, 已放大时还原 */
	public void toggleZoom(float x, float y) {
		if (isZoomed()) {
			resetZoom();
		} else {
			zoomBy(DOUBLE_TAP_SCALE, x, y);
		}
	}

	/**
	 * 移动放大后的图片.
	 * @return false 表示未放大, 或已到拖动方向上的左右边缘(应由画廊翻页)
	 */
	public boolean panBy(float dx, float dy) {
		if (!isZoomed()) {
			return false;
		}
		RectF rect = getImageRect();
		float moveX = 0;
		if (dx > 0) {
			// Example: with the image's left edge at -50 and dx 80, only 50 is moved, so the left
			// edge stops at the view's left edge.
			moveX = Math.min(dx, Math.max(0, -rect.left));
		} else if (dx < 0) {
			moveX = Math.max(dx, Math.min(0, getWidth() - rect.right));
		}
		float moveY = 0;
		if (dy > 0) {
			moveY = Math.min(dy, Math.max(0, -rect.top));
		} else if (dy < 0) {
			moveY = Math.max(dy, Math.min(0, getHeight() - rect.bottom));
		}
		if (moveX != 0 || moveY != 0) {
			mMatrix.postTranslate(moveX, moveY);
			setImageMatrix(mMatrix);
		}
		// Horizontal movement decides the result. A sideways drag that cannot move the picture
		// returns false, and PictureGallery then pages instead; a purely vertical drag returns
		// true.
		return dx == 0 || moveX != 0;
	}

	private void resetZoom() {
		if (isZoomed()) {
			// mMatrix is not cleared; it is rebuilt from the base type at the next zoom.
			mScale = 1.0f;
			super.setScaleType(mBaseScaleType);
		}
	}

	/** 按当前填充类型算出图片未缩放时的矩阵 */
	private void setBaseMatrix(float dw, float dh) {
		float vw = getWidth(), vh = getHeight();
		RectF src = new RectF(0, 0, dw, dh);
		RectF dst = new RectF(0, 0, vw, vh);
		float scale;
		switch (getScaleType()) {
		case FIT_XY:
			mMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
			break;
		case FIT_CENTER:
			mMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
			break;
		case FIT_START:
			mMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.START);
			break;
		case FIT_END:
			mMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.END);
			break;
		case CENTER:
			mMatrix.setTranslate(Math.round((vw - dw) / 2), Math.round((vh - dh) / 2));
			break;
		case CENTER_CROP:
		case CENTER_INSIDE:
			// Example for CENTER_CROP: a 200×100 picture in a 300×300 view scales by max(1.5, 3) =
			// 3 and shifts left by (300 - 600) / 2 = -150. CENTER_INSIDE never enlarges, since its
			// scale is capped at 1.
			scale = getScaleType() == ScaleType.CENTER_CROP ? Math.max(vw / dw, vh / dh)
					: Math.min(1.0f, Math.min(vw / dw, vh / dh));
			mMatrix.setScale(scale, scale);
			mMatrix.postTranslate(Math.round((vw - dw * scale) / 2), Math.round((vh - dh * scale) / 2));
			break;
		default:
			// Any other type, such as MATRIX, starts from the image matrix in use.
			mMatrix.set(getImageMatrix());
			break;
		}
	}

	/** 图片在视图中的区域 */
	private RectF getImageRect() {
		Drawable drawable = getDrawable();
		RectF rect = new RectF(0, 0, drawable == null ? 0 : drawable.getIntrinsicWidth(),
				drawable == null ? 0 : drawable.getIntrinsicHeight());
		mMatrix.mapRect(rect);
		return rect;
	}

	/** 图片比视图大时不露出空白, 比视图小时居中 */
	private void keepInView() {
		RectF rect = getImageRect();
		float dx = 0, dy = 0;
		// Example: a 200-wide picture with its left edge at 10 in a 300-wide view moves by 50 - 10
		// = 40, which centres it.
		if (rect.width() <= getWidth()) {
			dx = (getWidth() - rect.width()) / 2 - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < getWidth()) {
			dx = getWidth() - rect.right;
		}
		if (rect.height() <= getHeight()) {
			dy = (getHeight() - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < getHeight()) {
			dy = getHeight() - rect.bottom;
		}
		mMatrix.postTranslate(dx, dy);
	}
}
