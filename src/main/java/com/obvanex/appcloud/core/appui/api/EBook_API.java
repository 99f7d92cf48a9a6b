/*
 * Opens the e-book reader from a web page and tells the page when reading stops at a paid chapter.
 * read parses the page's JSON and hands it to the ReaderPanel on the UI thread. When the reader
 * comes back, onActivityResult takes the book id the panel reports and passes it to the page's
 * callback as a JavaScript call run through the schema processor.
 */
package com.obvanex.appcloud.core.appui.api;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.layout.ReaderPanel;
import com.obvanex.appcloud.util.JSONUtil;

import org.json.JSONObject;

/** 电子书 - API
 * 页面调用 read 打开阅读界面; 读到收费章节时阅读界面返回页面的 callback, 这里以书的 id 调用它.
 */
public class EBook_API extends Base_API {
	public static String TAG = EBook_API.class.getSimpleName();
	public static String INTERFACE_NAME = "ebook";
	/** 阅读界面的请求码, 与 ReaderPanel 中的一致 */
	private static final int REQUEST_READ = 4;

	public ReaderPanel mReaderPanel;

	public EBook_API(AppcloudActivity context) {
		super(context);
		mReaderPanel = new ReaderPanel(context);
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	/**
	 * 打开电子书
	 * @param jsonString {bookUrl, bookTitle, has_buy, chargesfirstnum, bookid, callback,
	 *                   show_footer_page, client_download_button, book_link_button}
	 */
	public void read(String jsonString) {
		final JSONObject jsonObject = JSONUtil.getJsonObjectFromString(jsonString);
		// Text that does not parse is ignored, and no reader opens.
		if (jsonObject == null) {
			return;
		}
		// ReaderPanel.read is posted to the UI thread, so read may be called from a non-UI thread.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mReaderPanel.read(jsonObject);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the paid-chapter stop returns RESULT_OK with the page's callback; a plain back
		// returns RESULT_CANCELED.
		if (requestCode == REQUEST_READ && resultCode == Activity.RESULT_OK && data != null) {
			String callback = data.getStringExtra("callback");
			if (!TextUtils.isEmpty(callback)) {
				// With callback "onPay" and book id 12 this builds javascript:onPay("12"); quote
				// escapes the id as a JSON string, so quotes or backslashes in it stay inside the
				// argument.
				String href = "javascript:" + callback + "(" + JSONObject.quote(mReaderPanel.getBookid()) + ")";
				mSchemaProcessing.dealWithCommand(href, "");
			}
		}
	}
}
