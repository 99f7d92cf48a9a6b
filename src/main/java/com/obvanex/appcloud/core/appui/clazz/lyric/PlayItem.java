/*
 * Holds one track's details read from JSON, plus download progress written from another thread,
 * and derives the local files for its audio and lyric from MD5 names of their URLs. Because
 * equality and hash use only the URL, an item found in a list or set stands for every item with
 * that stream, whatever its name or singer.
 */
package com.obvanex.appcloud.core.appui.clazz.lyric;

import android.content.Context;

import com.obvanex.appcloud.util.CacheUtil;
import com.obvanex.appcloud.util.GlobalConst;

import org.json.JSONObject;

import java.io.File;

/**
 * One audio track, shared by the play list, the lyrics and the download manager. Two items are
 * equal when they play the same URL.
 *
 * JSON keys read by fromJson: name, singer, url, lrc, playerhome, href, target.
 */
public class PlayItem {

	/**
	 * The empty defaults mean a PlayItem made by the constructor never returns null from these
	 * getters.
	 */
	private String name = "";
	private String singer = "";
	private String url = "";
	private String lrcUrl = "";
	private String playerHomeUrl = "";
	private String href;
	private String target;

	/** Bytes of the download, and its state: 0 done, 1 paused, 2 downloading, 3 failed. */
	private volatile long total;
	/**
	 * Volatile so values written by the downloading thread are seen by readers on other threads.
	 */
	private volatile long done;
	private volatile int downloadState;

	public PlayItem() {
	}

	/**
	 * optString gives "" for an absent key, so name, singer, url, lrc and playerhome are never
	 * null.
	 */
	public static PlayItem fromJson(JSONObject obj) {
		PlayItem item = new PlayItem();
		item.name = obj.optString("name");
		item.singer = obj.optString("singer");
		item.url = obj.optString("url");
		item.lrcUrl = obj.optString("lrc");
		item.playerHomeUrl = obj.optString("playerhome");
		// href and target stay null when absent; the download list then opens no page.
		item.href = obj.has("href") ? obj.optString("href") : null;
		item.target = obj.has("target") ? obj.optString("target") : null;
		return item;
	}

	public String getNAME() {
		return name;
	}

	public String getSINGER() {
		return singer;
	}

	/** The stream URL. */
	public String getUrl() {
		return url;
	}

	public String getLrcUrl() {
		return lrcUrl;
	}

	/** The page shown in the player's middle page; never null. */
	public String getPlayerHomeUrl() {
		// An empty value gives "about:blank", so the caller always receives a URL it can load.
		if (playerHomeUrl == null || playerHomeUrl.length() == 0) {
			return "about:blank";
		}
		return playerHomeUrl;
	}

	public String getHref() {
		return href;
	}

	public String getTARGET() {
		return target;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public long getDone() {
		return done;
	}

	public void setDone(long done) {
		this.done = done;
	}

	public int getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(int downloadState) {
		this.downloadState = downloadState;
	}

	/**
	 * Where the downloaded song is kept: the music folder, named by the MD5 of its URL. The
	 * downloader writes under another name and renames when done, so this file exists only when
	 * the song is complete.
	 */
	public File getLocalFile(Context ctx) {
		// The name has no extension; items with the same url share one file, which matches equals.
		return new File(CacheUtil.getDirectoryPath(ctx, CacheUtil.MUSIC_FOLDER_NAME)
				+ File.separator + GlobalConst.Md5(url));
	}

	public boolean isComplete(Context ctx) {
		// Only existence is checked, which works because a partial download has another name.
		return getLocalFile(ctx).exists();
	}

	/**
	 * The cached lyric in the player temp folder, or null when the track has no lyric URL.
	 */
	public File getLyricFile(Context ctx) {
		if (lrcUrl == null || lrcUrl.length() == 0) {
			return null;
		}
		// Tracks whose lyric URL is the same share one .lrc file.
		return new File(CacheUtil.getDirectoryPath(ctx, CacheUtil.PLAYER_FOLDER_NAME)
				+ File.separator + GlobalConst.Md5(lrcUrl) + ".lrc");
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof PlayItem)) {
			return false;
		}
		// url is never null for items made here, so this cannot throw.
		return url.equals(((PlayItem) o).url);
	}

	@Override
	public int hashCode() {
		// Uses the same field as equals, so equal items always hash alike.
		return url.hashCode();
	}
}
