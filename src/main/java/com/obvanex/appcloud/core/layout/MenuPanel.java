/*
 * Shows a grid of TabButtons in a PopupWindow that slides in at the bottom of the window.
 * setAttribute applies the style through the parent class, then sizes the popup from it, sets its
 * animation and background and makes the table its content, with the menu key closing it.
 * setContent fills the table with mStyle.mRow rows of mStyle.mColumn buttons, taking one JSON
 * object per cell from the array in row order. Each button also dismisses the popup when clicked,
 * and showPopup toggles the popup open or shut. The popup gets its size and content only through a
 * setAttribute call with non-null attrs.
 */
package com.obvanex.appcloud.core.layout;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.listeners.OnTabButtonClickListeners;
import com.obvanex.appcloud.util.GraphicsUtil;
import com.obvanex.appcloud.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 弹出面板 封装PopupWindow 实现相关的内容显示 以及动画处理
 * 
 * 
 */
public class MenuPanel extends ToolbarPanel {

	public static String TAG = "popmenu";
	// popupwindow对象 用于显示弹出菜单
	public PopupWindow popup = null;
	// 具体布局 行列排
	public TableLayout tablelayout = null;

	public MenuPanel(AppcloudActivity ctx) {
		super(ctx);
		tablelayout = new TableLayout(mCtx);
		setRootView(tablelayout);
		// Created empty; size, content and look are set in setAttribute.
		popup = new PopupWindow(mCtx);
	}

	@Override
	public void receiveOpt(JSONObject jsObj) {

	}

	/**
	 * 这里处理JSONArray数组
	 * 按行列创建具体tabButton
	 */
	@Override
	public void setContent(JSONArray jsArr) {
		// A null array builds nothing. A second call replaces the grid.
		if (jsArr != null) {
			tablelayout.removeAllViews();
			// Cell (i, j) reads array index i * mColumn + j: with 2 rows of 4 columns, row 1
			// column 2 reads index 6.
			for (int i = 0; i < mStyle.mRow; i++) {
				TableRow tableRow = new TableRow(mCtx);
				for (int j = 0; j < mStyle.mColumn; j++) {
					JSONObject jsObj = JSONUtil.getJSONObject(jsArr, i * mStyle.mColumn + j);
					TabButton tabButton = new TabButton(mCtx);
					tabButton.preRenderTabButton(jsObj);
					tabButton.renderTabButton();
					addbuttonListener( tabButton);
					// 设置相关参数

					TableRow.LayoutParams tableRowParam = new TableRow.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					tableRowParam.gravity = Gravity.CENTER;// 中位显示
					// Weight 1 on every cell gives each button in a row an equal share of the
					// row's width.
					tableRowParam.weight = 1;
					tableRow.addView(tabButton, tableRowParam);
				}
				TableLayout.LayoutParams tableLayoutParam = new TableLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				tableLayoutParam.gravity = Gravity.CENTER_VERTICAL;// 中位显示
				tablelayout.addView(tableRow, tableLayoutParam);
			}

		}
	}
	
	public void addbuttonListener(TabButton tabButton){//给每一个btn加上单击关闭菜单的监听
		// Added to the button's list of click listeners, next to whatever handlers
		// preRenderTabButton set up.
		tabButton.mOnTabButtonClickListeners.add(new OnTabButtonClickListeners.OnTabButtonClickListener() {
			
			@Override
			public void run() {
				popup.dismiss();
				
			}
		});
	}

	/**
	 * JSONObject不为null时 设置PopupWindow的相关属性
	 * 
	 */
	@Override
	public void setAttribute(final JSONObject attrs) {
		if (attrs != null) {
			// The parent class fills mStyle first; the height, animation and visibility read below
			// come from it.
			super.setAttribute(attrs);
			// 对居PopupWindow要显示的内容进行设置
			popup.setHeight(mStyle.mHeight);
			// The popup always spans GraphicsUtil.SCREEN_WIDTH, whatever the style says.
			popup.setWidth(GraphicsUtil.SCREEN_WIDTH);
			popup.setContentView(tablelayout);
			popup.setAnimationStyle(mStyle.mAnimStyle);// 设置菜单弹出动画
			// 设置背景层
			popup.setBackgroundDrawable(mCtx.getResources().getDrawable(
					R.drawable.poupwindowmenu_shape));
			// 获取焦点
			popup.setFocusable(true);

			// 设置相关Contentview的焦点属性
			tablelayout
					.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// Together with the focusable popup, this lets the table receive key events so the
			// menu key can reach the listener below.
			tablelayout.setFocusableInTouchMode(true);
			// 添加菜单键消失判断
			tablelayout.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_MENU
							&& event.getAction() == KeyEvent.ACTION_DOWN) {
						popup.dismiss();
					}

					// Returns false even after dismissing, so the key event is still passed on to
					// other handlers.
					return false;
				}
			});
		}
	}

	/**
	 * popupwindow判断显示还是隐藏
	 */
	public void showPopup() {
		// Calling this while the popup is open closes it; while it is closed, it opens only if the
		// style is visible.
		if (popup.isShowing()) {
			popup.dismiss();
		} else {
			if (mStyle.mVisible) {
				popup.update();
				// mLayout only supplies the window to attach to; Gravity.BOTTOM with zero offsets
				// pins the popup to the window's bottom edge.
				popup.showAtLocation(mLayout, Gravity.BOTTOM, 0, 0);
			}
		}
	}

	@Override
	public String getModuleName() {
		return TAG;
	}

}
