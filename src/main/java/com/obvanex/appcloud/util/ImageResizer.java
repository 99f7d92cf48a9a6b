/*
 * Decodes an image file at a reduced power-of-two sample size chosen from its bounds.
 */
package com.obvanex.appcloud.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageResizer {

	/**
	 * 按2的幂缩小解码，使两边都不小于要求的大小；不大于0的一边不作限制。文件缺失或无法解码时返回null
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqW, int reqH) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// First pass reads only the width and height, without allocating pixels.
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sampleSize = 1;
		if (reqW > 0 || reqH > 0) {
			// A 1000 px wide image with reqW 200 and reqH 0 goes from sample 1 to 2 (500 px) and 4
			// (250 px), then stops because 125 px would be below 200; it is decoded about 250 px
			// wide.
			while ((reqW <= 0 || options.outWidth / (sampleSize * 2) >= reqW)
					&& (reqH <= 0 || options.outHeight / (sampleSize * 2) >= reqH)) {
				sampleSize *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
