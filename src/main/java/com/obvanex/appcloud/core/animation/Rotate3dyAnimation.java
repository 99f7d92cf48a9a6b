package com.obvanex.appcloud.core.animation;

import android.graphics.Camera;

/**
 * 绕Y轴的3D旋转动画: the same as Rotate3dxAnimation, turning about the Y axis.
 */
public class Rotate3dyAnimation extends Rotate3dxAnimation {

	public Rotate3dyAnimation(float fromDegrees, float toDegrees, float depthZ, boolean reverse,
			int pivotXType, float pivotXValue, int pivotYType, float pivotYValue) {
		super(fromDegrees, toDegrees, depthZ, reverse, pivotXType, pivotXValue, pivotYType, pivotYValue);
	}

	@Override
	protected void rotate(Camera camera, float degrees) {
		camera.rotateY(degrees);
	}
}
