/*
 * Keeps a button's click actions in a list and runs them all on a click; a listener added twice is
 * kept and runs twice.
 */
package com.obvanex.appcloud.core.listeners;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 按钮点击时调用
 */
public class OnTabButtonClickListeners {

	public interface OnTabButtonClickListener {
		void run();
	}

	private List<OnTabButtonClickListener> listeners = new ArrayList<OnTabButtonClickListener>();

	public void add(OnTabButtonClickListener listener) {
		this.listeners.add(listener);
	}

	public void clear() {
		this.listeners.clear();
	}

	/**
	 * Listeners run in the order they were added: the button's own href first, then the panels
	 * that close after a click.
	 */
	public void run() {
		// Because of the index loop, listeners added during a run still run.
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).run();
		}
	}

}
