/*
 * An image button that takes its icon from a bundled drawable, the image cache or the network, and
 * keeps its visibility in step with the animations run on it. startAnimation remembers the
 * animation, so that the start and end callbacks can tell an in/out set apart from any other
 * animation and read its direction.
 */
package com.obvanex.appcloud.core.appui.shotcut.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageButton;

import com.obvanex.appcloud.core.appui.shotcut.anim.AbstractInOutAnimationSet;
import com.obvanex.appcloud.net.AsyncImgLoad;
import com.obvanex.appcloud.net.AsyncNetTask;
import com.obvanex.appcloud.util.ApplicationUtils;
import com.obvanex.appcloud.util.GlobalConst;
import com.obvanex.appcloud.util.ImageCache;

/**
 * 子菜单按钮
 * 这里触发动画结束、开始事件: 动画开始时显示, 退出动画结束后隐藏
 */
public class InOutImageButton extends ImageButton {

	/** 执行的动画 */
	private Animation mAnimation;

	public InOutImageButton(Context context) {
		super(context);
	}

	/**
	 * 设置按钮图标: 本地图片名(以 LOCAL_DRAWABLE_PREFIX 开头)或网络地址.
	 * 网络图片先从缓存取, 没有则异步下载, 下载完成后显示.
	 */
	public void setImage(String icon, int width, int height) {
		if (TextUtils.isEmpty(icon)) {
			return;
		}
		// The name after the prefix is looked up as a drawable; if none is found, the current
		// image stays.
		if (icon.startsWith(GlobalConst.LOCAL_DRAWABLE_PREFIX)) {
			Drawable drawable = ApplicationUtils.getDrawableByName(getContext(),
					icon.substring(GlobalConst.LOCAL_DRAWABLE_PREFIX.length()));
			if (drawable != null) {
				setImageDrawable(drawable);
			}
			return;
		}
		// A cached bitmap is shown at once, without a network round trip.
		Bitmap bitmap = ImageCache.getInstance(getContext()).getBitmap(icon);
		if (bitmap != null) {
			setImageBitmap(bitmap);
			return;
		}
		AsyncImgLoad asyncImgLoad = new AsyncImgLoad(getContext(), null, true, width, height,
				false, new AsyncNetTask.OnCompleteCallback() {
					@Override
					public void onComplete(Object result, Object target) {
						// A failed load delivers null and leaves the current image in place.
						if (result != null) {
							setImageBitmap((Bitmap) result);
						}
					}
				});
		asyncImgLoad.execute(icon);
	}

	/**
	 * 动画开始
	 */
	@Override
	protected void onAnimationStart() {
		super.onAnimationStart();
		// Only an AnimationSet makes the button visible when the animation starts.
		if (mAnimation instanceof AnimationSet) {
			setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 动画结束
	 */
	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		if (mAnimation instanceof AbstractInOutAnimationSet) {
			// An OUT animation hides the button after it ends; any other direction leaves it shown.
			if (((AbstractInOutAnimationSet) mAnimation).getDirection() == AbstractInOutAnimationSet.Direction.OUT) {
				setVisibility(View.GONE);
			} else {
				setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void startAnimation(Animation animation) {
		super.startAnimation(animation);
		// This is stored after super.startAnimation, but the framework calls onAnimationStart only
		// when the animation begins on a later draw, so the field is set by then.
		mAnimation = animation;
		// The button may still be GONE; redrawing the window lets its parent start the animation.
		getRootView().postInvalidate();
	}
}
