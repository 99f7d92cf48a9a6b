/*
 * Animated container for a submenu: startAnimation records the animation and the parent
 * RelativeLayout and makes that parent visible, and the animation callbacks then use the recorded
 * animation to set visibility. At start the layout becomes visible for an AnimationSet; at the end
 * an AbstractInOutAnimationSet going OUT hides both layout and parent, while any other direction
 * shows both.
 */
package com.obvanex.appcloud.core.appui.shotcut.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import com.obvanex.appcloud.core.appui.shotcut.anim.AbstractInOutAnimationSet;

/**
 * 子菜单父类容器
 * 这里触发动画结束、开始事件
 * 
 */
public class InOutAbsoluteLayout extends AbsoluteLayout {

	/** 子菜单的包裹层 */
	private RelativeLayout mParent;

	/** 执行子菜单的动画 */
	private Animation mAnimation;

	/**
	 * 取得空的绝对位置布局。
	 */
	public InOutAbsoluteLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 取得空的绝对位置布局。
	 */
	public InOutAbsoluteLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 取得空的绝对位置布局。
	 */
	public InOutAbsoluteLayout(Context context) {
		super(context);
	}

	/**
	 * 动画开始
	 */
	@Override
	protected void onAnimationStart() {
		super.onAnimationStart();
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
			if (((AbstractInOutAnimationSet) mAnimation).getDirection() == AbstractInOutAnimationSet.Direction.OUT) {
				mParent.setVisibility(View.GONE);
				setVisibility(View.GONE);
			} else {
				mParent.setVisibility(VISIBLE);
				setVisibility(VISIBLE);
			}
		}
	}

	@Override
	public void startAnimation(Animation animation) {
		super.startAnimation(animation);
		// The direct parent must be a RelativeLayout, or this cast throws ClassCastException; it
		// is re-read on every start, so a moved view uses its current parent.
		mParent = (RelativeLayout) getParent();
		mParent.setVisibility(VISIBLE);
		mAnimation = animation;
		getRootView().postInvalidate();
	}
}
