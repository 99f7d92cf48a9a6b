/*
 * Cuts one bundled sprite sheet into named bitmaps for an audio player. Every region is written in
 * units of a 430-pixel-high layout and scaled by the decoded sheet's real height. The cropped
 * pieces come back in a map keyed by fixed names. Each call decodes the sheet again and builds a
 * new map, so callers that reuse the pieces should keep the result.
 */
package com.obvanex.appcloud.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obvanex.appcloud.app_appdiy638.R;

import java.util.HashMap;
import java.util.Map;

public class PicUtil {

	/**
	 * After scaling, the sheet must be at least 568 layout units wide (544 + 24) and 429 tall (395
	 * + 34). Bitmap.createBitmap throws IllegalArgumentException when a region runs past the
	 * source edge or has zero width or height.
	 */
	public static Map<String, Bitmap> getSmallPic(Context context)
	{
		Bitmap pic = BitmapFactory.decodeResource(context.getResources(), R.drawable.scale);
		//切割
		Map<String,Bitmap> pics = new HashMap<String,Bitmap>();
		// Float division keeps the fraction, where int division would turn 645/430 into 1.
		// Example: a sheet decoded 860 px high gives factor 2.0, so audio_play below starts at y
		// 174 and is 52 by 64.
		float factor = pic.getHeight() / 430f;

		// Each offset and size is scaled, then truncated by the int cast, so at non-integer
		// factors neighbouring regions can move by a pixel. This first piece spans the full sheet
		// width.
		Bitmap audio_bg = Bitmap.createBitmap(pic, 0, 0, pic.getWidth(), (int) (53*factor));
		//createbitmap(bitmap,起始点x,起始点y，截取宽度，截取高度)
		Bitmap audio_play = Bitmap.createBitmap(pic, 0, (int) (87*factor), (int) (26*factor), (int) (32*factor));
		Bitmap audio_next = Bitmap.createBitmap(pic, 0, (int) (123*factor), (int) (26*factor), (int) (26*factor));
		Bitmap audio_close = Bitmap.createBitmap(pic, 0, (int) (153*factor), (int) (26*factor), (int) (24*factor));
		// Math.round keeps this 2-unit-wide strip from collapsing. At factor 0.4, (int) 0.8 would
		// be 0 and createBitmap would throw, while rounding gives 1.
		Bitmap audioplayer_bg = Bitmap.createBitmap(pic, 0, (int) (181*factor), Math.round(2*factor), (int) (36*factor));
		Bitmap default_img = Bitmap.createBitmap(pic, 0, (int) (221*factor), (int) (64*factor),(int) (64*factor));
		Bitmap audio_showplay = Bitmap.createBitmap(pic, 0, (int) (289*factor), (int) (66*factor),(int) (83*factor));
		Bitmap audio_pause = Bitmap.createBitmap(pic, 0, (int) (395*factor), (int) (28*factor),(int) (34*factor));
		// The sixteen music_scale pieces share one row at y 376 and one 24 by 17 size, and differ
		// only in their x offsets.
		Bitmap music_scale01 = Bitmap.createBitmap(pic, 0, (int) (376*factor), (int) (24*factor),(int) (17*factor));
		Bitmap music_scale02 = Bitmap.createBitmap(pic, (int) (34*factor), (int) (376*factor), (int) (24*factor),(int) (17*factor));
		Bitmap music_scale03 = Bitmap.createBitmap(pic, (int) (102*factor), (int) (376*factor), (int) (24*factor),(int) (17*factor));
		Bitmap music_scale04 = Bitmap.createBitmap(pic, (int) (136*factor), (int) (376*factor), (int) (24*factor),(int) (17*factor));
		Bitmap music_scale05 = Bitmap.createBitmap(pic, (int) (170*factor), (int) (376*factor), (int) (24*factor),(int) (17*factor));
		Bitmap music_scale06 = Bitmap.createBitmap(pic, (int) (204*factor), (int) (376*factor), (int) (24*factor),(int) (17*factor));
		Bitmap music_scale07 = Bitmap.createBitmap(pic, (int) (238*factor), (int) (376*factor), (int) (24*factor),(int) (17*factor));
		Bitmap music_scale08 = Bitmap.createBitmap(pic, (int) (272*factor), (int) (376*factor), (int) (24*factor),(int) (17*factor));
		Bitmap music_scale09 = Bitmap.createBitmap(pic, (int) (306*factor), (int) (376*factor), (int) (24*factor),(int) (17*factor));
		Bitmap music_scale10 = Bitmap.createBitmap(pic, (int) (340*factor), (int) (376*factor), (int) (24*factor),(int) (17*factor));
		Bitmap music_scale11 = Bitmap.createBitmap(pic, (int) (374*factor), (int) (376*factor), (int) (24*factor),(int) (17*factor));
		Bitmap music_scale12 = Bitmap.createBitmap(pic, (int) (408*factor), (int) (376*factor), (int) (24*factor),(int) (17*factor));
		Bitmap music_scale13 = Bitmap.createBitmap(pic, (int) (442*factor), (int) (376*factor), (int) (24*factor),(int) (17*factor));
		Bitmap music_scale14 = Bitmap.createBitmap(pic, (int) (476*factor), (int) (376*factor), (int) (24*factor),(int) (17*factor));
		Bitmap music_scale15 = Bitmap.createBitmap(pic, (int) (510*factor), (int) (376*factor), (int) (24*factor),(int) (17*factor));
		Bitmap music_scale16 = Bitmap.createBitmap(pic, (int) (544*factor), (int) (376*factor), (int) (24*factor),(int) (17*factor));

		// Callers look pieces up by these exact strings; a misspelled key yields null from the
		// map.
		pics.put("audio_bg", audio_bg);
		pics.put("audio_play", audio_play);
		pics.put("audio_next", audio_next);
		pics.put("audio_close", audio_close);
		pics.put("audioplayer_bg", audioplayer_bg);
		pics.put("default_img", default_img);
		pics.put("audio_showplay", audio_showplay);
		pics.put("audio_pause", audio_pause);
		pics.put("music_scale01", music_scale01);
		pics.put("music_scale02", music_scale02);
		pics.put("music_scale03", music_scale03);
		pics.put("music_scale04", music_scale04);
		pics.put("music_scale05", music_scale05);
		pics.put("music_scale06", music_scale06);
		pics.put("music_scale07", music_scale07);
		pics.put("music_scale08", music_scale08);
		pics.put("music_scale09", music_scale09);
		pics.put("music_scale10", music_scale10);
		pics.put("music_scale11", music_scale11);
		pics.put("music_scale12", music_scale12);
		pics.put("music_scale13", music_scale13);
		pics.put("music_scale14", music_scale14);
		pics.put("music_scale15", music_scale15);
		pics.put("music_scale16", music_scale16);
		return pics;

	}
}
