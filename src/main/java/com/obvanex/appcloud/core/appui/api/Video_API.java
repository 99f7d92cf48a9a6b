/*
 * Implements the "video" interface for the web layer by turning JSON strings into calls on one
 * VideoManager created with the activity. Playlist calls wrap the parsed array under
 * LayoutStyle.ATTRIBUTES_KEY before handing it over, and play passes a parsed object directly.
 * Parse errors are printed and otherwise ignored.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.Intent;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.layout.VideoManager;
import com.obvanex.appcloud.util.LayoutStyle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * video.js 接口
 */
public class Video_API extends Base_API {
	public static String TAG = "Video_API";
	public static String INTERFACE_NAME = "video";
	/**
	 * One manager per instance, shared by every playlist and play call.
	 */
	public VideoManager mVideoManager = null;
	
	public Video_API(AppcloudActivity activity) {
		super(activity);
		if (mVideoManager == null) {
			mVideoManager = new VideoManager(activity);
		}
	}

	/**添加视频列表
	 * @param jObj 视频列表（JSON数组）
	 */
	public void addPlaylist(String jObj) {
		// An empty array changes nothing. Input that is not a JSON array throws and is only
		// logged.
		try {
			JSONObject jsonData = new JSONObject();
			JSONArray jsonArr = new JSONArray(jObj);
			if (jsonArr != null && jsonArr.length() > 0) {
				jsonData.put(LayoutStyle.ATTRIBUTES_KEY, jsonArr);
				mVideoManager.setContent(jsonData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**播放一个视频
	 * @param {playStr} 播放视频加载文件的码流信息
	 * */
	public void play(String playStr) {
		try {
			// Input that is not a JSON object throws here and is logged, so nothing is played.
			JSONObject jsonData = new JSONObject(playStr);
			if (jsonData != null) {
				mVideoManager.playVideo(jsonData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*** 删除一个视频列表
 * @param {playlist} 视频加载文件的码流信息
	 * */
	public void removePlaylist(String playlist) {
		// Wrapped the same way as in addPlaylist so that VideoManager receives the same shape.
		try {
			JSONObject jsonData = new JSONObject();
			JSONArray jsonArr = new JSONArray(playlist);
			if (jsonArr != null && jsonArr.length() > 0) {
				jsonData.put(LayoutStyle.ATTRIBUTES_KEY, jsonArr);
				mVideoManager.deleteVideo(jsonData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * No activity results are handled by this interface.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

}
