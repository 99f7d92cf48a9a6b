package com.obvanex.appcloud.app_appdiy638;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class WacoApplication extends Application {
	private static Context sAppContext;

	@Override
	public void onCreate() {
		super.onCreate();
		sAppContext = getApplicationContext();
		// 图库（Gallery_API、PictureGalleryAdapter）使用的图片加载库
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public static Context getAppContext() {
		return sAppContext;
	}
}
