/*
 * Holds screen metrics in static fields, converts dp and sp to pixels, and builds scaled, cropped,
 * reflected or captured bitmaps. initDisplayConfig() must run before the fields reflect the
 * device; until then they keep their defaults. The bitmap helpers return the source unchanged
 * where no work is needed, so callers must not recycle a result without checking it against the
 * source.
 */
package com.obvanex.appcloud.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.view.View;

public class GraphicsUtil {
	/**
	 * 屏幕的一些属性，DeviceUtil.initDeviceInfo时由initDisplayConfig设置
	 */
	public static int SCREEN_WIDTH = 320, SCREEN_HEIGHT = 480, DISPLAY_HEIGHT = 480, BAR_HEIGHT = 36;
	/**
	 * Pixel density from DisplayMetrics; 1.5 means 1 dp is 1.5 px.
	 */
	public static float SCALE = 1;
	// 弹出窗口按百分比计算高度时的标准屏幕高度（dp）
	public static int SCREEN_HEIGHT_STD = 480;
	// 字体缩放（sp转px）
	private static float sFontScale = 1;

	/**
	 * Status-bar height is read before DISPLAY_HEIGHT, which is the screen height minus that bar.
	 */
	public static void initDisplayConfig(Context ctx) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		SCREEN_WIDTH = dm.widthPixels;
		SCREEN_HEIGHT = dm.heightPixels;
		SCALE = dm.density;
		sFontScale = dm.scaledDensity;
		BAR_HEIGHT = getStatusBarHeight(ctx);
		DISPLAY_HEIGHT = SCREEN_HEIGHT - BAR_HEIGHT;
	}

	/**
	 * 获取手机状态栏高度，取不到时为0
	 */
	public static int getStatusBarHeight(Context ctx) {
		int resId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// Looks up the platform's status_bar_height dimension; if it is not found, the height
		// becomes 0 and DISPLAY_HEIGHT equals SCREEN_HEIGHT.
		return resId > 0 ? ctx.getResources().getDimensionPixelSize(resId) : 0;
	}

	// dp转px
	public static int getDimension(int dp) {
		// With SCALE 1.5, 10 dp gives 15 px, rounded to the nearest pixel.
		return Math.round(dp * SCALE);
	}

	/**
	 * Same as getDimension; heights use the same density as widths.
	 */
	public static int getHeightDimension(int v) {
		return getDimension(v);
	}

	// 字号为size(sp)时text的宽度
	public static int getFontWidth(String text, int size) {
		Paint paint = new Paint();
		// size is in sp, so it is scaled by the user's font scale as well as the density.
		paint.setTextSize(size * sFontScale);
		return (int) Math.ceil(paint.measureText(text));
	}

	public static int getFontHeight(int size) {
		Paint paint = new Paint();
		paint.setTextSize(size * sFontScale);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// ascent is negative, so descent - ascent is the full line height, rounded up.
		return (int) Math.ceil(fm.descent - fm.ascent);
	}

	/**
	 * 缩放至覆盖w*h后居中裁剪。w或h不大于0、或大小已相同时返回原图
	 */
	public static Bitmap clipImage(Bitmap src, int w, int h) {
		return clip(src, w, h, false);
	}

	// 同clipImage，但保留顶部
	public static Bitmap clipBitmapFromTop(Bitmap src, int w, int h) {
		return clip(src, w, h, true);
	}

	private static Bitmap clip(Bitmap src, int w, int h, boolean fromTop) {
		if (src == null || w <= 0 || h <= 0
				|| (src.getWidth() == w && src.getHeight() == h)) {
			return src;
		}
		// The larger ratio makes the image cover w by h. A 200x100 source clipped to 100x100 gets
		// scale 1 and is shifted left by 50 px, so the middle is kept.
		float scale = Math.max((float) w / src.getWidth(), (float) h / src.getHeight());
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate((w - src.getWidth() * scale) / 2,
				fromTop ? 0 : (h - src.getHeight() * scale) / 2);
		Bitmap dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		new Canvas(dst).drawBitmap(src, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
		// Keeps an opaque source marked opaque, which ImageCache uses to choose JPEG over PNG.
		dst.setHasAlpha(src.hasAlpha());
		return dst;
	}

	/**
	 * 按比例缩放：只给一边时另一边按原比例，两边都给时缩放至w*h，都不给时返回原图
	 */
	public static Bitmap getAppropriateBmp(Bitmap src, int w, int h) {
		if (src == null || (w <= 0 && h <= 0)) {
			return src;
		}
		if (w <= 0) {
			// Only h given: a 200x100 source with h 50 gets w = round(200*50/100) = 100; Math.max
			// keeps a side at least 1 px.
			w = Math.max(1, Math.round((float) src.getWidth() * h / src.getHeight()));
		} else if (h <= 0) {
			h = Math.max(1, Math.round((float) src.getHeight() * w / src.getWidth()));
		}
		if (src.getWidth() == w && src.getHeight() == h) {
			return src;
		}
		// Scaled with filtering, so the result is smoothed rather than nearest-neighbour.
		return Bitmap.createScaledBitmap(src, w, h, true);
	}

	/**
	 * 倒影图：原图下接翻转的下半部分，渐变至透明，总高为原图的1.5倍
	 */
	public static Bitmap reflectedImage(Bitmap src) {
		if (src == null) {
			return null;
		}
		int w = src.getWidth();
		int h = src.getHeight();
		Matrix matrix = new Matrix();
		matrix.preScale(1, -1);
		// The lower half (rows h/2 down) is flipped vertically; for h 100 that is 50 rows, and dst
		// is 150 rows high.
		Bitmap reflection = Bitmap.createBitmap(src, 0, h / 2, w, h / 2, matrix, false);
		Bitmap dst = Bitmap.createBitmap(w, h + h / 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dst);
		canvas.drawBitmap(src, 0, 0, null);
		canvas.drawBitmap(reflection, 0, h, null);
		Paint paint = new Paint();
		paint.setShader(new LinearGradient(0, h, 0, dst.getHeight(), 0x70ffffff, 0x00ffffff,
				Shader.TileMode.CLAMP));
		// DST_IN keeps the reflection's pixels only as far as the gradient's alpha, so it fades
		// out toward the bottom.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, h, w, dst.getHeight(), paint);
		return dst;
	}

	// view当前内容的截图
	public static Bitmap viewToBitmap(View v) {
		// A view that has not been laid out yet has size 0 and gives null.
		if (v.getWidth() == 0 || v.getHeight() == 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bitmap));
		return bitmap;
	}
}
