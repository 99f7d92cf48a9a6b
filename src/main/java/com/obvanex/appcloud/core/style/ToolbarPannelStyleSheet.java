/*
 * Parses a JSON style object into the public fields for a toolbar panel: identity, background,
 * height, visibility, a row and column grid with alignment, an enable flag and a popup animation
 * style. setJsonStyle uses each field's current value as the fallback for its key. clone copies
 * the public fields by reflection into a new sheet on the same context.
 */
package com.obvanex.appcloud.core.style;

import android.content.Context;

import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.util.GlobalConst;
import com.obvanex.appcloud.util.GraphicsUtil;
import com.obvanex.appcloud.util.JSONUtil;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class ToolbarPannelStyleSheet {
	public boolean mSingleton = false;
	public int mIdentifier = -1;
	public int mType = -1;
	public int mBgColor = -2;
	public String mBgImg = null;
	public int mHeight = 0;
	public boolean mVisible = false;
	
	//for button layout
	public int mRow = 1;
	public int mColumn = 5;
	public int mLayout = 0;
	public int mAlign = 3;
	private final Context mCtx;

	public boolean mEnable = false;
	/**
	 * Set from a style resource by default and never read from JSON, so only clone or direct
	 * assignment change it.
	 */
	public int mAnimStyle = R.style.mypopwindow_anim_style;

	public ToolbarPannelStyleSheet(Context context) {
		mCtx = context;
	}

	/**
	 * Unlike the tab button sheet there is no null check, and jsonObj.has is called directly, so
	 * callers must pass a non-null object.
	 */
	public ToolbarPannelStyleSheet setJsonStyle(JSONObject jsonObj) {
		mSingleton = JSONUtil.getJSONBoolean(jsonObj, "singleton", mSingleton);
		mIdentifier = JSONUtil.getJSONInt(jsonObj, "identifier", mIdentifier);
		mType = JSONUtil.getJSONInt(jsonObj, "type", mType);
		if(jsonObj.has("bgColor"))
			mBgColor = GlobalConst.parseHexStr(JSONUtil.getJSONString(jsonObj, "bgColor", null));
		mBgImg = JSONUtil.getJSONString(jsonObj, "bgImg", mBgImg);

		// Height changes only when the key is present; the JSON value is converted by
		// getDimension.
		if(jsonObj.has("height"))
			mHeight = GraphicsUtil.getDimension(JSONUtil.getJSONInt(jsonObj, "height", 0));

		mVisible = JSONUtil.getJSONBoolean(jsonObj, "visible", mVisible);
		
		mRow = JSONUtil.getJSONInt(jsonObj, "row", mRow);
		mColumn = JSONUtil.getJSONInt(jsonObj, "column", mColumn);
		mLayout = JSONUtil.getJSONInt(jsonObj, "layout", mLayout);
		mAlign = JSONUtil.getJSONInt(jsonObj, "align", mAlign);
		mEnable = JSONUtil.getJSONBoolean(jsonObj, "enable", mEnable);

		return this;
	}

	/**
	 * Copies public fields by reflection; any field that cannot be set, such as a final one, is
	 * skipped by the empty catch.
	 */
	@Override
	public ToolbarPannelStyleSheet clone() {
		ToolbarPannelStyleSheet rtn = new ToolbarPannelStyleSheet(mCtx);
		Field[] fields = this.getClass().getFields();
		for (int i = 0; i < fields.length; i++) {
			try {
				fields[i].set(rtn, fields[i].get(this));
			} catch (Exception e) {
			}
		}
		return rtn;
	}
}
