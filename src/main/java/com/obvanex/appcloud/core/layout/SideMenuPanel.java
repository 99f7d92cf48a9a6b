/*
 * Builds the side menu grid and moves the page content beside it inside this horizontal scroller.
 * The show and hide methods pass straight to the scroller's own methods, and hasColumn searches
 * the button list that SideMenuGridAdpater holds statically.
 */
package com.obvanex.appcloud.core.layout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.AppMain;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.appui.clazz.SideMenuGridAdpater;
import com.obvanex.appcloud.core.style.ToolbarPannelStyleSheet;
import com.obvanex.appcloud.util.GraphicsUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 侧滑菜单: a grid of entries to the left of the page. The page content (the layout's header,
 * middle and footer) is moved in beside the grid, so the two slide together: scrolled to the
 * content the menu is closed and every touch reaches the page; scrolled to 0 the menu is out.
 */
public class SideMenuPanel extends MineHorizontalScrollView {

	private AppcloudActivity mActivity;

	public SideMenuPanel(AppcloudActivity ctx) {
		super(ctx);
		mActivity = ctx;
	}

	/**
	 * Builds the grid from the toolbar style (column, bgColor, bgImg) and the entries. Only AppMain
	 * slides a menu: in other windows showing it leads back to AppMain, so nothing is built there.
	 */
	public void setStyle(JSONObject attr, JSONArray content) {
		if (!(mActivity instanceof AppMain)) {
			return;
		}
		// Style values are read from attr onto a new style sheet, separate from any toolbar
		// panel's style.
		ToolbarPannelStyleSheet style = new ToolbarPannelStyleSheet(mActivity).setJsonStyle(attr);
		View menuView = LayoutInflater.from(mActivity).inflate(R.layout.sidemenu_gridview, null);
		GridView grid = (GridView) menuView.findViewById(R.id.my_gridView);
		grid.setNumColumns(style.mColumn);
		ToolbarPanel.applyBackground(mActivity, menuView, style);

		SideMenuGridAdpater adapter = new SideMenuGridAdpater(mActivity);
		adapter.setContent(content);
		grid.setAdapter(adapter);

		// As wide as its columns of the widest entry, else three fifths of the screen.
		int padWidth = 0;
		// Read after adapter.setContent, and only entries with both padding and font set count.
		// For example, a 100 px entry in 3 columns gives 300 px.
		for (TabButton btn : SideMenuGridAdpater.mButtons) {
			if (btn.mStyle.mPadding != null && btn.mStyle.mFont != null) {
				padWidth = Math.max(padWidth, btn.computeContentWidth() * style.mColumn);
			}
		}
		// A width of 0 (no entry counted), or one covering the whole screen, falls back to three
		// fifths of the screen: 1080 px gives 648 px.
		if (padWidth <= 0 || padWidth >= GraphicsUtil.SCREEN_WIDTH) {
			padWidth = GraphicsUtil.SCREEN_WIDTH * 3 / 5;
		}

		View pageContent = mActivity.mLayout.mLayout;
		((ViewGroup) pageContent.getParent()).removeView(pageContent);
		initViews(new View[] { menuView, pageContent }, menuView, padWidth);
	}

	public void showOrHideSidebar() {
		showOrHideSlideMenu();
	}

	public void showSidebar() {
		showMenu();
	}

	public void hideSidebar() {
		hideSlideMenu();
	}

	/**
	 * The viewId of the menu entry that opens url, or -1.
	 */
	public int hasColumn(String url) {
		return ToolbarPanel.findColumn(SideMenuGridAdpater.mButtons, url);
	}
}
