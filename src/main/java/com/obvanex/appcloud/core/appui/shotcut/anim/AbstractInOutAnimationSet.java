/*
 * Fixes an animation's direction when it is built and has the subclass add the child animations
 * for that direction; InOutImageButton reads the direction back when the animation ends.
 */
package com.obvanex.appcloud.core.appui.shotcut.anim;

import android.view.View;
import android.view.animation.AnimationSet;

/**
 * 带方向的动画集合: IN 为进入(显示), OUT 为退出(结束后隐藏).
 * 子类在 addInAnimation/addOutAnimation 中加入具体动画, 构造时按方向调用其一.
 */
public abstract class AbstractInOutAnimationSet extends AnimationSet {

	public enum Direction {
		IN, OUT
	}

	private final Direction mDirection;

	public AbstractInOutAnimationSet(Direction direction, long duration, View[] views) {
		super(true);
		this.mDirection = direction;
		if (direction == Direction.IN) {
			// Runs inside the base constructor, before any subclass field is initialised, so the
			// add methods must not rely on such fields.
			addInAnimation(views);
		} else {
			addOutAnimation(views);
		}
		setDuration(duration);
	}

	protected abstract void addInAnimation(View[] views);

	protected abstract void addOutAnimation(View[] views);

	public Direction getDirection() {
		return mDirection;
	}
}
