/*
 * Callback that receives the request code, result code and data of a finished activity.
 */
package com.obvanex.appcloud.core.listeners;

import android.content.Intent;

/**
 * @description 接收startActivityForResult的返回结果
 */
public interface OnActivityResultListener {
	void run(int requestCode, int resultCode, Intent data);
}
