/*
 * Holds the callbacks run when the network is unavailable at start-up, and calls each of them with
 * the activity.
 */
package com.obvanex.appcloud.core.listeners;

import com.obvanex.appcloud.activity.AppcloudActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 启动时网络不可用的监听器
 */
public class NetDisconnectListeners {

	public interface NetDisconnectListener {
		void onNetDisconnect(AppcloudActivity act);
	}

	private List<NetDisconnectListener> listeners = new ArrayList<NetDisconnectListener>();

	public void add(NetDisconnectListener listener) {
		this.listeners.add(listener);
	}

	public void clear() {
		this.listeners.clear();
	}

	/**
	 * Listeners run in the order they were added.
	 */
	public void onNetDisconnect(AppcloudActivity act) {
		// The loop re-reads size on each pass, so a listener added during dispatch also runs,
		// without a ConcurrentModificationException.
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onNetDisconnect(act);
		}
	}

}
