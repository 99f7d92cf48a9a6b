/*
 * Pairs a per-instance list of finish listeners with a static stack of OnActFinishCallbackListener
 * entries shared by all instances. Each construction pushes one empty callback entry; run first
 * calls the instance's own listeners in order, then pops the top entry and runs the entry that is
 * now on top with the finishing activity. The static getters give access to the top entry, or, for
 * resume handling, to the nearest entry whose callback name is "onAppear".
 */
package com.obvanex.appcloud.core.listeners;

import com.obvanex.appcloud.activity.AppcloudActivity;

import java.util.ArrayList;
import java.util.List;

public class OnActFinishListeners {
	public interface OnActFinishListener {
		void run(AppcloudActivity finishAct);
	}

	/**
	 * Used as a stack: the last element is the top, pushed by the constructor and popped by run.
	 */
	public static List<OnActFinishCallbackListener> m_sFinishListeners;

	private List<OnActFinishListener> listeners = new ArrayList<OnActFinishListener>();

	/**
	 * Creates the shared stack on first use, then pushes a fresh callback entry for this instance.
	 */
	public OnActFinishListeners() {
		if (m_sFinishListeners == null)
			m_sFinishListeners = new ArrayList<OnActFinishCallbackListener>();
		m_sFinishListeners.add(new OnActFinishCallbackListener());
	}

	public void add(OnActFinishListener callback) {
		this.listeners.add(callback);
	}

	public void clear() {
		this.listeners.clear();
	}

	public void run(AppcloudActivity finishAct) {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).run(finishAct);
		}

		// Pops the top entry, then fires the one beneath it, now the top; with a single entry the
		// pop empties the stack and nothing fires.
		if (m_sFinishListeners.size() > 0) {
			m_sFinishListeners.remove(m_sFinishListeners.size() - 1);
		}
		if (m_sFinishListeners.size() > 0) {
			m_sFinishListeners.get(m_sFinishListeners.size() - 1).run(finishAct);
		}
	}

	/**
	 * Returns the top entry, or null when the stack is empty or not yet created.
	 */
	public static OnActFinishCallbackListener getActFinishCallbackListener() {
		OnActFinishCallbackListener listener = null;
		if (m_sFinishListeners != null && m_sFinishListeners.size() > 0) {
			listener = m_sFinishListeners.get(m_sFinishListeners.size() - 1);
		}
		return listener;
	}

	/**
	 * Searches from the top down for an entry whose callback is "onAppear" and falls back to the
	 * top entry; null when the stack is empty or not yet created.
	 */
	public static OnActFinishCallbackListener getActFinishCallbackListenerResume(){
		OnActFinishCallbackListener listener = null;
		if(m_sFinishListeners != null){
			for(int i = m_sFinishListeners.size() - 1; i >= 0; i--){
				OnActFinishCallbackListener cur = m_sFinishListeners.get(i);
				if("onAppear".equals(cur.mCallbackFun)){
					listener = cur;
					break;
				}
			}
		}
		if(listener == null){
			if(m_sFinishListeners != null && m_sFinishListeners.size() > 0){
				listener = m_sFinishListeners.get(m_sFinishListeners.size() - 1);
			}
		}
		return listener;
	}
}
