/*
 * Supplies cover-flow items as reflected images, with each position's JSON entity naming an image
 * URL. A cached reflected bitmap is shown when present; otherwise a reflected placeholder is shown
 * while an asynchronous load fetches the image. When the load completes, the reflection is built,
 * shown on the view still tagged with that entity, and cached under the URL plus a suffix.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.net.AsyncImgLoad;
import com.obvanex.appcloud.net.AsyncNetTask;
import com.obvanex.appcloud.util.GraphicsUtil;
import com.obvanex.appcloud.util.ImageCache;
import com.obvanex.appcloud.util.JSONUtil;

import org.json.JSONObject;

public class CoverFlowAdapter extends ImageAdapter {

	private static final int threadCount = 5;

	public CoverFlowAdapter(AppcloudActivity ctx) {
		super(ctx);
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		ImageView imgView;
		if (convertView == null) {
			imgView = new ImageView(mCtx);
			// Each item is 48 units wide and one and a half times as tall, 48 by 72.
			Gallery.LayoutParams lParams = new Gallery.LayoutParams(
					GraphicsUtil.getDimension(48), GraphicsUtil.getDimension(48)
							+ GraphicsUtil.getDimension(48) / 2);
			imgView.setLayoutParams(lParams);
			imgView.setScaleType(ImageView.ScaleType.FIT_XY);
		} else {
			imgView = (ImageView) convertView;
		}
		JSONObject entity = JSONUtil.getJSONObject(mContentArray, position);
		// The entity tag lets the callback find this view later; a recycled view gets a new tag,
		// so a late result for its old position no longer matches it.
		imgView.setTag(entity);
		final String targetUrl = JSONUtil.getJSONString(entity, "url", null);
		Bitmap dstBmp = ImageCache.getInstance(mCtx).getBitmap(
				targetUrl + "_reflect");
		if (dstBmp != null) {
			imgView.setImageBitmap(dstBmp);
		} else {
			imgView.setImageBitmap(GraphicsUtil.reflectedImage(BitmapFactory
					.decodeResource(mCtx.getResources(),
							R.drawable.default_load_new)));
		}
		// A load starts only on a cache miss, with a URL, and when isLoading reports none already
		// running for it.
		if (dstBmp == null && targetUrl != null && !isLoading(targetUrl)) {
			AsyncImgLoad asyncImgLoad = new AsyncImgLoad(mCtx, entity,
					dstBmp == null, mBmpW, mBmpH, true,
					new AsyncNetTask.OnCompleteCallback() {
						@Override
						public void onComplete(Object result, Object target) {
							if (result != null) {
								String url = JSONUtil.getJSONString(
										(JSONObject) target, "url", null);
								removeLoaded(url);
								Bitmap srcBmp = (Bitmap) result;
								ImageView view = (ImageView) parent
										.findViewWithTag(target);
								// If no view carries the tag any more, the bitmap is neither shown
								// nor cached.
								if (view != null) {
									Bitmap dstBmp = GraphicsUtil
											.reflectedImage(srcBmp);
									view.setImageBitmap(dstBmp);
									ImageCache.getInstance(mCtx)
											.putAndSaveBitmap(
													targetUrl + "_reflect",
													dstBmp);
								}
							}
						}
					});
			asyncImgLoad.execute(targetUrl);
			addLoadTask(targetUrl, asyncImgLoad, threadCount);
		}
		return imgView;
	}
}
