/*
 * Animates one floating button between a shared center point and its own spot in an
 * AbsoluteLayout: the in animation runs from the center to the button's position, and the out
 * animation runs the reverse.
 */
package com.obvanex.appcloud.core.appui.shotcut.anim;

import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;

import com.obvanex.appcloud.core.appui.shotcut.controler.FloatViewLocationUtil;

public class PopupButtonAnimationSet extends AbstractInOutAnimationSet {
	/**
	 * Center coordinates are copied once, when this class is initialized.
	 */
	private static final int mXCenter = FloatViewLocationUtil.centerX;
	private static final int mYCenter = FloatViewLocationUtil.centerY;

	public PopupButtonAnimationSet(Direction direction, long duration, View subject) {
		super(direction, duration, new View[] { subject });
	}

	@Override
	protected void addInAnimation(View[] view) {
		AbsoluteLayout.LayoutParams p1 = (AbsoluteLayout.LayoutParams) view[0].getLayoutParams();
		// Deltas are relative to the layout position; a button at x=300 with center 200 gets
		// fromXDelta -100.
		TranslateAnimation translateAnimation = new TranslateAnimation(mXCenter - p1.x, 0, mYCenter - p1.y, 0);
		addAnimation(translateAnimation);
	}

	@Override
	protected void addOutAnimation(View[] view) {
		AbsoluteLayout.LayoutParams p1 = (AbsoluteLayout.LayoutParams) view[0].getLayoutParams();
		TranslateAnimation animation = new TranslateAnimation(0, mXCenter - p1.x, 0, mYCenter - p1.y);
		addAnimation(animation);
	}
}
