/*
 * Holds the display settings of a gallery block and overwrites them from a JSON object in
 * setJsonStyle, which returns the same instance so it can be chained after the constructor. Each
 * call merges into the values already held, so settings build up over several calls rather than
 * being reset.
 */
package com.obvanex.appcloud.core.style;

import android.content.Context;

import com.obvanex.appcloud.util.GraphicsUtil;
import com.obvanex.appcloud.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Style of a gallery block. A field keeps its current value when its key is absent.
 * <pre>
 * {style:1|2|3, layout:1|2, visible:true, column:3, width:0, height:200, top:0,
 *  selection:0, singlePic:false, interval:3000, content:[{url, small_photo, title, href, ...}]}
 * </pre>
 */
public class GalleryManagerStyleSheet {
	/** 1 九宫格, 2 普通画廊, 3 cover flow */
	public int mStyle = 1;
	/** 1 画廊在网页之上, 2 网页排在画廊下面 */
	public int mLayout = 1;
	public boolean mVisible = true;
	/** 图片列表, 从不为 null */
	public JSONArray mContent = new JSONArray();
	/** 九宫格列数 */
	public int mColumn = 3;
	/** 画廊图片的宽高(像素), 0 为满屏 */
	public int mImageWidth = 0;
	public int mImageHeight = 0;
	/** 画廊的上边距(像素) */
	public int mTopMargin = 0;
	/** 初始显示的图片 */
	public int mSelection = 0;
	/** 单图查看模式 */
	public boolean mSinglePic = false;
	/** 自动播放的间隔(毫秒) */
	public int mInterval = 3000;
	private final Context mCtx;

	public GalleryManagerStyleSheet(Context context) {
		mCtx = context;
	}

	public GalleryManagerStyleSheet setJsonStyle(JSONObject jsonObj) {
		mStyle = JSONUtil.getJSONInt(jsonObj, "style", mStyle);
		mLayout = JSONUtil.getJSONInt(jsonObj, "layout", mLayout);
		mVisible = JSONUtil.getJSONBoolean(jsonObj, "visible", mVisible);
		// The current array is the default, so an absent content key keeps the old list; the null
		// check afterwards keeps mContent non-null whatever the lookup returns.
		mContent = JSONUtil.getJSONArray(jsonObj, "content", mContent);
		if (mContent == null) {
			mContent = new JSONArray();
		}
		mColumn = JSONUtil.getJSONInt(jsonObj, "column", mColumn);
		// The size keys are tested with has() first, so an absent key leaves the earlier pixel
		// value instead of replacing it with getDimension(0); a present key always goes through
		// GraphicsUtil.getDimension.
		if (jsonObj.has("width"))
			mImageWidth = GraphicsUtil.getDimension(JSONUtil.getJSONInt(jsonObj, "width", 0));
		if (jsonObj.has("height"))
			mImageHeight = GraphicsUtil.getDimension(JSONUtil.getJSONInt(jsonObj, "height", 0));
		if (jsonObj.has("top"))
			mTopMargin = GraphicsUtil.getDimension(JSONUtil.getJSONInt(jsonObj, "top", 0));
		mSelection = JSONUtil.getJSONInt(jsonObj, "selection", mSelection);
		mSinglePic = JSONUtil.getJSONBoolean(jsonObj, "singlePic", mSinglePic);
		mInterval = JSONUtil.getJSONInt(jsonObj, "interval", mInterval);
		return this;
	}
}
