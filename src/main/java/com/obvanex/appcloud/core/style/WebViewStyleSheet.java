/*
 * Holds display options for a web view and overwrites them from a JSON style string. The field
 * initializers are the defaults, and parseJsonStyle replaces only what its lookups return. The
 * helpers get each field's current value as their third argument, and the method returns the same
 * object so the call can be chained after construction.
 */
package com.obvanex.appcloud.core.style;

import android.content.Context;

import com.obvanex.appcloud.util.GlobalConst;
import com.obvanex.appcloud.util.JSONUtil;

import org.json.JSONObject;

/**
 * Options are public mutable fields that callers read directly after parsing.
 */
public class WebViewStyleSheet {
	public boolean visible = true;												// 控件显示或隐藏
	public boolean pullToRefreshEnabled = true;									// 是否支持下拉刷新
	public int pullToRefreshMode = 1;											// 按拉的方向区分
	public String pullDownCallbackJS = null;									// 下拉加载数据时回调函数
	public String pullUpCallbackJS = null;										// 上拉加载更多数据时回调函数

	public String pullUpText = "上拉获取更多";
	public String pullUpRefreshingText = "努力加载中";
	public String releaseUpText = "松开加载数据";
	
	public int bgColor = 0x00000000;                                            // 背景色
	
	public boolean mHardwareAccelerated = false;								// 硬件加速
	public boolean mEnableScrollToFinish = true;								// 是否启用scrollToFinish
	
	public boolean enLarge = false; 				//放大缩小
	
	public String backJs = null;
	public boolean frontTouch = false;
	
	/**
	 * The context argument is accepted but not stored or read.
	 */
	public WebViewStyleSheet( Context context ) {
	}
	
	/**
	 * If the string does not yield a JSON object, no field changes and the unchanged object is
	 * returned.
	 */
	public WebViewStyleSheet parseJsonStyle(String jsonstyle) {
		JSONObject jsonObj = JSONUtil.getJsonObjectFromString(jsonstyle);
		if( jsonObj != null ) {
			this.visible = JSONUtil.getJSONBoolean( jsonObj, "visible", this.visible);
			this.mEnableScrollToFinish = JSONUtil.getJSONBoolean( jsonObj, "enableScrollToFinish", this.mEnableScrollToFinish);
			
			this.pullToRefreshEnabled = JSONUtil.getJSONBoolean( jsonObj, "pullToRefreshEnabled", this.pullToRefreshEnabled);
			// Unlike the other keys, bgColor gets an empty string as its fallback rather than the
			// current colour, so bgColor is reassigned from parseHexStr on every successful parse,
			// even when the key is absent.
			String colorString = JSONUtil.getJSONString(jsonObj, "bgColor", "");
			this.bgColor = GlobalConst.parseHexStr(colorString);
			this.pullToRefreshMode = JSONUtil.getJSONInt( jsonObj, "pullToRefreshMode", this.pullToRefreshMode);
			this.pullDownCallbackJS = JSONUtil.getJSONString( jsonObj, "pullDownCallbackJS", this.pullDownCallbackJS);
			this.pullUpCallbackJS = JSONUtil.getJSONString( jsonObj, "pullUpCallbackJS", this.pullUpCallbackJS);
			
			this.pullUpText = JSONUtil.getJSONString( jsonObj, "pullUpText", this.pullUpText);
			this.pullUpRefreshingText = JSONUtil.getJSONString( jsonObj, "pullUpRefreshingText", this.pullUpRefreshingText);
			
			this.mHardwareAccelerated = JSONUtil.getJSONBoolean(jsonObj, "hardwareAccelerated",this.mHardwareAccelerated);
			
			this.releaseUpText = JSONUtil.getJSONString( jsonObj, "releaseUpText", this.releaseUpText);
			this.enLarge = JSONUtil.getJSONBoolean( jsonObj, "enlarge", this.enLarge);
			// The org.json lookups give null for a missing gobacktotarget and false for a missing
			// frontTouch, so earlier values of these two fields are not kept.
			this.backJs = jsonObj.optString("gobacktotarget",null);
			this.frontTouch = jsonObj.optBoolean("frontTouch", false);
		}
		return this;
	}
}
