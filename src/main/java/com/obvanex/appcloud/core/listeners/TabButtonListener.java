/*
 * Callback receiving the view id when a tab button's selection changes.
 */
package com.obvanex.appcloud.core.listeners;

/**
 * @description 按钮选中状态改变时调用
 */
public interface TabButtonListener {
	void onTabSelectionChanged(int viewId);
}
