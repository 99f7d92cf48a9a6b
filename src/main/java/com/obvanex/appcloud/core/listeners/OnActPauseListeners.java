/*
 * Collects pause callbacks and calls each, in the order added, with the activity given to run.
 */
package com.obvanex.appcloud.core.listeners;

import com.obvanex.appcloud.activity.AppcloudActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 页面挂起/返回到后台时调用
 */
public class OnActPauseListeners {

	public interface onActPauseListner {
		void run(AppcloudActivity act);
	}

	private List<onActPauseListner> listeners = new ArrayList<onActPauseListner>();

	public void add(onActPauseListner listener) {
		this.listeners.add(listener);
	}

	public void clear() {
		this.listeners.clear();
	}

	/**
	 * The size is read on every pass, so a listener added during run is also called in that pass.
	 */
	public void run(AppcloudActivity act) {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).run(act);
		}
	}

}
