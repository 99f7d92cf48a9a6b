/*
 * Loads the region tree from the bundled region.json once, in the constructor, and serves the
 * three cascading pick lists from it. getCities and getDistricts turn a list position back into a
 * JSON entry through getEntry, which undoes the prompt offset that toList adds, so positions from
 * the returned lists can be passed straight back. If loading fails, the tree stays empty:
 * provinces come back empty and the lower lists hold only the prompt.
 */
package com.obvanex.appcloud.core.appui.clazz.region;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 省/市/区县数据, 读自 assets/region.json:
 * [{"name":"省","cities":[{"name":"市","districts":["区县", ...]}, ...]}, ...]
 * <p>
 * 多于一项的列表第0项为"请选择", 真实数据从第1项开始; 只有一项时直接返回该项; 没有数据时返回空列表.
 * 参数中的索引都是这些列表中的位置.
 */
public class RegionParser {
	private static final String TAG = "RegionParser";
	private static final String REGION_FILE = "region.json";
	private static final String PLEASE_CHOOSE = "请选择";

	/**
	 * Starts as an empty array so every getter still works when loading fails.
	 */
	private JSONArray mProvinces = new JSONArray();

	public RegionParser(Context context) {
		InputStream in = null;
		try {
			in = context.getAssets().open(REGION_FILE);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			// The whole stream is read before decoding, so a multi-byte UTF-8 character split
			// across two 4096-byte chunks still decodes correctly.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			mProvinces = new JSONArray(new String(out.toByteArray(), "UTF-8"));
		} catch (Exception e) {
			Log.e(TAG, "read region data fail: " + e.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public List<String> getProvinces() {
		return toList(mProvinces);
	}

	public List<String> getCities(int provinceIndex) {
		JSONObject province = getEntry(mProvinces, provinceIndex);
		if (province == null) {
			// 尚未选择省份: 城市列表只有提示项, 保证区县列表也能建立
			return placeholder();
		}
		return toList(province.optJSONArray("cities"));
	}

	public List<String> getDistricts(int provinceIndex, int cityIndex) {
		JSONObject province = getEntry(mProvinces, provinceIndex);
		JSONObject city = province == null ? null : getEntry(province.optJSONArray("cities"), cityIndex);
		if (city == null) {
			return placeholder();
		}
		return toList(city.optJSONArray("districts"));
	}

	/** 列表位置对应的数据项; 提示项或越界时为 null */
	private JSONObject getEntry(JSONArray array, int position) {
		if (array == null) {
			return null;
		}
		// Undoes the prompt offset. With three provinces the list is [prompt, p0, p1, p2], so
		// position 2 gives index 1 (p1), and position 0 gives -1, for which optJSONObject returns
		// null. A one-entry array has no prompt, so its position 0 is index 0.
		int index = array.length() > 1 ? position - 1 : position;
		return array.optJSONObject(index);
	}

	private List<String> toList(JSONArray array) {
		List<String> list = new ArrayList<String>();
		int count = array == null ? 0 : array.length();
		if (count > 1) {
			list.add(PLEASE_CHOOSE);
		}
		for (int i = 0; i < count; i++) {
			Object item = array.opt(i);
			if (item instanceof JSONObject) {
				list.add(((JSONObject) item).optString("name"));
			} else {
				list.add(String.valueOf(item));
			}
		}
		return list;
	}

	private List<String> placeholder() {
		List<String> list = new ArrayList<String>();
		list.add(PLEASE_CHOOSE);
		return list;
	}
}
