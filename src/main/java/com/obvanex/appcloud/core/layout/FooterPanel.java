/*
 * Builds the bottom tab bar from JSON and keeps one tab selected. The selection lives in static
 * fields, so a rebuilt bar selects the same tab again. The listener made in the constructor is the
 * one place where the selection changes: it serves tab taps, the first pick in setContent and URLs
 * reported by the browser. Each rebuild also registers a URL listener bound to the new buttons.
 */
package com.obvanex.appcloud.core.layout;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.listeners.TabButtonListener;
import com.obvanex.appcloud.util.JSONUtil;
import com.obvanex.appcloud.util.UrlParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 底部栏目: a row of tabs sharing the width equally. Tapping a tab selects it and runs its href
 * (with target _blank each column keeps its own web view). The selection is static, so it
 * survives the rebuild on every node.
 */
public class FooterPanel extends ToolbarPanel {

	public static String TAG = "footer";
	/**
	 * -1 means nothing has been selected yet.
	 */
	public static int mCurSelectViewId = -1;
	/**
	 * The tab most recently deselected by the listener.
	 */
	public static int mLastSelectViewId = -1;

	private LinearLayout mFooter;
	private List<TabButton> mButtons = new ArrayList<TabButton>();
	public TabButtonListener mTabListener;

	public FooterPanel(AppcloudActivity ctx) {
		super(ctx);
		mFooter = new LinearLayout(mCtx);
		mFooter.setOrientation(LinearLayout.HORIZONTAL);
		mFooter.setId(R.id.footer);
		setRootView(mFooter);

		mTabListener = new TabButtonListener() {
			@Override
			public void onTabSelectionChanged(int selectTabId) {
				// Selecting the tab that is already current does nothing.
				if (selectTabId == mCurSelectViewId) {
					return;
				}
				// One pass both deselects the old tab and selects the new one; a selectTabId that
				// no button has still becomes the current id.
				for (TabButton btn : mButtons) {
					if (btn.getIsSelect()) {
						btn.setIsSelect(false);
						mLastSelectViewId = btn.mStyle.mViewId;
						// the page of the tab being left is told before the new tab's href runs
						if (btn.mStyle.mOnLoseFocusCallback != null) {
							mCtx.mBrowserDiv.loadJs(btn.mStyle.mOnLoseFocusCallback);
						}
					}
					if (btn.mStyle.mViewId == selectTabId) {
						btn.setIsSelect(true);
					}
				}
				mCurSelectViewId = selectTabId;
			}
		};
	}

	@Override
	public void setAttribute(JSONObject attrs) {
		super.setAttribute(attrs);
		applyBarStyle(mFooter);
	}

	/**
	 * Rebuilds the tabs, selects the tab of the URL being opened (else restores the selection, else
	 * the first tab) and keeps the selection in step with the URLs the browser opens.
	 */
	@Override
	public void setContent(JSONArray content) {
		if (content == null) {
			return;
		}
		mFooter.removeAllViews();
		mButtons.clear();
		TabButton selected = null;
		for (int i = 0; i < content.length(); i++) {
			JSONObject item = JSONUtil.getJSONObject(content, i);
			TabButton btn = new TabButton(mCtx);
			btn.preRenderTabButton(item);
			btn.renderTabButton();
			btn.setTabSelectionChangedListener(mTabListener);
			// Width 0 with weight 1 gives every tab an equal share of the bar.
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.MATCH_PARENT, 1);
			llp.gravity = Gravity.CENTER;
			mFooter.addView(btn, llp);
			mButtons.add(btn);
			if (btn.mStyle.mViewId == mCurSelectViewId) {
				selected = btn;
			}
		}
		// The URL about to load wins over the stored selection. If it matches tab 7 while tab 3
		// was selected, tab 7 is selected; with no match, tab 3 is restored; with neither, the
		// first tab is selected.
		int viewId = hasColumn(mCtx.mBrowserDiv.mWaitLoadUrl);
		if (viewId == -1 && selected != null) {
			selected.setIsSelect(true);
		} else if (!mButtons.isEmpty()) {
			// the new buttons are all unselected
			mCurSelectViewId = -1;
			// Clearing the stored id first keeps the listener's early return from skipping a tab
			// whose id equals the old selection.
			mTabListener.onTabSelectionChanged(viewId != -1 ? viewId : mButtons.get(0).mStyle.mViewId);
		}

		// Registered on every rebuild, so the callback searches the current mButtons list.
		mCtx.mLayout.mBrowserDiv.setOnTabChangedByUrlListener(new OnTabChangedByUrlListener() {

			@Override
			public void tabChangedByUrl(String url, String uniKey) {
				// When the URL lacks the uniKey parameter, the key is null and no tab is found.
				String targetKey = UrlParser.urlParams(url).get(uniKey);
				TabButton tabBtn = findCorrespondingBtnByKey(mButtons, uniKey, targetKey);
				// selects without running the tab's href
				if (tabBtn != null && !tabBtn.getIsSelect()) {
					mTabListener.onTabSelectionChanged(tabBtn.mStyle.mViewId);
				}
			}
		});
	}

	/**
	 * The viewId of the tab that opens url, or -1.
	 */
	public int hasColumn(String url) {
		return findColumn(mButtons, url);
	}

	@Override
	public String getModuleName() {
		return TAG;
	}

}
