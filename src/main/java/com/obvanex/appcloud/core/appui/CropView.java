/*
 * Draws a crop guide over its whole area. Four translucent black bands surround a clear window
 * that spans 10% to 90% of the width and is as tall as 80% of the width, centered vertically.
 * White lines outline the window. The window math assumes the height is at least 0.8 of the width;
 * a shorter view gives a top edge below zero.
 */
package com.obvanex.appcloud.core.appui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 图片裁剪工具类
 * 
 */
public class CropView extends View {

	public CropView(Context context) {
		super(context);
	}

	public CropView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CropView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public static final int SX = 5;
	public static final int EX = 5;
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int width = this.getWidth();
		int height = this.getHeight();

		// Logs the size to standard output on every draw.
		System.out.println("canvase width: =====" + width);
		System.out.println("canvase height: =====" + height);

		Paint paint = new Paint();
		paint.setColor(0xAA000000); // 此处设置灰色区域的颜色，居然用的是ARGB

		// 画出裁剪位置

		canvas.drawRect(0, 0, width, (height - (int) (0.8 * width)) / 2, paint);

		// Left band, between the top and bottom bands. For width 500 and height 800 the window is
		// 400 tall, from y 200 to 600, and from x 50 to 450; this band fills x 0 to 50 across that
		// span.
		canvas.drawRect(0, (height - (int) (0.8 * width)) / 2, (int) (0.1
				* width), ((int) (0.8 * width) + height) / 2, paint);

		canvas.drawRect((int) (0.9 * width), (height - (int) (0.8 * width)) / 2,
				width, ((int) (0.8 * width) + height) / 2, paint);

		// Bottom band, from the window's lower edge down to the view's bottom.
		canvas.drawRect(0, ((int) (0.8 * width) + height) / 2, width, height, paint);

		Paint paintLine = new Paint();
		paintLine.setColor(Color.WHITE);
		// The four white lines trace the top, left, bottom and right edges of the window, in that
		// order.
		canvas.drawLine((int) (0.1 * width), (height - (int) (0.8 * width)) / 2, width
				- (int) (0.1 * width), (height - (int) (0.8 * width)) / 2, paintLine);
		canvas.drawLine((int) (0.1 * width), (height - (int) (0.8 * width)) / 2,
				(int) (0.1 * width), ((int) (0.8 * width) + height) / 2, paintLine);
		canvas.drawLine((int) (0.1 * width), ((int) (0.8 * width) + height) / 2, width
				- (int) (0.1 * width), ((int) (0.8 * width) + height) / 2, paintLine);
		canvas.drawLine(width - (int) (0.1 * width),
				(height - (int) (0.8 * width)) / 2,
				width - (int) (0.1 * width),
				((int) (0.8 * width) + height) / 2, paintLine);

	}
}
