/* Stand-in for the outside pay SDK (com.alipay.sdk.app.PayTask), which can't be had here: only the
 * members the app calls. It never pays: every order is answered at once as failed (status 4000). */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	/** The result format is resultStatus={code};memo={text};result={content}. */
	private static final String RESULT_FAILED = "resultStatus={4000};memo={};result={}";

	/**
	 * Ignores the activity the real PayTask shows its pay screen from.
	 */
	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo) {
		return RESULT_FAILED;
	}
}
