/*
 * Looks up a drawable resource of the app by its name.
 */
package com.obvanex.appcloud.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ApplicationUtils {

	/**
	 * 按名字取应用的drawable，名字为null或不存在时返回null
	 */
	public static Drawable getDrawableByName(Context c, String name) {
		if (name == null) {
			return null;
		}
		// getIdentifier returns 0 for an unknown name, which becomes null here.
		int resId = c.getResources().getIdentifier(name, "drawable", c.getPackageName());
		return resId == 0 ? null : c.getResources().getDrawable(resId);
	}
}
