package com.obvanex.appcloud.core.animation;

import android.view.animation.Transformation;

/**
 * 蒙版层上快照的3D纵向翻转. 蒙版层位于屏幕顶部, 快照需显示在原视图的位置, 因此在旋转之后
 * 再垂直平移: 传入的是取负后的偏移量, 这里平移 -offsetY.
 */
public class Rotate3dyCoverAnimation extends Rotate3dyAnimation {
	private final float mOffsetY;

	public Rotate3dyCoverAnimation(float fromDegrees, float toDegrees, float depthZ, boolean reverse,
			int pivotXType, float pivotXValue, int pivotYType, float pivotYValue, float offsetY) {
		super(fromDegrees, toDegrees, depthZ, reverse, pivotXType, pivotXValue, pivotYType, pivotYValue);
		mOffsetY = offsetY;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		t.getMatrix().postTranslate(0, -mOffsetY);
	}
}
