/*
 * Turns a JSON book description into a launch of the ebook reader activity. read takes the
 * purchase flag, charge count, book id and callback, merges the JSON into the reader style sheet,
 * and builds the download and link buttons from it. It then starts the reader for a result. The
 * book id is kept for later callers of getBookid.
 */
package com.obvanex.appcloud.core.layout;

import android.content.Intent;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.EbookReaderActivity;
import com.obvanex.appcloud.core.style.ReaderPanelStyleSheet;
import com.obvanex.appcloud.ebook.PageEndAttibute;
import com.obvanex.appcloud.util.JSONUtil;

import org.json.JSONObject;

public class ReaderPanel {

	public static String TAG = "ebook";

	public ReaderPanelStyleSheet mStyle;

	private AppcloudActivity mCtx;
	private String bookid = "";

	public ReaderPanel(AppcloudActivity context) {
		mCtx = context;
		mStyle = new ReaderPanelStyleSheet(context);
	}

	public void setContent(JSONObject content) {

	}

	public void read(JSONObject json) {
		// Defaults apply when keys are missing; a null json does nothing at all.
		int has_buy=0;
		int chargesfirstnum=0; 
		String callback="";
		if (json != null) {
			has_buy = JSONUtil.getJSONInt(json, "has_buy", 0);

			chargesfirstnum = JSONUtil.getJSONInt(json, "chargesfirstnum", 0);
			// A non-zero count is shifted down by one, so 5 becomes 4, while 0 stays 0.
			if(chargesfirstnum!=0){
				chargesfirstnum=chargesfirstnum-1;
			}
			
			
			bookid = JSONUtil.getJSONString(json, "bookid", "");
			
			callback = JSONUtil.getJSONString(json, "callback", "");
				
		
			
			// The style returned by setJsonStyle replaces the field, so later calls see the merged
			// values.
			mStyle = mStyle.setJsonStyle(json);

			PageEndAttibute downloadBtn = new PageEndAttibute();
			PageEndAttibute linkBtn = new PageEndAttibute();

			downloadBtn.setBookOptHref(mStyle.mDownLoad_Href);
			downloadBtn.setBookOptName(mStyle.mDownLoad_Text);

			downloadBtn.setVisible(mStyle.mDownLoad_Show);

			linkBtn.setBookOptHref(mStyle.mLink_Href);
			linkBtn.setBookOptName(mStyle.mLink_Text);

			linkBtn.setVisible(mStyle.mLink_Show);
			
			Intent intent = new Intent(mCtx, EbookReaderActivity.class);
			intent.putExtra("bookUrl", mStyle.mBookUrl);
			intent.putExtra("bookTitle", mStyle.mBookTitle);
			intent.putExtra("client_download_button", downloadBtn);
			intent.putExtra("book_link_button", linkBtn);
			intent.putExtra("show_footer_page", mStyle.mShow_footer_page);
			intent.putExtra("has_buy", has_buy);
			intent.putExtra("chargesfirstnum", chargesfirstnum);
			intent.putExtra("callback", callback);
			

			// Request code 4 identifies this launch when the result comes back to the activity.
			mCtx.startActivityForResult(intent, 4);
			
			mCtx.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
	}

	public String getModuleName() {
		return TAG;
	}
	
	
	
	public String getBookid() {
		return bookid;
	}

	public void setBookid(String bookid) {
		this.bookid = bookid;
	}
}
