/*
 * Collects actions to run when the browser switches to an existing web view; they stay registered
 * until clear is called.
 */
package com.obvanex.appcloud.core.listeners;

import com.obvanex.appcloud.activity.AppcloudActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 切换到已有webview时调用
 */
public class OnWebviewSwitchListeners {

	public interface OnWebviewSwitchListener {
		void run();
	}

	private List<OnWebviewSwitchListener> listeners = new ArrayList<OnWebviewSwitchListener>();

	public void add(OnWebviewSwitchListener listener) {
		this.listeners.add(listener);
	}

	public void clear() {
		this.listeners.clear();
	}

	/**
	 * Listeners run in the order they were added. The list is not cleared here; BrowserDiv clears
	 * it after each switch.
	 */
	public void run(AppcloudActivity act) {
		// Listeners added while running are picked up in the same pass, since size is re-read at
		// each step.
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).run();
		}
	}

}
