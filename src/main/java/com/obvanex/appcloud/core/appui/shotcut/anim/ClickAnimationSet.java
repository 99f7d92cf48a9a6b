/*
 * Animation for the tapped button, always built as OUT: it grows about its centre to twice its
 * size while fading out, and InOutImageButton hides the button when it ends.
 */
package com.obvanex.appcloud.core.appui.shotcut.anim;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * 被点击的按钮放大淡出(退出): 由1倍放大到2倍.
 */
public class ClickAnimationSet extends AbstractInOutAnimationSet {

	public ClickAnimationSet(long duration) {
		super(Direction.OUT, duration, null);
	}

	@Override
	protected void addInAnimation(View[] views) {
		addAnimation(new ScaleAnimation(2.0f, 1.0f, 2.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f));
		addAnimation(new AlphaAnimation(0.0f, 1.0f));
	}

	@Override
	protected void addOutAnimation(View[] views) {
		// A pivot of 0.5 relative to the view itself keeps the centre fixed while scaling.
		addAnimation(new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f));
		addAnimation(new AlphaAnimation(1.0f, 0.0f));
	}
}
