/*
 * Wraps org.json lookups so callers get a default instead of exceptions. It also builds an array
 * from either an array or an object of named entries, turns a JSON array into an int[], and parses
 * strings into JSON containers.
 */
package com.obvanex.appcloud.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Null-safe JSON getters: a null container, a missing key or a value of the wrong kind gives the
 * default (or null). Nothing here throws.
 */
public class JSONUtil {

	public static String getJSONString(JSONObject o, String key, String def) {
		// isNull is true both for a missing key and for an explicit JSON null.
		if (o == null || o.isNull(key)) {
			return def;
		}
		// Any value kind is turned into a string, so the number 5 gives "5".
		return o.opt(key).toString();
	}

	public static String getJSONString(JSONArray a, int index, String def) {
		if (a == null || a.isNull(index)) {
			return def;
		}
		return a.opt(index).toString();
	}

	public static int getJSONInt(JSONObject o, String key, int def) {
		// optInt also converts numeric strings, so "12" gives 12; a value that is not a number
		// gives def.
		return o == null ? def : o.optInt(key, def);
	}

	public static int getJSONInt(JSONArray a, int index, int def) {
		return a == null ? def : a.optInt(index, def);
	}

	public static boolean getJSONBoolean(JSONObject o, String key, boolean def) {
		return o == null ? def : o.optBoolean(key, def);
	}

	public static float getJSONFloat(JSONArray a, int index, float def) {
		return a == null ? def : (float) a.optDouble(index, def);
	}

	public static JSONArray getJSONArray(JSONObject o, String key, JSONArray def) {
		// A value that is present but not an array also gives def.
		JSONArray array = o == null ? null : o.optJSONArray(key);
		return array == null ? def : array;
	}

	/**
	 * 兼容两种写法：数组，或以名字为键的对象（取其各个值）
	 */
	public static JSONArray getJSONArrayTwoWay(JSONObject o, String key) {
		if (o == null) {
			return null;
		}
		JSONArray array = o.optJSONArray(key);
		JSONObject obj = o.optJSONObject(key);
		// Only when the key holds an object instead of an array are its values copied out; a key
		// holding neither gives null.
		if (array == null && obj != null) {
			array = new JSONArray();
			Iterator<?> keys = obj.keys();
			while (keys.hasNext()) {
				// Keys are dropped; only the values are kept, in the order keys() returns them.
				array.put(obj.opt(keys.next().toString()));
			}
		}
		return array;
	}

	public static int[] getJSONIntArray(JSONArray a) {
		if (a == null) {
			return null;
		}
		int[] values = new int[a.length()];
		for (int i = 0; i < values.length; i++) {
			// Entries that are not numbers become 0.
			values[i] = a.optInt(i);
		}
		return values;
	}

	public static JSONObject getJSONObject(JSONArray a, int index) {
		return a == null ? null : a.optJSONObject(index);
	}

	public static JSONObject getJSonObject(JSONObject o, String key) {
		return o == null ? null : o.optJSONObject(key);
	}

	public static JSONObject getJsonObjectFromString(String s) {
		if (s == null || s.length() == 0) {
			return null;
		}
		try {
			// Malformed JSON gives null rather than an exception.
			return new JSONObject(s);
		} catch (JSONException e) {
			return null;
		}
	}

	public static JSONArray getJsonArrayFromString(String s) {
		if (s == null || s.length() == 0) {
			return null;
		}
		try {
			return new JSONArray(s);
		} catch (JSONException e) {
			return null;
		}
	}
}
