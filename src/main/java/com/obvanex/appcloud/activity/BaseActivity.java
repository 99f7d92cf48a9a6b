/*
 * Gives every window a receiver that finishes it when the package-scoped close-all broadcast
 * arrives. The receiver is registered in onCreate and released in onDestroy, so subclasses
 * overriding either must call the super method.
 */
package com.obvanex.appcloud.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.obvanex.appcloud.util.GlobalConst;

/**
 * Base of every window of the app. Each instance listens for the close-all broadcast
 * (GlobalConst.ACTION_CLOSE_ALL + package name) and finishes itself when it arrives, so an exit
 * closes every open window, stopped ones further down the stack included.
 */
public class BaseActivity extends FragmentActivity {

	/** 关闭所有窗口的广播接收器 */
	private BroadcastReceiver mCloseAllReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here, not in onResume, so windows that are stopped also close. No content
		// view is set here: subclasses set window features and flags themselves.
		mCloseAllReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		// The action is suffixed with this app's package name, so only a broadcast built with the
		// same package name matches the filter.
		registerReceiver(mCloseAllReceiver, new IntentFilter(GlobalConst.ACTION_CLOSE_ALL + getPackageName()));
	}

	@Override
	protected void onDestroy() {
		// The null check and reset make a second pass through onDestroy harmless; unregistering
		// the same receiver twice throws IllegalArgumentException.
		if (mCloseAllReceiver != null) {
			unregisterReceiver(mCloseAllReceiver);
			mCloseAllReceiver = null;
		}
		super.onDestroy();
	}
}
