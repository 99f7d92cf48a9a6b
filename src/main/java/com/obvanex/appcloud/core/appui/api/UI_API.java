/*
 * Handles layout requests sent as JSON strings: toolbar and button styles, backgrounds, dialogs,
 * titles and back navigation. Toolbar and button calls accept either a JSON array or a single
 * object, which is wrapped into a one-element array. That array goes to the activity's node
 * processer layout style, and setTitle builds such a button entry for the header. Dialogs and the
 * background are created here and shown through tasks posted to the UI thread. onGotNewStyle and
 * onDestroy drop the dialog references so pending tasks skip them.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.AppMain;
import com.obvanex.appcloud.core.appui.AppBackground;
import com.obvanex.appcloud.core.dialog.ShowDialog;
import com.obvanex.appcloud.core.dialog.TipDialog;
import com.obvanex.appcloud.util.GlobalConst;
import com.obvanex.appcloud.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UI_API extends Base_API {
	public static String TAG = "UI_API";
	public static String INTERFACE_NAME = "layout";

	private TipDialog mTipDialog;
	private ShowDialog mShowDialog;

	private AppBackground mAppBackground = null;

	public UI_API(final AppcloudActivity ctx) {
		super(ctx);
	}

	public void setToolbar(String jsonString) {
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Not an array, so the string is retried as one object and wrapped, e.g. {"id":1} becomes
		// [{"id":1}]; if both parses fail nothing is applied.
		if (jsonArray == null) {
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(jsonString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (jsonObject == null) {
				return;
			}
			jsonArray = new JSONArray();
			jsonArray.put(jsonObject);
		}
		mActivity.mNodeProcesser.getLayoutStyle().setToolbarStyleByJs(jsonArray);
	}

	public void setButton(String jsonString) {
		Log.i("js", "setButton:" + jsonString);
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// The object fallback runs in finally after a failed array parse, so a stack trace is
			// printed for the array attempt even when the object parse then succeeds.
			if (jsonArray == null) {
				try {
					JSONObject jsonObject = new JSONObject(jsonString);
					jsonArray = new JSONArray();
					jsonArray.put(jsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		if (jsonArray != null) {
			mActivity.mNodeProcesser.getLayoutStyle().setBtnStyleByJs(jsonArray);
		}
	}

	public String getButton(String buttonToken) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(buttonToken);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// An unparseable token yields an empty string instead of a button style.
		return jsonObject == null ? "" : mActivity.mNodeProcesser.getLayoutStyle()
				.getButtonStyle(jsonObject);
	}

	public void setBackground(final String jsonString) {
		// Created once and reused by later calls until onDestroy clears it.
		if (mAppBackground == null) {
			mAppBackground = new AppBackground(mActivity);
		}
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// onDestroy may have cleared the field before this runs.
				if (mAppBackground != null)
					mAppBackground.set(jsonString);
			}
		});
	}

	public void setDialog(final String jsonString) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (jsonObject != null) {
			// A missing type falls back to an alert; any type other than confirm or alert creates
			// and shows nothing.
			String type = JSONUtil.getJSONString(jsonObject, "type",
					GlobalConst.ALERT_DIALOG);
			if (type.equals(GlobalConst.CONFIRM_DIALOG)) {
				// Each call replaces the field, and the posted task shows whichever dialog the
				// field holds when it runs.
				mShowDialog = new ShowDialog(mActivity);
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// onGotNewStyle or onDestroy may have cleared the field before this runs.
						if (mShowDialog != null)
							mShowDialog.showExitDialog(jsonString);
					}
				});
			} else if (type.equals(GlobalConst.ALERT_DIALOG)) {
				mTipDialog = new TipDialog(mActivity);
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mTipDialog != null)
							mTipDialog.setAttribute(jsonString);
					}
				});
			}
		}
	}
	
	public void goBack(){		
		// Simulates a back key press by calling the activity's onKeyDown directly with a null
		// event.
		mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
	}
	
	public void goBackToWindow(){
		mActivity.onBackToWindow(KeyEvent.KEYCODE_BACK);
	}
	
	public void goBackToMain(){
		Intent intent = new Intent();
        intent.setClass(mActivity, AppMain.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing AppMain to the front, finishing the
        // activities above it in its task, and delivers this intent without recreating it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK );
        mActivity.startActivity(intent);
	}
	
	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	@Override
	public void onGotNewStyle() {
		super.onGotNewStyle();
		// Only the references are dropped so pending tasks skip them; the dialogs themselves are
		// not closed here.
		if (mTipDialog != null) {
			mTipDialog = null;
		}
		if (mShowDialog != null) {
			mShowDialog = null;
		}
	}
	
	/**
	 * 设置页面标题
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		// A null title becomes an empty string, so the header text is set blank instead of
		// failing.
		if (title == null) {
			title = "";
		}
		JSONArray ja = null;
		JSONObject jo = new JSONObject();
		try {
			jo.put("context",
					GlobalConst.UI_ITEM_HEADER);
			// The header entry goes through setButton, which parses this array's string form back
			// into an array.
			jo.put("viewId", 3);
			jo.put("text",title);

			ja = new JSONArray();
			ja.put(jo);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (ja != null) {
			setButton(ja.toString());
		}
	}
	
	@Override
	public void onDestroy(AppcloudActivity ctx) {
		super.onDestroy(ctx);
		mTipDialog = null;
		mShowDialog = null;
		mAppBackground = null;
	}
}
