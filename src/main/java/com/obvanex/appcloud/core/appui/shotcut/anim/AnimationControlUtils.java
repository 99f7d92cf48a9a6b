/*
 * Starts a separate popup animation on each InOutImageButton child of a container, all with the
 * same direction and a 600 ms duration; other children are left alone.
 */
package com.obvanex.appcloud.core.appui.shotcut.anim;

import android.view.View;
import android.view.ViewGroup;

import com.obvanex.appcloud.core.appui.shotcut.view.InOutImageButton;

/**
 * 子按钮的展开/收起动画.
 */
public class AnimationControlUtils {
	/** 子按钮飞出/飞回的时长 */
	private static final long DURATION = 600;

	/**
	 * 给容器中每个子按钮启动动画: IN 从中心飞到自己的位置, OUT 从自己的位置飞回中心.
	 */
	public static void startAnimations(ViewGroup layout, AbstractInOutAnimationSet.Direction direction) {
		int count = layout.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = layout.getChildAt(i);
			if (child instanceof InOutImageButton) {
				child.startAnimation(new PopupButtonAnimationSet(direction, DURATION, child));
			}
		}
	}
}
