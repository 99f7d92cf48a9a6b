/*
 * Turns three built-in layout names into UIAttribute objects whose attribute is a JSON string
 * describing the page, so they can be handled like layouts defined elsewhere. isLocalNode tells
 * callers whether a url is one of these names, and wrapNodeAttri builds the matching description,
 * comparing names without regard to case. The default node yields a header toolbar, the webview
 * node only a visible web view, and the downloader node a header with back and delete buttons plus
 * a downloader view, with the web view hidden. The downloader description is built in two steps:
 * wrapHeaderNode stores a header JSON string, then wrapDldMgrLayout parses it back and adds its
 * own keys.
 */
package com.obvanex.appcloud.core.layout;

import android.util.Log;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.AppMain;
import com.obvanex.appcloud.core.appui.beans.UIAttribute;
import com.obvanex.appcloud.util.GlobalConst;
import com.obvanex.appcloud.util.LayoutStyle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于生成一些应用内置的原生layout布局
 *
 */
public class LocalNodeWrapper {
	public static final String NODE_DOWNLOADER = "downloader_layout";//下载管理layout节点
	public static final String NODE_DEFAULT = "default_layout";//默认内部layout节点
	public static final String NODE_WEBVIEW = "only_webview_layout";//不显示工具栏的layout节点
	public static final String TAG = "LocalNodeWrapper";
	/**
	 * 判断是不是一个内部layout url地址
	 */
	public static boolean isLocalNode(String url) {
		// url must be non-null; the comparison ignores case, as wrapNodeAttri's does.
		return url.equalsIgnoreCase(NODE_DEFAULT) 
				|| url.equalsIgnoreCase(NODE_WEBVIEW) 
				|| url.equalsIgnoreCase(NODE_DOWNLOADER);
	}

