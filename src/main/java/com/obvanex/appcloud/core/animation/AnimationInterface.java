/*
 * Starts view animations chosen by integer style codes. execAnimation plays codes 1 to 5 for 500
 * ms; for STYLE_OTHER it reads the "animation_style" manifest meta-data, which needs mCtx.
 * execCoverViewAnima shows a bitmap copy of a view on the activity's cover layer and slides or
 * flips that cover for 250 ms. After the flip, it shows mMiddle again and flips it in with
 * execNodeViewAnima. Single and node style codes share the values 1 and 2, so a code's meaning
 * depends on the method it is passed to.
 */
package com.obvanex.appcloud.core.animation;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.util.GraphicsUtil;

public class AnimationInterface {
	
	/**
	 * It is static, so the last constructed instance's context serves every static call. Until a
	 * constructor runs it is null; the lookup then throws inside the try and returns -1.
	 */
	private static Context mCtx;
	public final static int STYLE_NO = 0;
	public final static int STYLE_SINGLE_VIEW1 = 1;
	public final static int STYLE_SINGLE_VIEW2 = 2;
	public final static int STYLE_SINGLE_VIEW3 = 3;
	public final static int STYLE_SINGLE_VIEW4 = 4;
	public final static int STYLE_SINGLE_VIEW5 = 5;
	public final static int STYLE_NODE_VIEW1 = 1;
	public final static int STYLE_NODE_VIEW2 = 2;
	public final static int STYLE_OTHER = -1;

	AnimationInterface(Context context) {
		mCtx = context;
	}

	public static int getMetaAnimationStyle() {
		// The -1 default equals STYLE_OTHER and is kept when the lookup throws or metaData is
		// null. If metaData exists without the key, Bundle.getInt gives 0, which is STYLE_NO.
		int style = -1;
		try {
			ApplicationInfo appInfo = mCtx.getPackageManager()
					.getApplicationInfo(mCtx.getPackageName(),
							PackageManager.GET_META_DATA);
			style = appInfo.metaData.getInt("animation_style");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return style;
	}

	public static void execAnimation(View view,int style,Animation.AnimationListener listener) {
		Animation animationTmp = null;
		// If the meta-data yields -1, 0 or any unmatched code, animationTmp stays null. Nothing
		// runs then, and the listener is never called.
		if(style == STYLE_OTHER)
			style = getMetaAnimationStyle();
		switch (style) {
		case STYLE_SINGLE_VIEW1:// 淡入淡出
			animationTmp = new AlphaAnimation((float)0.1, 1);
			break;
		case STYLE_SINGLE_VIEW2:// 旋转
			// Turns 0 to 350 degrees about the view's center.
			animationTmp = new RotateAnimation(
					0,
					350,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			break;
		case STYLE_SINGLE_VIEW3:// 缩放
			animationTmp = new ScaleAnimation((float) 0.0, (float) 1.4,
					(float) 0.0, (float) 1.4,
					Animation.RELATIVE_TO_SELF, (float) 0.5,
					Animation.RELATIVE_TO_SELF, (float) 0.5);
			break;
		case STYLE_SINGLE_VIEW4:// 3d 横向翻转
			animationTmp =
			 new Rotate3dxAnimation(0, 350, 1.0f, true, Animation.RELATIVE_TO_SELF,
			 1.0f, Animation.RELATIVE_TO_SELF, 1.0f);
			break;
		case STYLE_SINGLE_VIEW5:// 3d 纵向翻转
			animationTmp = new Rotate3dyAnimation(0, 350, 1.0f, true, Animation.RELATIVE_TO_SELF,
					 1.0f, Animation.RELATIVE_TO_SELF, 1.0f);
			break;
		}
		if (animationTmp != null) {
			animationTmp.setDuration(500);
			animationTmp.setAnimationListener(listener);
			view.startAnimation(animationTmp);
		}
	}

	public static void execCoverViewAnima(final AppcloudActivity activity, final View view,final int style) {
		Animation animationTmp = null;
		// The cover displays a bitmap snapshot of the view, sized on the UI thread to its
		// current width and height.
		Bitmap bitmapTmp = GraphicsUtil.viewToBitmap(view);
		// The snapshot is taken on the calling thread; only the cover's size and background are
		// set on the UI thread.
		final BitmapDrawable snapshot = new BitmapDrawable(bitmapTmp);
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(view.getWidth(),
						view.getHeight());
				activity.mLayout.mCoverAnima.setLayoutParams(llp);
				activity.mLayout.mCoverAnima.setBackgroundDrawable(snapshot);
			}
		});

		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// This is the view's top edge measured from below the status bar. A view at screen y 300
		// under a 75 px status bar gives heightTrans 225.
		int heightTrans = location[1] - GraphicsUtil.getStatusBarHeight(activity);
		
		switch(style){
			case STYLE_SINGLE_VIEW1://平移
				// Moves the cover from x 0 to SCREEN_WIDTH while holding it at heightTrans, so the
				// snapshot leaves to the right from the view's row.
				animationTmp = new TranslateAnimation(
						0,GraphicsUtil.SCREEN_WIDTH,heightTrans,heightTrans);
				break;
			case STYLE_SINGLE_VIEW2://3d 纵向翻转
				animationTmp = new Rotate3dyCoverAnimation(
						0,90,1.0f,true,Animation.RELATIVE_TO_SELF, 1.0f,
						Animation.RELATIVE_TO_SELF, 1.0f,-heightTrans);
				// mMiddle is hidden while the cover flips; the end listener shows it again.
				activity.mLayout.mMiddle.setVisibility(View.GONE);
				break;
		}
		
		if(animationTmp!=null){
			// start() only marks the animation to begin on the next drawn frame, so the listener
			// attached afterwards still gets onAnimationEnd.
			animationTmp.setDuration(250);
			activity.mLayout.mCoverAnima.setAnimation(animationTmp);
			animationTmp.start();
			
			animationTmp.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					// Clearing the background drops the snapshot from the cover. For the flip,
					// mMiddle then returns and turns in as the second half.
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							switch(style){
							case STYLE_SINGLE_VIEW1:
								activity.mLayout.mCoverAnima.setBackgroundDrawable(null);
								break;
							case STYLE_SINGLE_VIEW2:
								activity.mLayout.mCoverAnima.setBackgroundDrawable(null);
								activity.mLayout.mMiddle.setVisibility(View.VISIBLE);
								execNodeViewAnima(activity,activity.mLayout.mMiddle,STYLE_NODE_VIEW2);
								break;
							}
						}
					});
				}
			});
		}
		
	}
	/**
	 * STYLE_NODE_VIEW1 slides the view in from one screen width to the left. STYLE_NODE_VIEW2
	 * turns it from 270 to 350 degrees, following the cover's 0 to 90 turn.
	 */
	public static void execNodeViewAnima(AppcloudActivity activity,View view,int style){
		Animation animationTmp = null;
		switch(style){
			case STYLE_NODE_VIEW1://平移
				animationTmp = new TranslateAnimation(
						-GraphicsUtil.SCREEN_WIDTH,0,0,0);
				break;
			case STYLE_NODE_VIEW2://3d 纵向翻转
				animationTmp = new Rotate3dyAnimation(
						270, 350,1.0f,true, Animation.RELATIVE_TO_SELF,
						1.0f, Animation.RELATIVE_TO_SELF, 1.0f);
				break;
		}
		
		if(animationTmp!=null){
			animationTmp.setDuration(250);
			view.setAnimation(animationTmp);
			animationTmp.start();
		}
	}
}
