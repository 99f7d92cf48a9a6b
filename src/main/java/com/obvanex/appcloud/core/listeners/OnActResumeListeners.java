/*
 * Collects resume callbacks and calls each, in the order added, with the activity given to run.
 */
package com.obvanex.appcloud.core.listeners;

import com.obvanex.appcloud.activity.AppcloudActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 页面挂起后的再次激活
 */
public class OnActResumeListeners {

	public interface onActResumeListner {
		void run(AppcloudActivity act);
	}

	private List<onActResumeListner> listeners = new ArrayList<onActResumeListner>();

	public void add(onActResumeListner listener) {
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
