/*
 * Keeps one process-wide playlist of videos, filled and pruned from JSON commands and used to open
 * a player screen. setContent turns each entry of an "attributes" array into a PlayListItem keyed
 * by movieId, deleteVideo removes entries by movieId, and playVideo looks up a movieId and hands
 * the whole list plus the found index to VideoPlayerActivity. The list is static, so every
 * VideoManager instance reads and writes the same items. The activity passed to the constructor is
 * used only to start the player and set its transition.
 */
package com.obvanex.appcloud.core.layout;

import android.content.Intent;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.VideoPlayerActivity;
import com.obvanex.appcloud.core.appui.beans.PlayListItem;
import com.obvanex.appcloud.util.JSONUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoManager {

	/**
	 * Static and shared by all instances, so items added through one manager are visible to
	 * playVideo and deleteVideo on any other.
	 */
	public static ArrayList<PlayListItem> playList = new ArrayList<PlayListItem>();
	public static String TAG = "video";
	private AppcloudActivity mCtx;

	public VideoManager(AppcloudActivity context) {
		mCtx = context;
	}

	/**
	 * 收到 cloud 命令时发送调用该接口来设置内容：
	 * 
	 * @param content
	 */
	public void setContent(JSONObject content) {
		if (content != null) {
			try {
				// org.json throws JSONException here when "attributes" is missing or not an array;
				// the catch below then only prints the trace and the list is left as it was.
				JSONArray jsonArray = content.getJSONArray("attributes");
				if (jsonArray == null || jsonArray.length() == 0) {
					return;
				} else {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = JSONUtil.getJSONObject(jsonArray, i);
						if (obj != null) {
							PlayListItem entity = new PlayListItem();
							entity.setAuthor(obj.optString("singer"));
							entity.setImg(obj.optString("img"));
							entity.setUrl(obj.optString("url"));
							entity.setSong(obj.optString("name"));
							entity.setCategory(obj.optString("category"));
							entity.setId(obj.optString("movieId"));

							// optString yields an empty string for a missing "movieId", so items
							// without an id are skipped and every stored item has a non-empty id.
							if (entity.getId() == null
									|| entity.getId().length() == 0) {
								continue;
							} else {
								// An existing item with the same id is removed and the new one
								// appended, so re-sending an id moves it to the end: with ids [a,
								// b], sending a gives [b, a].
								for (int j = 0; j < playList.size(); j++) {
									if (playList.get(j).getId()
											.equals(entity.getId())) {
										playList.remove(j);
										break;
									}
								}
								playList.add(entity);
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 供外部调用接口，启动一个播放器Activity
	 * 
	 * @param playObj
	 *            movieId
	 */
	public void playVideo(JSONObject playObj) {
		if (playObj == null) {
			return;
		} else {
			// An empty or missing movieId, or one not in the list, leaves indexId at -1 and
			// nothing is started.
			String id = JSONUtil.getJSONString(playObj, "movieId", "");
			int indexId = -1;
			if (id.length() > 0) {
				for (int i = 0; i < playList.size(); i++) {
					if (playList.get(i).getId().equals(id)) {
						indexId = i;
						break;
					}
				}
				if (indexId >= 0) {
					// 启动新的页面，显示视频播放器:播放列表，id
					Intent intent = new Intent(mCtx, VideoPlayerActivity.class);
					// The player gets the whole list and the position of the requested item, e.g.
					// movieId b in [a, b, c] sends index 1.
					intent.putParcelableArrayListExtra("play_list", playList);
					intent.putExtra("play_id", indexId);
					mCtx.startActivity(intent);
					mCtx.overridePendingTransition(
							android.R.anim.slide_in_left,
							android.R.anim.slide_out_right);
				}
			}
		}
	}

	/**
	 * 供外部调用接口，删除一个或多个播放列表 当有多个的时候：每个都以movieId表示
	 * 
	 * @param obj
	 *            movieId
	 */
	public void deleteVideo(JSONObject obj) {
		if (obj == null) {
			return;
		} else {
			// 表示多个
			try {
				JSONObject delObj = new JSONObject();
				JSONArray jArray = obj.getJSONArray("attributes");
				if (jArray != null) {
					for (int i = 0; i < jArray.length(); i++) {
						delObj = JSONUtil.getJSONObject(jArray, i);
						if (delObj != null) {
							// Entries whose movieId is missing or JSON null are skipped; for the
							// rest only the first match is removed, which is enough because
							// setContent keeps ids unique.
							if (!delObj.isNull("movieId")) {
								String id = JSONUtil.getJSONString(delObj,
										"movieId", "");
								for (int j = 0; j < playList.size(); j++) {
									if (playList.get(j).getId().equals(id)) {
										playList.remove(j);
										break;
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public String getModuleName() {
		return TAG;
	}

}
