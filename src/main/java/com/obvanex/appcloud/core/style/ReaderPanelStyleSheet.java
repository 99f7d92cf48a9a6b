package com.obvanex.appcloud.core.style;

import android.content.Context;

import com.obvanex.appcloud.util.JSONUtil;

import org.json.JSONObject;

/**
 * Style of the e-book reader, taken from the page's read() call. A field keeps its current value
 * when its key is absent.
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
		mBookUrl = JSONUtil.getJSONString(jsonObj, "bookUrl", mBookUrl);
		mBookTitle = JSONUtil.getJSONString(jsonObj, "bookTitle", mBookTitle);
		mShow_footer_page = getFlag(jsonObj, "show_footer_page", mShow_footer_page);

		JSONObject download = JSONUtil.getJSonObject(jsonObj, "client_download_button");
		if (download != null) {
			mDownLoad_Href = JSONUtil.getJSONString(download, "href", mDownLoad_Href);
			mDownLoad_Text = JSONUtil.getJSONString(download, "text", mDownLoad_Text);
			mDownLoad_Show = getFlag(download, "show", mDownLoad_Show);
		}
		JSONObject link = JSONUtil.getJSonObject(jsonObj, "book_link_button");
		if (link != null) {
			mLink_Href = JSONUtil.getJSONString(link, "href", mLink_Href);
			mLink_Text = JSONUtil.getJSONString(link, "text", mLink_Text);
			mLink_Show = getFlag(link, "show", mLink_Show);
		}
		return this;
	}

	/** 显示开关: 1/0, true/false 都可以. */
	private static int getFlag(JSONObject jsonObj, String key, int defValue) {
		Object value = jsonObj.opt(key);
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1 : 0;
		}
		return JSONUtil.getJSONInt(jsonObj, key, defValue);
	}
}
