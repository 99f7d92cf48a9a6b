/*
 * Base of the overlay fragments shown over a picture; it holds the activity and the last data
 * shown.
 */
package com.obvanex.appcloud.core.fragment;

import android.support.v4.app.Fragment;

import com.obvanex.appcloud.activity.AppcloudActivity;

import org.json.JSONObject;

/**
 * 图片上的蒙版提示层. 子类在 onCreateView 中建立视图, 并用 updateDisplay 显示当前图片的数据.
 */
public abstract class MaskingFragment extends Fragment {

	protected AppcloudActivity mActivity;

	/** 最近一次 updateDisplay 收到的数据, 视图重建时再次显示 */
	protected JSONObject mData;

	/**
	 * The no-argument constructor lets the framework re-create the fragment; in that case
	 * mActivity stays null.
	 */
	public MaskingFragment() {
		super();
	}

	public MaskingFragment(AppcloudActivity activity) {
		super();
		mActivity = activity;
	}

	/**
	 * 显示一张图片的数据; null 表示没有内容.
	 */
	public abstract void updateDisplay(JSONObject data);
}
