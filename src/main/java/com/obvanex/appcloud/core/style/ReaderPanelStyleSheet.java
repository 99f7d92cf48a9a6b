/*
 * Fills the e-book reader's settings, including the end-page download and link buttons, from one
 * JSON object and returns itself for chaining. The two buttons come from nested objects, and each
 * show flag goes through getFlag, which accepts booleans as well as numbers.
 */
package com.obvanex.appcloud.core.style;

import android.content.Context;

import com.obvanex.appcloud.util.JSONUtil;

import org.json.JSONObject;

/**
 * Style of the e-book reader, taken from each read() call alone. A field whose key is absent gets
 * its initial value.
 * <pre>
 * {bookUrl:"", bookTitle:"", show_footer_page:1,
 *  client_download_button:{href:"", text:"", show:1},
 *  book_link_button:{href:"", text:"", show:1}}
 * </pre>
 */
public class ReaderPanelStyleSheet {
	public String mBookUrl = "";
	public String mBookTitle = "";
	/** 结束页上的下载按钮 */
	public String mDownLoad_Href = "";
	public String mDownLoad_Text = "";
	public int mDownLoad_Show = 0;
	/** 结束页上的链接按钮 */
	public String mLink_Href = "";
	public String mLink_Text = "";
	public int mLink_Show = 0;
	/** 1 为读到最后一页后显示结束页 */
	public int mShow_footer_page = 0;
	private final Context mCtx;

	public ReaderPanelStyleSheet(Context context) {
		mCtx = context;
	}

	public ReaderPanelStyleSheet setJsonStyle(JSONObject jsonObj) {
		mBookUrl = JSONUtil.getJSONString(jsonObj, "bookUrl", "");
		mBookTitle = JSONUtil.getJSONString(jsonObj, "bookTitle", "");
		mShow_footer_page = getFlag(jsonObj, "show_footer_page", 0);

		// When a button object is missing, the lookup result is still handed to the lookups below;
		// getFlag tests for a null object itself before calling opt.
		JSONObject download = JSONUtil.getJSonObject(jsonObj, "client_download_button");
		mDownLoad_Href = JSONUtil.getJSONString(download, "href", "");
		mDownLoad_Text = JSONUtil.getJSONString(download, "text", "");
		mDownLoad_Show = getFlag(download, "show", 0);
		JSONObject link = JSONUtil.getJSonObject(jsonObj, "book_link_button");
		mLink_Href = JSONUtil.getJSONString(link, "href", "");
		mLink_Text = JSONUtil.getJSONString(link, "text", "");
		mLink_Show = getFlag(link, "show", 0);
		return this;
	}

	/** 显示开关: 1/0, true/false 都可以. */
	private static int getFlag(JSONObject jsonObj, String key, int defValue) {
		// opt gives the raw value, so a JSON true or false is caught here as a Boolean and mapped,
		// for example show:true to 1; any other value, or a null object, is left to getJSONInt
		// with the default.
		Object value = jsonObj == null ? null : jsonObj.opt(key);
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1 : 0;
		}
		return JSONUtil.getJSONInt(jsonObj, key, defValue);
	}
}
