/*
 * Always built as IN: grows the button from nothing to full size about its centre, with no fade,
 * and InOutImageButton keeps it visible when it ends.
 */
package com.obvanex.appcloud.core.appui.shotcut.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * +号按钮由小到大重新出现(进入).
 */
public class ResetAnimationSet extends AbstractInOutAnimationSet {

	public ResetAnimationSet(long duration) {
		super(Direction.IN, duration, null);
	}

	@Override
	protected void addInAnimation(View[] views) {
		addAnimation(new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f));
	}

	@Override
	protected void addOutAnimation(View[] views) {
		addAnimation(new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f));
	}
}
