/*
 * Shows or hides a TotalPanel built in the constructor on the inherited browser div. getTotalInfo
 * parses callback, total, num and visible into fields. Then, on the UI thread, it either styles
 * the panel with those fields or removes the panel. On a new style the panel is removed only if
 * the last request made it visible.
 */
package com.obvanex.appcloud.core.appui.api;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.TotalPanel;
import com.obvanex.appcloud.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Total_API extends Base_API {
	private static final String INTERFACE_NAME = "totalbar";
	private TotalPanel mTotalPanel = null;
	private boolean mVisible = false;

	private String mCallback;
	private String mTotal;
	private int mNum;

	public Total_API(AppcloudActivity ctx) {
		super(ctx);
		mTotalPanel = new TotalPanel(mActivity, mBrowserDiv);
	}

	@Override
	public void onGotNewStyle() {
		super.onGotNewStyle();
		if (mVisible) {
			mTotalPanel.removeTotalPanel();
		}
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	public void getTotalInfo(String jsonstring) {
		JSONObject jo;
		try {
			jo = new JSONObject(jsonstring);
			mCallback = JSONUtil.getJSONString(jo, "callback", "");
			mTotal = JSONUtil.getJSONString(jo, "total", "");
			mNum = JSONUtil.getJSONInt(jo, "num", 0);
			// If parsing fails partway, the fields keep whatever values they already had, and the
			// task posted below still runs with them.
			mVisible = JSONUtil.getJSONBoolean(jo, "visible", false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (mVisible)
				{
				// Reads the fields when the task runs, so a later getTotalInfo call can change
				// them before this one is applied.
				mTotalPanel.setStyle(mTotal, mNum, mCallback);
				}else{
				hideTotalInfo();
				}
			}

		});
	}

	public void hideTotalInfo() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Any exception from the removal is caught and ignored on the UI thread.
				try {
					mTotalPanel.removeTotalPanel();
				} catch (Exception e) {
				}

			}
		});
	}
}