	public static UIAttribute wrapNodeAttri(AppcloudActivity context,String node) {
		// The url is always set; for a name none of the branches match, the attribute is left
		// unset.
		UIAttribute result = new UIAttribute();
		result.setUrl(node);
		if(node.equalsIgnoreCase(NODE_DEFAULT)) {
			Log.i(TAG, "wrap default layout");
			wrapEmptyNode(context, result);
		} else if(node.equalsIgnoreCase(NODE_WEBVIEW)) {
			Log.i(TAG, "wrap webview layout");
			wrapWebviewNode(result);
		} else if(node.equalsIgnoreCase(NODE_DOWNLOADER)) {
			Log.i(TAG, "wrap download_mgr layout");
			wrapDldMgrLayout(result);
		}		
		return result;
	}
	/**
	 * 自定生成一个不显示toolbar的layout
	 * @param uiAttribute
	 */
	private static void wrapWebviewNode(UIAttribute uiAttribute) {
		// Only the web view key is written, with no toolbar entry, so the page shows no toolbar.
		JSONObject uiAttri = new JSONObject();
		JSONObject webView = new JSONObject();
		try {
			webView.put("visible", true);
			webView.put("bgColor", "0xffffffff");
			uiAttri.put(LayoutStyle.WEBVIEW_KEY, webView);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		uiAttribute.setAttribute(uiAttri.toString());
	}
	
	/**
	 * Resulting shape: TOOLBAR_KEY → {"top": {"type": header, "content": [back button, title]}},
	 * where the back button is present only when context is not AppMain.
	 */
	private static void wrapEmptyNode(AppcloudActivity context,UIAttribute uiAttribute) {
		JSONObject uiAttri = new JSONObject();
		JSONObject title = new JSONObject();
		JSONObject leftBtn = new JSONObject();
		JSONArray contentArray = new JSONArray();
		JSONObject headerItem= new JSONObject();
		JSONObject headerToolbar = new JSONObject();
		try {
			
			// The title has no text field here, unlike the downloader header.
			title.put("viewId", 3);
			title.put("layout", TabButton.LAYOUT_CENTER);
			title.put("buttonType", TabButton.BUTTON_NO_BG);
			title.put("context", GlobalConst.UI_ITEM_HEADER);
			//非AppMain时才显示后退按钮
			if(!(context instanceof AppMain)){
				leftBtn.put("viewId", 1);
				leftBtn.put("layout", TabButton.LAYOUT_LEFT);
				leftBtn.put("buttonType", TabButton.BUTTON_BACK);
				leftBtn.put("context", GlobalConst.UI_ITEM_HEADER);
				// Put in the array before the title, so for a non-AppMain context the back button
				// comes first in content.
				contentArray.put(leftBtn);
			}
			contentArray.put(title);
			
			headerItem.put("type", GlobalConst.UI_ITEM_HEADER);
			headerItem.put("content", contentArray);
			
			headerToolbar.put("top", headerItem);
			uiAttri.put(LayoutStyle.TOOLBAR_KEY, headerToolbar);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.i(TAG,"insert default node exception:" + e.getMessage());
		}
		if(uiAttri != null) {
			uiAttribute.setAttribute(uiAttri.toString());
		}
		
	}
	/**
	 * 自定在一个标题栏
	 * @param uiAttribute
	 */
	private static void wrapHeaderNode(UIAttribute uiAttribute) {
		// Builds the downloader page's header: a title with fixed text, a back button and a delete
		// button whose href is an internal command.
		JSONObject uiAttri = new JSONObject();
		JSONObject rightBtn = new JSONObject();
		JSONObject title = new JSONObject();
		JSONObject leftBtn = new JSONObject();
		JSONArray contentArray = new JSONArray();
		JSONObject headerItem= new JSONObject();
		JSONObject headerToolbar = new JSONObject();
		try {
			
			title.put("viewId", 3);
			title.put("layout", TabButton.LAYOUT_CENTER);
			title.put("buttonType", TabButton.BUTTON_NO_BG);
			title.put("context", GlobalConst.UI_ITEM_HEADER);
			title.put("text", "下载管理");
			rightBtn.put("viewId", 2);
			rightBtn.put("layout", TabButton.LAYOUT_RIGHT);
			rightBtn.put("context", GlobalConst.UI_ITEM_HEADER);
			rightBtn.put("href", GlobalConst.SCHEMA_COMMAND_INTERNAL + "downloader.delete()");
			rightBtn.put("icon", GlobalConst.LOCAL_DRAWABLE_PREFIX + "delete");
			
			leftBtn.put("viewId", 1);
			leftBtn.put("layout", TabButton.LAYOUT_LEFT);
			leftBtn.put("buttonType", TabButton.BUTTON_BACK);
			leftBtn.put("context", GlobalConst.UI_ITEM_HEADER);
			
			// Order in content is title, back, delete, with viewIds 3, 1 and 2.
			contentArray.put(title);
			contentArray.put(leftBtn);
			contentArray.put(rightBtn);
				
			headerItem.put("type", GlobalConst.UI_ITEM_HEADER);
			headerItem.put("content", contentArray);
			
			headerToolbar.put("top", headerItem);
			uiAttri.put(LayoutStyle.TOOLBAR_KEY, headerToolbar);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.i(TAG,"insert default node exception:" + e.getMessage());
		}
		if(uiAttri != null) {
			uiAttribute.setAttribute(uiAttri.toString());
		}

		
	}
	/**
	 * 用于显示文件下载管理layout
	 * @param uiAttribute
	 */
	private static void wrapDldMgrLayout(UIAttribute uiAttribute) {
		// Relies on wrapHeaderNode having just stored its JSON, which is parsed back here so the
		// header and the new keys end up in one object.
		wrapHeaderNode(uiAttribute);
		JSONObject uiAttri = null;
		try {
			// If parsing fails, uiAttri stays null and the header-only attribute already stored is
			// kept.
			uiAttri = new JSONObject(uiAttribute.getAttribute());
			JSONObject downloadView = new JSONObject();
			// An empty object: only the key's presence is set here.
			uiAttri.put(LayoutStyle.DOWNLOADERVIEW_KEY, downloadView);
			
			JSONObject webViewJson = new JSONObject();
			webViewJson.put("visible", false);
			uiAttri.put(LayoutStyle.WEBVIEW_KEY, webViewJson);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.i(TAG,"insert default node exception:" + e.getMessage());
		}
		if(uiAttri != null) {
			uiAttribute.setAttribute(uiAttri.toString());
		}
	}

}
