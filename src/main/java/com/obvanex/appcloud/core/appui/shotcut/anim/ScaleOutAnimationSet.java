/*
 * ScaleInAnimationSet fixed to OUT: the view shrinks to its centre while fading out.
 */
package com.obvanex.appcloud.core.appui.shotcut.anim;

/**
 * 背景缩小到中心消失(退出, 结束后隐藏背景和整个详细层).
 */
public class ScaleOutAnimationSet extends ScaleInAnimationSet {

	public ScaleOutAnimationSet(long duration) {
		super(Direction.OUT, duration);
	}
}
