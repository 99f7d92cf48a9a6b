/*
 * Collects web page state callbacks and calls each, in the order added, with the activity and URL
 * given to run.
 */
package com.obvanex.appcloud.core.listeners;

import com.obvanex.appcloud.activity.AppcloudActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 网页状态监听器
 */
public class OnWebviewStateListeners {

	public interface OnWebviewStateListener {

		void run(AppcloudActivity act, String url);
	}

	private List<OnWebviewStateListener> listeners = new ArrayList<OnWebviewStateListener>();

	public void add(OnWebviewStateListener listener) {
		this.listeners.add(listener);
	}

	public void clear() {
		this.listeners.clear();
	}

	/**
	 * The size is read on every pass, so a listener added during run is also called in that pass.
	 */
	public void run(AppcloudActivity act, String url) {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).run(act, url);
		}
	}

}
