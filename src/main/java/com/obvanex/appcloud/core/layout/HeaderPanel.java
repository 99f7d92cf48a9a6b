/*
 * Builds the title bar from JSON. Buttons are placed in a RelativeLayout by each button's layout
 * rule, and left- and right-aligned buttons are chained to their neighbours through view ids.
 */
package com.obvanex.appcloud.core.layout;

import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.util.GlobalConst;
import com.obvanex.appcloud.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 标题栏: a RelativeLayout (R.id.top) holding the back button (viewId 1), the scrolling title
 * (viewId 3) and further buttons, each placed by its own layout rule (TabButton.LAYOUT_*).
 */
public class HeaderPanel extends ToolbarPanel {

	public static String TAG = "header";
	private RelativeLayout mHeader;

	public HeaderPanel(AppcloudActivity ctx) {
		super(ctx);
		mHeader = (RelativeLayout) LayoutInflater.from(mCtx).inflate(R.layout.header, null);
		setRootView(mHeader);
	}

	@Override
	public void setAttribute(JSONObject attrs) {
		super.setAttribute(attrs);
		applyBarStyle(mHeader);
	}

	/**
	 * Rebuilds all buttons. A label (buttonType 0) scrolls its text. A button aligned to the left
	 * (4) or right (5) sits next to the last button placed on that side before it.
	 */
	@Override
	public void setContent(JSONArray content) {
		if (content == null) {
			return;
		}
		mHeader.removeAllViews();
		// Stays -1 until a button has been placed on that side, so the first aligned button gets
		// -1 as its neighbour.
		int lastLeftId = -1;
		int lastRightId = -1;
		for (int i = 0; i < content.length(); i++) {
			JSONObject item = JSONUtil.getJSONObject(content, i);
			// buttonType defaults to 1, so an item without it becomes a button, not a label.
			boolean isLabel = JSONUtil.getJSONInt(item, "buttonType", 1) == 0;
			TabButton btn = new TabButton(mCtx, isLabel);
			btn.preRenderTabButton(item);
			// the layout rules below apply to header buttons only
			if (btn.mStyle.mIdentifier < 0) {
				btn.mStyle.mIdentifier = GlobalConst.UI_ITEM_HEADER;
			}
			int layout = btn.mStyle.mLayout;
			if (layout == TabButton.LAYOUT_ALIGN_LEFT) {
				// Neighbour ids are set before renderTabButton and come only from earlier items.
				// For a left button L followed by aligned buttons A and B, A gets L's id and B
				// gets A's id.
				btn.setLeftId(lastLeftId);
			} else if (layout == TabButton.LAYOUT_ALIGN_RIGHT) {
				btn.setRightId(lastRightId);
			}
			btn.renderTabButton();
			mHeader.addView(btn);
			// Both plain and aligned buttons extend the chain on their side.
			if (layout == TabButton.LAYOUT_LEFT || layout == TabButton.LAYOUT_ALIGN_LEFT) {
				lastLeftId = btn.mStyle.mViewId;
			} else if (layout == TabButton.LAYOUT_RIGHT || layout == TabButton.LAYOUT_ALIGN_RIGHT) {
				lastRightId = btn.mStyle.mViewId;
			}
		}
	}

	@Override
	public String getModuleName() {
		return TAG;
	}

}
