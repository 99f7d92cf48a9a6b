package com.obvanex.appcloud.core.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 绕X轴的3D旋转动画. 旋转中心由 pivot 类型和值决定(与 RotateAnimation 相同),
 * depthZ 为沿Z轴的位移: reverse 为 true 时由近到远, 否则由远到近.
 */
public class Rotate3dxAnimation extends Animation {
	private final float mFromDegrees;
	private final float mToDegrees;
	private final float mDepthZ;
	private final boolean mReverse;
	private final int mPivotXType;
	private final float mPivotXValue;
	private final int mPivotYType;
	private final float mPivotYValue;
	private float mPivotX;
	private float mPivotY;
	private Camera mCamera;

	public Rotate3dxAnimation(float fromDegrees, float toDegrees, float depthZ, boolean reverse,
			int pivotXType, float pivotXValue, int pivotYType, float pivotYValue) {
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		mDepthZ = depthZ;
		mReverse = reverse;
		mPivotXType = pivotXType;
		mPivotXValue = pivotXValue;
		mPivotYType = pivotYType;
		mPivotYValue = pivotYValue;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		mPivotX = resolveSize(mPivotXType, mPivotXValue, width, parentWidth);
		mPivotY = resolveSize(mPivotYType, mPivotYValue, height, parentHeight);
		mCamera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float degrees = mFromDegrees + ((mToDegrees - mFromDegrees) * interpolatedTime);
		final Matrix matrix = t.getMatrix();
		mCamera.save();
		if (mReverse) {
			mCamera.translate(0.0f, 0.0f, mDepthZ * interpolatedTime);
		} else {
			mCamera.translate(0.0f, 0.0f, mDepthZ * (1.0f - interpolatedTime));
		}
		rotate(mCamera, degrees);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		matrix.preTranslate(-mPivotX, -mPivotY);
		matrix.postTranslate(mPivotX, mPivotY);
	}

	/** The axis of the turn: X here. */
	protected void rotate(Camera camera, float degrees) {
		camera.rotateX(degrees);
	}
}
