/*
 * Shows short messages as toasts, and alert dialogs built from the page's JSON.
 */
package com.obvanex.appcloud.core.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 提示框. Built on any thread: the constructor only keeps the context, and the toast is posted to
 * the main thread.
 */
public class TipDialog {
	private Context mContext;

	public TipDialog(Context ctx) {
		mContext = ctx;
	}

	/**
	 * @param msg 提示内容
	 * @param durationMs 显示时长（毫秒），大于2000时显示长提示
	 */
	public void showToast(final String msg, final int durationMs) {
		// Posting to the main looper lets callers on worker threads show a toast.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Only values above 2000 ms pick the long toast: 3000 gives LENGTH_LONG, while
				// exactly 2000 gives LENGTH_SHORT.
				Toast.makeText(mContext, msg, durationMs > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 显示提示对话框, on the UI thread. The JSON is ConfirmDialog's: title, msg, leftbutton and
	 * rightbutton, each {text, bgcolor, textcolor}, and js on a button for its callback. An alert
	 * with one button has no rightbutton.
	 */
	public void setAttribute(String jsonString) {
		ConfirmDialog dialog = new ConfirmDialog(mContext);
		// The dialog is shown only when setStyleJson accepts the JSON.
		if (dialog.setStyleJson(jsonString)) {
			dialog.show();
		}
	}
}
