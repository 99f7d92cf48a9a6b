/*
 * Process-wide ordered list of PlayItems shared by the player and the play list panel. Items are
 * matched by equals, so addPlayItem keeps one entry per equal item. getUserPlayList hands out
 * copies, and removeAllItems is the one method that also reaches into AudioPlayer.
 */
package com.obvanex.appcloud.multimedia;

import com.obvanex.appcloud.core.appui.clazz.lyric.PlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The user play list of the process, kept in memory. Its order is the index order the player and
 * the play list panel use. The JS bridge, timer and UI threads all reach it, so every access is
 * synchronized.
 */
public class PlayListManager {

	private static PlayListManager s_instance;

	private final List<PlayItem> mUserPlayList = new ArrayList<PlayItem>();

	private PlayListManager() {
	}

	public static synchronized PlayListManager getInstance() {
		if (s_instance == null) {
			s_instance = new PlayListManager();
		}
		return s_instance;
	}

	/**
	 * A copy, so a list adapter holding it never sees the list change under it.
	 */
	public synchronized List<PlayItem> getUserPlayList() {
		return new ArrayList<PlayItem>(mUserPlayList);
	}

	/**
	 * Empties the list; with stopPlayer the player also stops, as its current index no longer
	 * means anything.
	 */
	public void removeAllItems(boolean stopPlayer) {
		synchronized (this) {
			mUserPlayList.clear();
		}
		// The player is called after the list lock is released; getCreatedInstance avoids making a
		// player just to stop it.
		AudioPlayer player = AudioPlayer.getCreatedInstance();
		if (stopPlayer && player != null) {
			player.stop();
		}
	}

	/**
	 * toFirst puts the item at index 0, moving it there if an equal item is already listed;
	 * otherwise the item is appended unless already listed.
	 */
	public synchronized void addPlayItem(PlayItem item, boolean toFirst) {
		// Example with [A, B, C]: adding C with toFirst gives [C, A, B]; adding B without it
		// leaves the list unchanged.
		int index = mUserPlayList.indexOf(item);
		if (toFirst) {
			if (index >= 0) {
				mUserPlayList.remove(index);
			}
			mUserPlayList.add(0, item);
		} else if (index < 0) {
			mUserPlayList.add(item);
		}
	}

	public synchronized int size() {
		return mUserPlayList.size();
	}

	/** The item at index, or null when out of range. */
	public synchronized PlayItem get(int index) {
		if (index < 0 || index >= mUserPlayList.size()) {
			return null;
		}
		return mUserPlayList.get(index);
	}

	public synchronized int indexOf(PlayItem item) {
		return item == null ? -1 : mUserPlayList.indexOf(item);
	}
}
