/*
 * Reuses the OUT shrink-and-fade of ScaleOutAnimationSet for the buttons that were not tapped.
 */
package com.obvanex.appcloud.core.appui.shotcut.anim;

/**
 * 未被点击的按钮缩小淡出(退出).
 */
public class NotClickAnimationSet extends ScaleOutAnimationSet {

	public NotClickAnimationSet(long duration) {
		super(duration);
	}
}
