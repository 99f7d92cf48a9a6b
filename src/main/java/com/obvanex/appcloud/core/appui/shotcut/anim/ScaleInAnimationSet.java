/*
 * Scales a view about its centre with a matching fade: IN grows it from 0 to full size while alpha
 * goes from 0 to 1, and OUT reverses both. The public constructor always picks IN; the protected
 * one lets ScaleOutAnimationSet pick OUT.
 */
package com.obvanex.appcloud.core.appui.shotcut.anim;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * 背景由中心放大出现(进入); the OUT direction shrinks to the centre and fades.
 */
public class ScaleInAnimationSet extends AbstractInOutAnimationSet {

	public ScaleInAnimationSet(long duration) {
		this(Direction.IN, duration);
	}

	/**
	 * Lets subclasses choose the direction.
	 */
	protected ScaleInAnimationSet(Direction direction, long duration) {
		super(direction, duration, null);
	}

	@Override
	protected void addInAnimation(View[] views) {
		addAnimation(new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f));
		addAnimation(new AlphaAnimation(0.0f, 1.0f));
	}

	@Override
	protected void addOutAnimation(View[] views) {
		addAnimation(new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f));
		addAnimation(new AlphaAnimation(1.0f, 0.0f));
	}
}
