/*
 * Draws a circular progress indicator: a full base ring, an arc over it that starts at the bottom
 * and sweeps clockwise in proportion to progress/max, and a bold percentage centred inside. Range
 * setters clamp or reject bad values, and only setProgress asks for a redraw. Colour setters take
 * resource ids, which are resolved through Resources.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class LoadingSpinnerView extends View {
	private int max = 100;// 最大值
	private int progress = 0;// 当前值
	private int ringColor;// 环形颜色
	private int ringWidth;// 环形宽度
	private int progressColor;// 扇形颜色
	private int textColor;// 文字颜色
	private int textSize;// 文字大小
	private final Context context;
	private Resources res;
	/**
	 * One Paint is shared by the ring, the arc and the text, so onDraw resets the style, colour
	 * and stroke width before each part.
	 */
	private final Paint paint;
	private String textProgress;// 显示文字

	public LoadingSpinnerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		paint = new Paint();
		res = context.getResources();
		paint.setAntiAlias(true);
		// The default 3 dp ring width becomes pixels for this screen density at construction.
		ringWidth = dip2px(context, 3);
		ringColor = Color.BLACK;
		progressColor = Color.WHITE;
		textColor = Color.BLACK;
		// Raw pixels, passed to Paint.setTextSize without density scaling.
		textSize = 15;
	}

	public LoadingSpinnerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LoadingSpinnerView(Context context) {
		this(context, null);
	}

	/**
	* 设置最大值
	*/
	public synchronized void setMax(int max) {
		// A negative max becomes 0, and progress is pulled down to stay within range; nothing is
		// invalidated, so the change shows on the next draw.
		if(max < 0) {
			max = 0;
		}
		if(progress > max){
		  progress = max;
		}
		this.max = max;
	}

	/**
	* 获取最大值
	*/
	public synchronized int getMax() {
		return max;
	}

	/**
	* 设置当前值，刷新界面
	*/
	public synchronized void setProgress(int progress) {
		// Out-of-range values are ignored and the old progress is kept.
		if (progress < 0 || progress > max) {
			return;
		}
		this.progress = progress;
		invalidate();
	}

	/**
	* 获取当前值
	*/
	public synchronized int getProgress() {
		return progress;
	}

	/**
	* 设置环形颜色
	*/
	public void setRingColor(int ringColor){
	// The argument is a colour resource id, not a colour value.
	this.ringColor = res.getColor(ringColor);
	}
	
	/**
	* 设置扇形颜色
	*/
	public void setProgressColor(int progressColor){
	this.progressColor = res.getColor(progressColor);
	}
	
	/**
	* 设置文字颜色
	*/
	public void setTextColor(int textColor){
	this.textColor = res.getColor(textColor);
	}
	
	/**
	* 设置文字大小
	*/
	public void setTextSize(int textSize){
	this.textSize = textSize;
	}
	
	/**
	* 设置环形宽度
	*/
	public void setRingWidthDip(int ringWidth) {
		this.ringWidth = dip2px(context, ringWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int center = getWidth() / 2;
		// The radius is inset by half the stroke so the ring stays inside the view: width 100 and
		// ringWidth 6 give center 50 and radius 47, so the stroke covers 44 to 50 from the centre.
		int radius = center - ringWidth / 2;// 半径设置
		/** 画底层的环 */
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(ringColor);
		paint.setStrokeWidth(ringWidth);
		canvas.drawCircle(center, center, radius, paint);
		/** 画上面的扇形进度 */
		RectF oval = new RectF(center - radius, center - radius, center + radius, center + radius);
		paint.setColor(progressColor);
		// Angles run clockwise from 3 o'clock, so 90 starts at the bottom. The integer sweep for
		// progress 25 of 100 is 90 degrees, and max 0 draws no arc instead of dividing by zero.
		canvas.drawArc(oval, 90, max == 0 ? 0 : 360 * progress / max, false, paint);
		/** 画中间文字 */
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(textColor);
		paint.setStrokeWidth(0);
		paint.setTextSize(textSize);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		// Works out to progress*100/max, truncated: 1 of 3 shows "33%". With max 0, progress must
		// also be 0, the NaN result casts to 0, and "0%" is shown.
		textProgress = (int) (progress / (10.0 * max) * 1000) + "%";
		float textWidth = paint.measureText(textProgress);
		// The text is centred horizontally by its measured width, and the baseline drops by half
		// the text size so the digits sit roughly at the vertical centre.
		canvas.drawText(textProgress, center - textWidth / 2, (textSize/2+center), paint);
		super.onDraw(canvas);
	}


	/**
	 * Adding 0.5 rounds to the nearest pixel: 3 dp at density 2.75 gives 8.25 + 0.5, which
	 * truncates to 8.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

}
