package com.obvanex.appcloud.core.appui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.net.AsyncImgLoad;
import com.obvanex.appcloud.net.AsyncNetTask.OnCompleteCallback;
import com.obvanex.appcloud.util.ApplicationUtils;
import com.obvanex.appcloud.util.GlobalConst;
import com.obvanex.appcloud.util.ImageCache;
import com.obvanex.appcloud.util.JSONUtil;
import com.obvanex.appcloud.util.LayoutStyle;

import org.json.JSONObject;

/**
 * 背景图和遮罩. The background goes on the activity's layout (white when unset), the mask on its
 * top cover layer (nothing when unset). A value is a bundled drawable
 * (GlobalConst.LOCAL_DRAWABLE_PREFIX + name), a colour ("#..."), or an image URL, taken from the
 * image cache or else downloaded.
 */
public class AppBackground {
	private static final int DEFAULT_BG_COLOR = 0xffffffff;
	private static final int DEFAULT_MASK_COLOR = 0x00000000;
	private AppcloudActivity mActivity;
	/** 当前的背景和遮罩，图片下载完时用于判断是否已被替换 */
	private String mBgValue = "";
	private String mMaskValue = "";

	public AppBackground(AppcloudActivity activity) {
		mActivity = activity;
	}

	/**
	 * Runs on the UI thread.
	 * @param jsonString {bgimage: 背景, mask: 遮罩, visible: false时两者都隐藏}
	 */
	public void set(String jsonString) {
		JSONObject jsonObject = JSONUtil.getJsonObjectFromString(jsonString);
		boolean visible = JSONUtil.getJSONBoolean(jsonObject, "visible", true);
		mBgValue = visible ? JSONUtil.getJSONString(jsonObject, LayoutStyle.BGIMAGE_KEY, "") : "";
		mMaskValue = visible ? JSONUtil.getJSONString(jsonObject, LayoutStyle.MASK_KEY, "") : "";
		if (mActivity.mLayout == null) {
			return;
		}
		setViewBackground(mActivity.mLayout, mBgValue, DEFAULT_BG_COLOR, true);
		// Only the background of the cover layer changes; its children (the splash) stay.
		setViewBackground(mActivity.mLayout.mCoverLayout, mMaskValue, DEFAULT_MASK_COLOR, false);
	}

	private void setViewBackground(final View view, final String value, int defaultColor, final boolean isBg) {
		view.setBackgroundColor(defaultColor);
		if (value == null || value.length() == 0) {
			return;
		}
		if (value.startsWith(GlobalConst.LOCAL_DRAWABLE_PREFIX)) {
			Drawable drawable = ApplicationUtils.getDrawableByName(mActivity,
					value.substring(GlobalConst.LOCAL_DRAWABLE_PREFIX.length()));
			if (drawable != null) {
				view.setBackgroundDrawable(drawable);
			}
		} else if (value.startsWith("#")) {
			int color = GlobalConst.parseHexStr(value);
			if (color != -2) {
				view.setBackgroundColor(color);
			}
		} else {
			Bitmap bitmap = ImageCache.getInstance(mActivity).getBitmap(value);
			if (bitmap != null) {
				view.setBackgroundDrawable(new BitmapDrawable(mActivity.getResources(), bitmap));
			} else {
				AsyncImgLoad asyncImgLoad = new AsyncImgLoad(mActivity, view, true, false, new OnCompleteCallback() {
					@Override
					public void onComplete(Object result, Object target) {
						if (result == null) {
							return;
						}
						final Bitmap srcBmp = (Bitmap) result;
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A later set() may have replaced this value while it loaded.
								if (value.equals(isBg ? mBgValue : mMaskValue)) {
									view.setBackgroundDrawable(new BitmapDrawable(mActivity.getResources(), srcBmp));
								}
							}
						});
					}
				});
				asyncImgLoad.execute(new String[]{value});
			}
		}
	}
}
