/*
 * Holds one UI item's style as mutable JSON pieces, plus a viewId-ordered map of its content
 * items. Callers read and change these in place through the getters. clone is the only way to get
 * an independent copy: every JSON object and the map itself are rebuilt, so a copy can be edited
 * without touching the item it came from.
 */
package com.obvanex.appcloud.util;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 样式项: one UI item of a layout style (a toolbar, the webview, the gallery ...). It holds the
 * item's attributes, the content of audio/video, the default styles of the toolbar's buttons and
 * labels, and the toolbar's content items by viewId.
 */
public class LayoutStyleItem implements Cloneable {
	private JSONObject mAttributeJson = null;
	private JSONObject mContentJson = null;
	private JSONObject mButtonAttr = null;
	private JSONObject mLabelAttr = null;
	/**
	 * TreeMap keeps the keys sorted, so iteration, and with it getMapButtonsJsonObj, runs in
	 * ascending viewId order. Putting the same viewId twice replaces the earlier item.
	 */
	private Map<Integer, JSONObject> mMapButtonsJson = new TreeMap<Integer, JSONObject>();

	public JSONObject getAttributeJson() {
		return mAttributeJson;
	}

	public void setAttributeJson(JSONObject attributeJson) {
		mAttributeJson = attributeJson;
	}

	public JSONObject getContentJson() {
		return mContentJson;
	}

	public void setContentJson(JSONObject contentJson) {
		mContentJson = contentJson;
	}

	public JSONObject getButtonAttr() {
		return mButtonAttr;
	}

	public void setButtonAttr(JSONObject buttonAttr) {
		mButtonAttr = buttonAttr;
	}

	public JSONObject getLabelAttr() {
		return mLabelAttr;
	}

	public void setLabelAttr(JSONObject labelAttr) {
		mLabelAttr = labelAttr;
	}

	/**
	 * Returns the live map, not a copy, so puts and removes by a caller change this item.
	 */
	public Map<Integer, JSONObject> getMapButtonsJson() {
		return mMapButtonsJson;
	}

	/** The content items as a new array, in ascending viewId order. */
	public JSONArray getMapButtonsJsonObj() {
		// The array is new, but its elements are the map's own JSONObjects, so editing them edits
		// this item.
		JSONArray array = new JSONArray();
		Iterator<JSONObject> it = mMapButtonsJson.values().iterator();
		while (it.hasNext()) {
			array.put(it.next());
		}
		return array;
	}

	/** Deep copy: changes to the copy's JSON or button map don't touch this item. */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies only the references, so each field is then replaced. Without the new
		// TreeMap the copy would share its map with this item.
		LayoutStyleItem item = (LayoutStyleItem) super.clone();
		try {
			item.mAttributeJson = copyJson(mAttributeJson);
			item.mContentJson = copyJson(mContentJson);
			item.mButtonAttr = copyJson(mButtonAttr);
			item.mLabelAttr = copyJson(mLabelAttr);
			item.mMapButtonsJson = new TreeMap<Integer, JSONObject>();
			Iterator<Map.Entry<Integer, JSONObject>> it = mMapButtonsJson.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Integer, JSONObject> entry = it.next();
				item.mMapButtonsJson.put(entry.getKey(), copyJson(entry.getValue()));
			}
		} catch (JSONException e) {
			throw new CloneNotSupportedException(e.getMessage());
		}
		return item;
	}

	/**
	 * Copies by writing the object out as text and parsing it back, which rebuilds nested objects
	 * and arrays too; null stays null.
	 */
	private static JSONObject copyJson(JSONObject obj) throws JSONException {
		return obj == null ? null : new JSONObject(obj.toString());
	}
}
