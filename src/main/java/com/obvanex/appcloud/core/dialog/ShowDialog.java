/*
 * Shows a ConfirmDialog, built from the page's JSON, on the stored activity; nothing is shown when
 * setStyleJson returns false.
 */
package com.obvanex.appcloud.core.dialog;

import com.obvanex.appcloud.activity.AppcloudActivity;

/**
 * 确认对话框. Built on the caller's thread; showExitDialog runs on the UI thread.
 */
public class ShowDialog {
	private AppcloudActivity mActivity;

	/**
	 * The activity is kept and used for every dialog this instance shows.
	 */
	public ShowDialog(AppcloudActivity activity) {
		mActivity = activity;
	}

	/**
	 * Shows the two-button dialog the page describes, in ConfirmDialog's JSON (title, msg,
	 * leftbutton, rightbutton; js on a button names its callback). Each button closes the dialog.
	 */
	public void showExitDialog(String jsonString) {
		ConfirmDialog dialog = new ConfirmDialog(mActivity);
		if (dialog.setStyleJson(jsonString)) {
			dialog.show();
		}
	}
}
