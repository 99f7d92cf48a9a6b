/*
 * Holds the UI style data for one activity: a static global map of style items, keyed by
 * GlobalConst UI item ids and parsed from a global UIAttribute, and a per-instance node map. The
 * node map is replaced by the map an AsynCloneTask hands back, with the current node's attribute
 * merged over it. parseStyle sends one JSON attribute through per-component parsers, each of which
 * creates, merges, hides or removes a map entry. setDisplay then pushes every entry to its
 * matching interface, mostly through runOnUiThread. Script calls change toolbar and button styles
 * on a clone of their own, which waits while a node's layout clone is pending, and mergeStyle
 * fills in only the keys the newer JSON lacks.
 */
package com.obvanex.appcloud.util;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.api.Audio_API;
import com.obvanex.appcloud.core.appui.api.Gallery_API;
import com.obvanex.appcloud.core.appui.api.ToolPanelAPI;
import com.obvanex.appcloud.core.appui.beans.UIAttribute;
import com.obvanex.appcloud.core.appui.clazz.JavascriptInterface;
import com.obvanex.appcloud.core.appui.clazz.JavascriptInterfaceList;
import com.obvanex.appcloud.core.layout.LocalNodeWrapper;
import com.obvanex.appcloud.core.layout.SideMenuPanel;
import com.obvanex.appcloud.core.layout.VideoManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayoutStyle {
	
	/**
	 * Static, so every LayoutStyle instance shares it. Toolbar, label and button styles all live
	 * here under their identifier or context id, beside the fixed component ids such as
	 * UI_ITEM_VIDEO.
	 */
	private static Map<Integer,LayoutStyleItem> mGlobalLayoutItemList = new HashMap<Integer, LayoutStyleItem>();//须合成的
	/**
	 * The last attribute given to initGlobalLayoutStyle; onSaveInstanceState writes it to the
	 * Bundle under "outstate".
	 */
	private static UIAttribute mGlobalAttr = null;// 全局attribute
	/**
	 * The current node's styles. Clone callbacks replace it whole, and setDisplay, the display
	 * helpers and getButtonStyle read it.
	 */
	private Map<Integer,LayoutStyleItem> mNodeLayoutItemList = new HashMap<Integer, LayoutStyleItem>(); //合成之后的
	
	/**
	 * The monitor that initGlobalLayoutStyle, the layout clone callback and both clone methods
	 * synchronize on.
	 */
	private LayoutStyle mLayoutStyle = this;//同步锁
	private AppcloudActivity mCtx = null;
	public static String ATTRIBUTES_KEY = "attributes";
	public static String BUTTON_KEY = "button";
	public static String TOOLBAR_KEY = "toolbar";
	public static String CONTENT_KEY = "content";
	public static String LABEL_KEY = "label";
	public static String PLAYER_KEY = "audio";
	public static String GALLERY_KEY = "gallery";
	public static String BGIMAGE_KEY = "bgimage";
	public static String MASK_KEY = "mask"; 
	public static String WEBVIEW_KEY = "webview";
	public static String ADSVIEW_KEY = "adsview";
	public static String VIDEO_KEY = "video";
	public static String CONFIG_KEY = "config";
	/**
	 * Read only by isSingleton, from an item's attribute JSON; a true value makes parseStyleVideo
	 * hide a video entry instead of removing it.
	 */
	private static String SINGLETON_KEY = "singleton"; // 配置项中是否常驻的 key;
	public static String SLIDE_MENU_KEY="slide";
	public static String COMMENT_KEY="commentBar";
	public static String DOWNLOADERVIEW_KEY="downloaderview";
	public static String SHOTCUT_KEY="quick_entrance";
	
	/**
	 * Copied once from the activity in the constructor, so the activity's mInterfaceList must
	 * already be set when this object is built.
	 */
	private JavascriptInterfaceList javascriptInterfaceList;
	/**
	 * The clone for a script-driven toolbar or button change; a newer request cancels and replaces
	 * it.
	 */
	private AsynCloneTask mAsynCloneTask = null;
	/**
	 * Non-null only while a node layout clone is pending; the script methods check it to decide
	 * whether to start their clone now or later.
	 */
	private AsynCloneTask mLayoutCloneTask = null;
	private final String TAG = "LayoutStyle";
	public LayoutStyle(AppcloudActivity ctx){
		this.mCtx = ctx;
		javascriptInterfaceList = mCtx.mInterfaceList;
	}
	
	/****** 作为全局默认layoutStyle、包括configJson **************/
	public void initGlobalLayoutStyle(UIAttribute attr) {
		if (attr!= null) {
			mGlobalAttr = attr;
			synchronized (mLayoutStyle) {
				mGlobalLayoutItemList.clear();
				parseStyle(mGlobalLayoutItemList, attr);				
			}
		}
	}
	//保存样式
	public void onSaveInstanceState(Bundle outState){
		// Nothing is written when no global attribute exists yet; putSerializable needs
		// UIAttribute to be Serializable, which the cast on restore also relies on.
		if(mGlobalAttr != null){
			outState.putSerializable("outstate", mGlobalAttr);
		}
	}
	//恢复样式信息
	public void onRestoreInstanceState(Bundle savedInstanceState){
		// With no saved entry, getSerializable yields null and initGlobalLayoutStyle then leaves
		// the global map untouched.
		mGlobalAttr = (UIAttribute)savedInstanceState.getSerializable("outstate");
		initGlobalLayoutStyle(mGlobalAttr);
	}
	//设置样式并显示
	public void setLayoutStyle(final UIAttribute attr){ 
		// Cancels a layout clone still pending so that only the latest node's callback runs.
		// setToolbarStyleByJs and setBtnStyleByJs keep their own clone, which waits for this one.
		if(mLayoutCloneTask!=null){
			mLayoutCloneTask.cancel(true);
			mLayoutCloneTask = null;
		}
		// Progress goes to 95 before the clone runs and to 100 once the clone callback gets a
		// result.
		mCtx.mInterfaceList.splash_API.setProgress(95);
		// Callback: it clears mLayoutCloneTask first, so script requests that arrive later start
		// at once. It then adopts the cloned map, merges attr over it and displays, all under the
		// lock. A null result shows nothing and leaves a waiting script clone unstarted.
		mLayoutCloneTask = new AsynCloneTask(AsynCloneTask.STYLE_GLOBAL, this, new AsynCloneTask.onCloneCompleteCallback() {
			@Override
			public void onCloneComplete(Object object) {
				mLayoutCloneTask = null;
				if(object!=null){
					// The destroyed check guards only the synchronized block; the waiting-script
					// start below runs either way.
					if(mCtx.mActDestroyed == false)
					synchronized (mLayoutStyle) {
						mNodeLayoutItemList = (Map)object;
						mCtx.mInterfaceList.splash_API.setProgress(100);
						parseStyle(mNodeLayoutItemList, attr);	
						mCtx.mInterfaceList.splash_API.stopStartAnim();
						setDisplay();	
					}
					// A script's clone asked for meanwhile starts now, on this node's styles.
					if(mAsynCloneTask!=null && mAsynCloneTask.getStatus() == AsyncTask.Status.PENDING){
						mAsynCloneTask.execute();
					}
				}
			}
		});
		mLayoutCloneTask.execute();
	}
	
	//根据当前节点相关样式进行显示
	public void setDisplay(){
		// onSwitchNode runs before any component is updated. A component missing from the node map
		// is handled per helper: the ads view is hidden, the webview gets null, the background
		// gets whatever bg and mask keys exist (possibly "{}"), and the others are left as they
		// were.
		javascriptInterfaceList.onSwitchNode(); //用于设置标记
		//设置toolbar panel
		setDisplayToolbar();
		setDisplayAudio();
		setDisplayVideo();
		//其他相关的组建进行更新
		//设置图集
		setDisplayGallery();
		//设置背景图和蒙板
		setDisplayBgImgAndMask();
		//设置WEBVIEW
		setDisplayWebView();
		//设置广告条
		setDisplayAds();
		setDisplayComment();
		setDisplayDownloaderView();
		setDisplayShotcut();
	}
	/**
	 * Runs on the calling thread; getContentJson is null when the node's video JSON carried no
	 * content array.
	 */
	private void setDisplayVideo(){
		if(mNodeLayoutItemList.containsKey(GlobalConst.UI_ITEM_VIDEO)){
			LayoutStyleItem item = mNodeLayoutItemList.get(GlobalConst.UI_ITEM_VIDEO);
			VideoManager videoManager = javascriptInterfaceList.video_API.mVideoManager;
			videoManager.setContent(item.getContentJson());
		}
	}

	
	/**
	 * Reads the nested ATTRIBUTES_KEY object because parseStyleAdView stores the ad JSON wrapped
	 * as {attributes: ...}.
	 */
	private void setDisplayAds(){
		Log.i("LayoutStyle", "start setAds");
		if(mNodeLayoutItemList.containsKey(GlobalConst.UI_ITEM_ADSVIEW)){
			LayoutStyleItem item = mNodeLayoutItemList.get(GlobalConst.UI_ITEM_ADSVIEW);
			JSONObject jsonObject = item.getAttributeJson();
			final JSONObject jsonObjectAttri = JSONUtil.getJSonObject(jsonObject, LayoutStyle.ATTRIBUTES_KEY);
			mCtx.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mCtx.mInterfaceList.adViewAPI.setAttribute(jsonObjectAttri);
				}
			});
		}else{
			mCtx.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mCtx.mInterfaceList.adViewAPI.hideAdsView();
				}
			});
		}
	}
	
	/**
	 * Same wrapped shape as the ads view; with no downloader entry nothing is called, so the view
	 * keeps its earlier state.
	 */
	private void setDisplayDownloaderView(){
		Log.i("LayoutStyle", "start setDownloaderView");
		if(mNodeLayoutItemList.containsKey(GlobalConst.UI_ITEM_DOWNLOADER)){
			LayoutStyleItem item = mNodeLayoutItemList.get(GlobalConst.UI_ITEM_DOWNLOADER);
			JSONObject jsonObject = item.getAttributeJson();
			final JSONObject jsonObjectAttri = JSONUtil.getJSonObject(jsonObject, LayoutStyle.ATTRIBUTES_KEY);
			mCtx.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mCtx.mInterfaceList.download_API.setAttribute(jsonObjectAttri);
				}
			});
		}
	}
	
	/**
	 * Sends the attribute JSON as parseStyleShotcut stored it, with no wrapper key.
	 */
	private void setDisplayShotcut(){
		Log.i("LayoutStyle", "start setShotcut");
		if(mNodeLayoutItemList.containsKey(GlobalConst.UI_ITEM_SHOTCUT)){
			LayoutStyleItem item = mNodeLayoutItemList.get(GlobalConst.UI_ITEM_SHOTCUT);
			final JSONObject jsonObject = item.getAttributeJson();
			mCtx.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mCtx.mInterfaceList.shotcutAPI.setStyle(jsonObject);
				}
			});	
		}
	}
	
	
	/**
	 * Unwraps the COMMENT_KEY object that parseStyleComment builds around the merged comment
	 * style.
	 */
	private void setDisplayComment(){
		if(mNodeLayoutItemList.containsKey(GlobalConst.UI_ITEM_COMMENT)){
			LayoutStyleItem item = mNodeLayoutItemList.get(GlobalConst.UI_ITEM_COMMENT);
			JSONObject jsonObject = item.getAttributeJson();
			final JSONObject jsonObjectAttri = JSONUtil.getJSonObject(jsonObject, LayoutStyle.COMMENT_KEY);
			mCtx.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mCtx.mInterfaceList.commentAPI.setAttribute(jsonObjectAttri);
				}
			});
		}
	}
	//设置WEBVIEW
	private void setDisplayWebView(){
		// Unlike most helpers, set runs on the calling thread here, with the style serialized to a
		// string.
		if(mNodeLayoutItemList.containsKey(GlobalConst.UI_ITEM_WEBVIEW)){
			LayoutStyleItem item = mNodeLayoutItemList.get(GlobalConst.UI_ITEM_WEBVIEW);
			JSONObject jsonObject = item.getAttributeJson();
			mCtx.mInterfaceList.webview_API.set(jsonObject.toString());
		}else
			mCtx.mInterfaceList.webview_API.set(null);
	}
	//设置背景图和遮罩
	private void setDisplayBgImgAndMask(){
		// Joins the background and mask styles into one JSON for setBackground. Mask keys are
		// copied after background keys, so a key in both takes the mask value. Example: bg
		// {bgimage:"a.png",visible:true} with mask {mask:"m",visible:true} gives
		// {bgimage:"a.png",visible:true,mask:"m"}.
		LayoutStyleItem itemBg = null;
		LayoutStyleItem itemMask = null;
		if(mNodeLayoutItemList.containsKey(GlobalConst.UI_ITEM_BGIMAGE))
			itemBg = mNodeLayoutItemList.get(GlobalConst.UI_ITEM_BGIMAGE);
		if(mNodeLayoutItemList.containsKey(GlobalConst.UI_ITEM_MASK))
			itemMask = mNodeLayoutItemList.get(GlobalConst.UI_ITEM_MASK);
		
		JSONObject jsonObjectBg = null;
		if(itemBg != null)
			 jsonObjectBg = itemBg.getAttributeJson();
		JSONObject jsonObjectMask = null;
		if(itemMask != null)
			jsonObjectMask = itemMask.getAttributeJson();
		// A new object, so the stored item JSONs are only read here, not changed.
		final JSONObject jsonObject = new JSONObject();
		if(jsonObjectBg != null){
			JSONArray names = jsonObjectBg.names();
	         for(int j=0; j< names.length(); j++){
	         	try {
					jsonObject.put(names.getString(j), jsonObjectBg.get(names.getString(j)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
	         }
		}
		if(jsonObjectMask != null){
			JSONArray names = jsonObjectMask.names();
	         for(int j=0; j< names.length(); j++){
	         	try {
					jsonObject.put(names.getString(j), jsonObjectMask.get(names.getString(j)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
	         }
		}
		mCtx.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				javascriptInterfaceList.ui_API.setBackground(jsonObject.toString());
			}
		});
	}
	//设置图集
	private void setDisplayGallery(){
		// Only sent when an entry exists; parseStyleGallery marks an absent gallery with visible
		// false instead of removing it, so the hidden state still reaches setStyle.
		if(mNodeLayoutItemList.containsKey(GlobalConst.UI_ITEM_GALLERY)){
			LayoutStyleItem item = mNodeLayoutItemList.get(GlobalConst.UI_ITEM_GALLERY);
			final Gallery_API api = javascriptInterfaceList.gallery_API;
			final JSONObject finalJsonObject = item.getAttributeJson();
			mCtx.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					api.setStyle(finalJsonObject.toString());
				}
			});
		}
	}
	
	//设置Audio音频
	public void setDisplayAudio(){
		// Style is always applied when the node has a player entry. The content playlist is loaded
		// only when the player's playlist is empty, so a later node's content does not replace a
		// list already loaded.
		final Audio_API audio_API = mCtx.mInterfaceList.audio_API;
		if(mNodeLayoutItemList.containsKey(GlobalConst.UI_ITEM_PLAYER)){
			LayoutStyleItem item = mNodeLayoutItemList.get(GlobalConst.UI_ITEM_PLAYER);
			final JSONObject audioJsonObject = item.getAttributeJson();
			final JSONObject contentJsonObject = item.getContentJson();
			mCtx.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					audio_API.setStyle(audioJsonObject);
					if(contentJsonObject!=null&&audio_API.getPlaylistSize()<=0){
						// parseStyleAudioPlayer stores the playlist as {attributes: [...]}, so the
						// array is read back under ATTRIBUTES_KEY.
						JSONArray jsonArray = JSONUtil.getJSONArray(contentJsonObject, LayoutStyle.ATTRIBUTES_KEY, null);
						audio_API.setPlaylistAuto(jsonArray);
					}
				}
			});
		}
	}
	//设置toolbar
	private void setDisplayToolbar(){
		// Walks every id from UI_ITEM_HEADER to UI_ITEM_SLIDEMENU inclusive, on the calling
		// thread. Each present id gets its panel from getToolbarApiById, which names five panels
		// and returns null for any other id.
		Log.i("setStyleToolbar", "setStyleToolbar start");
		for(int i=GlobalConst.UI_ITEM_HEADER; i< GlobalConst.UI_ITEM_SLIDEMENU+1; i++){
			if(mNodeLayoutItemList.containsKey(i)){
				LayoutStyleItem item = mNodeLayoutItemList.get(i);
				if(item != null){
					final JavascriptInterface moduleInterface = getToolbarApiById(i);
					final JSONObject attriJsonObject = item.getAttributeJson();
					final JSONArray ctrljArray = item.getMapButtonsJsonObj();
					// Each panel gets its bar style plus its button map flattened to an array.
					moduleInterface.setStyle(attriJsonObject, ctrljArray);
				}
			}
		}
	}
	
	/**
	 * Maps the five panel ids to their interfaces; any other id yields null.
	 */
	private JavascriptInterface getToolbarApiById(int id){
		JavascriptInterface api = null;
		if(id == GlobalConst.UI_ITEM_HEADER){
			api = javascriptInterfaceList.headerPanelAPI;
		}else if(id == GlobalConst.UI_ITEM_FOOTER){
			api = javascriptInterfaceList.footerPanelAPI;
		}else if(id == GlobalConst.UI_ITEM_POPUP){
			api = javascriptInterfaceList.menuPanelAPI;
		}else if(id == GlobalConst.UI_ITEM_SHARE){
			api = javascriptInterfaceList.sharePanelAPI;
		}else if(id == GlobalConst.UI_ITEM_SLIDEMENU){
			api = javascriptInterfaceList.sideMenuAPI;
		}
		return api;
	}	
	
	/********* parse json object start ************/
	private void parseStyle(Map<Integer,LayoutStyleItem> mapAttri,UIAttribute attr) {
		JSONObject objUiAttr = null;
		Log.i("LayoutStyle","start merge attri");
		try{
			objUiAttr = new JSONObject(attr.getAttribute());
		}catch(Exception e){
			e.printStackTrace();
			Log.e(TAG,"parse error:"+(attr == null?"null":attr.getAttribute()));
		}
			
		//解析失败时使用本地默认布局
		if (objUiAttr == null) {
			parseStyle(mapAttri, LocalNodeWrapper.wrapNodeAttri(mCtx, "default_layout"));
		}else{
			parseStyleButton(mapAttri, objUiAttr);
			parseStyleLabel(mapAttri, objUiAttr);
			parseStyleToolbar(mapAttri, objUiAttr);
			parseStyleAudioPlayer(mapAttri, objUiAttr);
			parseStyleGallery(mapAttri, objUiAttr);
			parseStyleMask(mapAttri, objUiAttr);
			parseStyleBgImg(mapAttri, objUiAttr);
			parseStyleWebView(mapAttri, objUiAttr);
			parseStyleVideo(mapAttri, objUiAttr);
			parseStyleAdView(mapAttri, objUiAttr);
			parseStyleConfig(mapAttri, objUiAttr);
			parseStyleComment(mapAttri, objUiAttr);
			parseStyleDownloaderView(mapAttri,objUiAttr);
			parseStyleShotcut(mapAttri,objUiAttr);
		}
	}
	/**
	 * Replaces the config JSON whole rather than merging; when this attribute has no config, the
	 * earlier config entry stays.
	 */
	private void parseStyleConfig(Map<Integer,LayoutStyleItem> mapAttri,JSONObject objUiAttr){
		try {
			if(objUiAttr.has(LayoutStyle.CONFIG_KEY)){
				JSONObject obj = objUiAttr.getJSONObject(LayoutStyle.CONFIG_KEY);
				if (!mapAttri.containsKey(GlobalConst.UI_ITEM_CONFIG)) {
					LayoutStyleItem item = new LayoutStyleItem();
					mapAttri.put(GlobalConst.UI_ITEM_CONFIG, item);
				}
				mapAttri.get(GlobalConst.UI_ITEM_CONFIG).setAttributeJson(obj);
				Log.i("LayoutStyle","has config");
			}
			else
				Log.i("LayoutStyle","no config");
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("LayoutStyle","parse config exception");
		}
	}
	
	/**
	 * An absent key removes the entry. Otherwise the ad JSON is wrapped as {attributes: ...} and
	 * merged with the old item. The merge is shallow, so the new attributes object replaces the
	 * old one whole: old {attributes:{h:50}} with new {attributes:{w:320}} gives
	 * {attributes:{w:320}}. A new item replaces the old one, keeping only the attribute JSON.
	 */
	private void parseStyleAdView(Map<Integer,LayoutStyleItem> mapAttri,JSONObject objUiAttr){

		try {
			if(objUiAttr.has(LayoutStyle.ADSVIEW_KEY) == false){
				mapAttri.remove(GlobalConst.UI_ITEM_ADSVIEW);
				Log.i("LayoutStyle","no adsview, not singleton, remove");
			}else{
				if (!mapAttri.containsKey(GlobalConst.UI_ITEM_ADSVIEW)) {
					LayoutStyleItem item = new LayoutStyleItem();
					mapAttri.put(GlobalConst.UI_ITEM_ADSVIEW, item);
				}
				JSONObject jsonObject = JSONUtil.getJSonObject(objUiAttr, LayoutStyle.ADSVIEW_KEY);
				LayoutStyleItem item = new LayoutStyleItem();
				JSONObject newObj = new JSONObject();
				newObj.put(LayoutStyle.ATTRIBUTES_KEY, jsonObject);
				newObj = mergeStyle(mapAttri.get(GlobalConst.UI_ITEM_ADSVIEW).getAttributeJson(),newObj);
				item.setAttributeJson(newObj);
				mapAttri.put(GlobalConst.UI_ITEM_ADSVIEW, item);
				Log.i("LayoutStyle","has adsview");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("LayoutStyle","parse adsview exception");
		}
	
	}
	


	/**
	 * Same shape and merge as parseStyleAdView: removed when absent, otherwise stored as
	 * {attributes: ...} in a fresh item.
	 */
	private void parseStyleDownloaderView(Map<Integer,LayoutStyleItem> mapAttri,JSONObject objUiAttr){
		
		try {
			if(objUiAttr.has(LayoutStyle.DOWNLOADERVIEW_KEY) == false){
				mapAttri.remove(GlobalConst.UI_ITEM_DOWNLOADER);
			}else{
				if (!mapAttri.containsKey(GlobalConst.UI_ITEM_DOWNLOADER)) {
					LayoutStyleItem item = new LayoutStyleItem();
					mapAttri.put(GlobalConst.UI_ITEM_DOWNLOADER, item);
				}
				JSONObject jsonObject = JSONUtil.getJSonObject(objUiAttr, LayoutStyle.DOWNLOADERVIEW_KEY);
				LayoutStyleItem item = new LayoutStyleItem();
				JSONObject newObj = new JSONObject();
				newObj.put(LayoutStyle.ATTRIBUTES_KEY, jsonObject);
				newObj = mergeStyle(mapAttri.get(GlobalConst.UI_ITEM_DOWNLOADER).getAttributeJson(),newObj);
				item.setAttributeJson(newObj);
				mapAttri.put(GlobalConst.UI_ITEM_DOWNLOADER, item);
				Log.i("LayoutStyle","has downloader");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("LayoutStyle","parse downloader exception");
		}
	
	}
	
	/**
	 * Nothing is removed when the key is absent, so a shortcut entry from an earlier level
	 * survives; when present, its JSON replaces the old one with no merge.
	 */
	private void parseStyleShotcut(Map<Integer,LayoutStyleItem> mapAttri,JSONObject objUiAttr){
		
		try {
			if(objUiAttr.has(LayoutStyle.SHOTCUT_KEY) == true){
				if (!mapAttri.containsKey(GlobalConst.UI_ITEM_SHOTCUT)) {
					LayoutStyleItem item = new LayoutStyleItem();
					mapAttri.put(GlobalConst.UI_ITEM_SHOTCUT, item);
				}
				JSONObject jsonObject = JSONUtil.getJSonObject(objUiAttr, LayoutStyle.SHOTCUT_KEY);
				LayoutStyleItem item = new LayoutStyleItem();
				item.setAttributeJson(jsonObject);
				mapAttri.put(GlobalConst.UI_ITEM_SHOTCUT, item);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("LayoutStyle","parse shotcut exception");
		}
	
	}
	

	
	/**
	 * Merges one level deeper than the ads view: the inner comment objects are merged field by
	 * field, then rewrapped under COMMENT_KEY. Example: old {commentBar:{color:1,h:40}} with new
	 * {h:50} gives {commentBar:{h:50,color:1}}.
	 */
	private void parseStyleComment(Map<Integer,LayoutStyleItem> mapAttri,JSONObject objUiAttr){
		
		try {
			if(objUiAttr.has(LayoutStyle.COMMENT_KEY) == false){
				mapAttri.remove(GlobalConst.UI_ITEM_COMMENT);
			}else{
				if (!mapAttri.containsKey(GlobalConst.UI_ITEM_COMMENT)) {
					LayoutStyleItem item = new LayoutStyleItem();
					mapAttri.put(GlobalConst.UI_ITEM_COMMENT, item);
				}
				JSONObject jsonObject = JSONUtil.getJSonObject(objUiAttr, LayoutStyle.COMMENT_KEY);
				LayoutStyleItem item = new LayoutStyleItem();
				JSONObject newObj = new JSONObject();
				JSONObject obj = mapAttri.get(GlobalConst.UI_ITEM_COMMENT).getAttributeJson();
				newObj = mergeStyle(JSONUtil.getJSonObject(obj, LayoutStyle.COMMENT_KEY), jsonObject);
				obj = new JSONObject();
				obj.put(LayoutStyle.COMMENT_KEY, newObj);
				item.setAttributeJson(obj);
				mapAttri.put(GlobalConst.UI_ITEM_COMMENT, item);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("LayoutStyle","parse adsview exception");
		}
	
	}
	
	/**
	 * Shallow merge of top-level webview keys, with the new attribute winning; an absent key
	 * removes the entry.
	 */
	private void parseStyleWebView(Map<Integer,LayoutStyleItem> mapAttri,JSONObject objUiAttr){

		try {
			if(objUiAttr.has(LayoutStyle.WEBVIEW_KEY) == false){
				mapAttri.remove(GlobalConst.UI_ITEM_WEBVIEW);
				Log.i("LayoutStyle","no webview, not singleton, remove");
			}else{
				if (!mapAttri.containsKey(GlobalConst.UI_ITEM_WEBVIEW)) {
					LayoutStyleItem item = new LayoutStyleItem();
					mapAttri.put(GlobalConst.UI_ITEM_WEBVIEW, item);
				}
				JSONObject jsonObject = JSONUtil.getJSonObject(objUiAttr, LayoutStyle.WEBVIEW_KEY);
				LayoutStyleItem item = new LayoutStyleItem();
				jsonObject = mergeStyle(mapAttri.get(GlobalConst.UI_ITEM_WEBVIEW).getAttributeJson(),jsonObject);
				item.setAttributeJson(jsonObject);  
				mapAttri.put(GlobalConst.UI_ITEM_WEBVIEW, item);
				Log.i("LayoutStyle","has webview");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("LayoutStyle","parse webview exception");
		}
	
	}
	
	
	/**
	 * Stored as {bgimage: url, visible: true}, with a missing or unreadable url read as "". Both
	 * keys are always set here, so the merge can only add other keys kept from the older item.
	 */
	private void parseStyleBgImg(Map<Integer,LayoutStyleItem> mapAttri,JSONObject objUiAttr){
		try {
			if(!objUiAttr.has(LayoutStyle.BGIMAGE_KEY)){
				mapAttri.remove(GlobalConst.UI_ITEM_BGIMAGE);
				Log.i("LayoutStyle","no bgImage, not singleton, remove");
			}else{
				Log.i("LayoutStyle","has bgImage");
				if (!mapAttri.containsKey(GlobalConst.UI_ITEM_BGIMAGE)) {
					LayoutStyleItem item = new LayoutStyleItem();
					mapAttri.put(GlobalConst.UI_ITEM_BGIMAGE, item);
				}
				String imgUrl = JSONUtil.getJSONString(objUiAttr, LayoutStyle.BGIMAGE_KEY, "");
				JSONObject obj = new JSONObject();
				obj.put(LayoutStyle.BGIMAGE_KEY, imgUrl);
				obj.put("visible", true);
				LayoutStyleItem item = new LayoutStyleItem();
				obj = mergeStyle(mapAttri.get(GlobalConst.UI_ITEM_BGIMAGE).getAttributeJson(),obj);
				item.setAttributeJson(obj);
				mapAttri.put(GlobalConst.UI_ITEM_BGIMAGE, item);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("LayoutStyle","parse bgImage exception");
		}
	}

	/**
	 * Runs without checking for the mask key, so every parse leaves a mask entry with visible
	 * true. The mask key is set only for a non-empty string; otherwise the merge keeps the earlier
	 * mask value.
	 */
	private void parseStyleMask(Map<Integer,LayoutStyleItem> mapAttri,JSONObject objUiAttr){
		try {
			Log.i("LayoutStyle","no Mask, not singleton, remove");
			Log.i("LayoutStyle","has Mask");
			if (!mapAttri.containsKey(GlobalConst.UI_ITEM_MASK)) {
				LayoutStyleItem item = new LayoutStyleItem();
				mapAttri.put(GlobalConst.UI_ITEM_MASK, item);
			}
			String maskString = JSONUtil.getJSONString(objUiAttr, LayoutStyle.MASK_KEY, null);
			JSONObject obj = new JSONObject();
			if(!TextUtils.isEmpty(maskString))
				obj.put(LayoutStyle.MASK_KEY, maskString);
			obj.put("visible", true);
			LayoutStyleItem item = new LayoutStyleItem();
			obj = mergeStyle(mapAttri.get(GlobalConst.UI_ITEM_MASK).getAttributeJson(),obj);
			item.setAttributeJson(obj);
			mapAttri.put(GlobalConst.UI_ITEM_MASK, item);
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("LayoutStyle","parse mask exception");
		}
	}
	
	/**
	 * An absent gallery keeps its entry but with visible false; a present one is merged shallowly
	 * over the earlier entry into a fresh item.
	 */
	private void parseStyleGallery(Map<Integer,LayoutStyleItem> mapAttri,JSONObject objUiAttr){
		try {
			if(objUiAttr.has(LayoutStyle.GALLERY_KEY) == false){
				changeVisibleAttrToJObj(mapAttri.get(GlobalConst.UI_ITEM_GALLERY).getAttributeJson(), false);
				Log.i("LayoutStyle","no gallery, not singleton, remove");
			}else{
				Log.i("LayoutStyle","has gallery");
				if (!mapAttri.containsKey(GlobalConst.UI_ITEM_GALLERY)) {
					LayoutStyleItem item = new LayoutStyleItem();
					mapAttri.put(GlobalConst.UI_ITEM_GALLERY, item);
				}
				JSONObject obj = objUiAttr.getJSONObject(LayoutStyle.GALLERY_KEY);
				LayoutStyleItem item = new LayoutStyleItem();
				obj = mergeStyle(mapAttri.get(GlobalConst.UI_ITEM_GALLERY).getAttributeJson(),obj);
				item.setAttributeJson(obj);
				mapAttri.put(GlobalConst.UI_ITEM_GALLERY, item);
			}
		} catch (Exception e) {
			Log.i("LayoutStyle","parse gallery exception");
			e.printStackTrace();
		}
	}
	
	/**
	 * The content array is taken out of the player JSON, which changes the JSON held by objUiAttr.
	 * It is then stored apart as {attributes: [...]}. The existing item is kept, so when this
	 * level has no content the earlier playlist content stays.
	 */
	private void parseStyleAudioPlayer(Map<Integer,LayoutStyleItem> mapAttri,JSONObject objUiAttr){
		try {
			if(objUiAttr.has(LayoutStyle.PLAYER_KEY) == false){
				mapAttri.remove(GlobalConst.UI_ITEM_PLAYER);
				Log.i("LayoutStyle","no player, not singleton, remove");
			}else{
				Log.i("LayoutStyle","has player");
				JSONObject obj = objUiAttr.getJSONObject(LayoutStyle.PLAYER_KEY);
				JSONArray contentArray = null;
				if(obj.has(LayoutStyle.CONTENT_KEY)){
					contentArray = JSONUtil.getJSONArray(obj, LayoutStyle.CONTENT_KEY, null);
					obj.remove(LayoutStyle.CONTENT_KEY);
				}
				if (!mapAttri.containsKey(GlobalConst.UI_ITEM_PLAYER)) {
					LayoutStyleItem item = new LayoutStyleItem();
					mapAttri.put(GlobalConst.UI_ITEM_PLAYER, item);
				}
				obj = mergeStyle(mapAttri.get(GlobalConst.UI_ITEM_PLAYER).getAttributeJson(),obj);
				mapAttri.get(GlobalConst.UI_ITEM_PLAYER).setAttributeJson(obj);
				if(contentArray!=null){
					JSONObject newContentObj = new JSONObject();
					newContentObj.put(LayoutStyle.ATTRIBUTES_KEY, contentArray);
					mapAttri.get(GlobalConst.UI_ITEM_PLAYER).setContentJson(newContentObj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("LayoutStyle","parse player exception");
		}
	}

	/**
	 * The toolbar object's keys are free names; each bar's id comes from identifier, else type,
	 * else -1. With no toolbar key at all, every panel id is removed. Otherwise panel ids not
	 * listed here are removed at the end: global header and footer with a node listing only header
	 * leaves just header.
	 */
	private void parseStyleToolbar(Map<Integer,LayoutStyleItem> mapAttri,JSONObject objUiAttr){
		if(objUiAttr.has(LayoutStyle.TOOLBAR_KEY) == false){
			for(int i=GlobalConst.UI_ITEM_HEADER; i< GlobalConst.UI_ITEM_SLIDEMENU+1; i++){
				if(mapAttri.containsKey(i)){
					mapAttri.remove(i);
				}
			}
		}else{
			try {
				List<Integer> nodeList = new ArrayList<Integer>();
				JSONObject obj = JSONUtil.getJSonObject(objUiAttr, LayoutStyle.TOOLBAR_KEY);
				Iterator iterator = obj.keys();
				while(iterator.hasNext()){
					String key = iterator.next().toString();
					JSONObject barObj = JSONUtil.getJSonObject(obj, key);
					int type = JSONUtil.getJSONInt(barObj, "identifier", -1); //优先使用identifier，缺省时取type
					if(type<0)
						type = JSONUtil.getJSONInt(barObj, "type", -1);
					
					Log.i("LayoutStyle","identifier:"+type);
					nodeList .add(Integer.valueOf(type));
					if(!mapAttri.containsKey(type)){
						LayoutStyleItem attriItem = new LayoutStyleItem();
						mapAttri.put(type, attriItem);
					}
					JSONArray contentJArray = JSONUtil.getJSONArrayTwoWay(barObj, LayoutStyle.CONTENT_KEY);
					if (barObj.has(LayoutStyle.CONTENT_KEY)
							&& contentJArray !=null) {
						// A failing content update is dropped, so the bar's own style is still
						// merged below.
						try{
							updateAttriToolbarContent(mapAttri, type,
									contentJArray);
						}catch (Exception e){
							
						}
						// Content is taken out so it is not kept in the attribute JSON; buttons
						// live only in the item's button map.
						barObj.remove(LayoutStyle.CONTENT_KEY);
					}
					// Keys in this bar's JSON win; the older bar style fills in the rest.
					barObj = mergeStyle(mapAttri.get(type).getAttributeJson(), barObj);
					mapAttri.get(type).setAttributeJson(barObj);					
				}
				for(int j=GlobalConst.UI_ITEM_HEADER; j< GlobalConst.UI_ITEM_SLIDEMENU+1; j++){ //mapAttri移除未定义的配置
					if(mapAttri.containsKey(j)){
						if(!nodeList.contains(j)){
							mapAttri.remove(j);
						}
					}
				}
			} catch (Exception e) {
				// An exception here leaves the bars handled so far merged and skips removing the
				// unlisted panel ids.
				Log.i("LayoutStyle","updateAttriToolbar 异常");
			}
		}
	}

	
	/**
	 * Puts each content entry into the toolbar's button map under its viewId. A viewId already in
	 * the map is merged over the old entry. A new one takes defaults by buttonType: 0 uses this
	 * toolbar's label style, 2 uses the UI_ITEM_BACK button style when there is one, and anything
	 * else (default 1) uses this toolbar's button style.
	 */
	private void updateAttriToolbarContent(Map<Integer,LayoutStyleItem> mapAttri,
			int type, JSONArray contentJArray) throws Exception {
		if (contentJArray != null) {
			// Collects every viewId seen, used below to trim the share toolbar's buttons.
			List<Integer> nodeList = new ArrayList<Integer>();
			for (int j = 0; j < contentJArray.length(); j++) {
				JSONObject buttonItemObj = contentJArray.getJSONObject(j);
				if (buttonItemObj != null) {
					// An entry without viewId takes its 1-based position: the third entry gets
					// viewId 3.
					int viewId = JSONUtil.getJSONInt(buttonItemObj, "viewId",j + 1);
					nodeList .add(Integer.valueOf(viewId));
					int buttonType = JSONUtil.getJSONInt(buttonItemObj,"buttonType", 1);
					
					// Callers create mapAttri.get(type) before calling, so this lookup finds an
					// item.
					if (!mapAttri.get(type).getMapButtonsJson()
							.containsKey(viewId)) {
						if (buttonType == 0) { // update button's type is label
							buttonItemObj = mergeStyle(mapAttri.get(type).getLabelAttr(), buttonItemObj);
						} else if (buttonType == 2 && mapAttri.containsKey(GlobalConst.UI_ITEM_BACK))// 判断buttonType,根据情况merge不同的配置
							buttonItemObj = mergeStyle(mapAttri.get(GlobalConst.UI_ITEM_BACK).getButtonAttr(), buttonItemObj); //返回按钮样式合并到配置中
						else
							buttonItemObj = mergeStyle(mapAttri.get(type).getButtonAttr(), buttonItemObj);
					}else
						buttonItemObj = mergeStyle(mapAttri.get(type).getMapButtonsJson().get(viewId), buttonItemObj);
					
					mapAttri.get(type).getMapButtonsJson().put(viewId,buttonItemObj);
				}
			}
			// Only the share toolbar is trimmed to exactly the viewIds in this content; the other
			// toolbars keep buttons from earlier levels that this content does not mention.
			if(type == GlobalConst.UI_ITEM_SHARE) //分享独立处理
			{
				Map<Integer,JSONObject> map = mapAttri.get(type).getMapButtonsJson();
				Set<Integer> keySet  = map.keySet() ;
				// The keys are copied to a list first, so the map is not changed while its own key
				// set is being iterated, which would throw ConcurrentModificationException.
				List<Integer> keys = new ArrayList<Integer>();
				Iterator<Integer> iter = keySet.iterator();
				while (iter.hasNext()) {
					Integer keyItem = iter.next();
					keys.add(keyItem);
				} 
				iter = keys.iterator();
				while (iter.hasNext()){
					Integer key = iter.next();
					if(!nodeList.contains(key)){
						map.remove(key);
					}
				}
			}
		}
	}
	
	/**
	 * One label object per attribute; its id comes from identifier, else context, and unlike
	 * buttons a -1 id is not skipped. Keys in the new label win over the stored label style.
	 */
	private void parseStyleLabel(Map<Integer,LayoutStyleItem> mapAttri,JSONObject objUiAttr){
		try {
			if(objUiAttr.has(LayoutStyle.LABEL_KEY)){
				JSONObject labelJObj = JSONUtil.getJSonObject(objUiAttr, LayoutStyle.LABEL_KEY);
				if (labelJObj != null) {
					int contextIndex = JSONUtil.getJSONInt(labelJObj, "identifier", -1);//优先使用identifier，缺省时取context
					if(contextIndex<0)
						contextIndex = JSONUtil.getJSONInt(labelJObj, "context", -1);
					
						if (!mapAttri.containsKey(contextIndex)) {
							LayoutStyleItem attriItem = new LayoutStyleItem();
							mapAttri.put(contextIndex, attriItem);
						}
						labelJObj = mergeStyle(mapAttri.get(contextIndex).getLabelAttr(), labelJObj);
						mapAttri.get(contextIndex).setLabelAttr(labelJObj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Entries with neither identifier nor context are skipped. Two entries for the same id merge
	 * in order, so the later entry's keys win.
	 */
	private void parseStyleButton(Map<Integer,LayoutStyleItem> mapAttri,JSONObject objUiAttr){
		try {
			if(objUiAttr.has(LayoutStyle.BUTTON_KEY)){
				JSONArray jsonArrayBtns =  JSONUtil.getJSONArrayTwoWay(objUiAttr, LayoutStyle.BUTTON_KEY);
				if (jsonArrayBtns != null && jsonArrayBtns.length() > 0) {
					for (int i = 0; i < jsonArrayBtns.length(); i++) {
						JSONObject objBtn = JSONUtil.getJSONObject(jsonArrayBtns, i);
						int contextIndex = JSONUtil.getJSONInt(objBtn, "identifier", -1);
						if(contextIndex < 0)
							contextIndex = JSONUtil.getJSONInt(objBtn, "context", -1);
						
						if(contextIndex >= 0){
							if (!mapAttri.containsKey(contextIndex)) {
								LayoutStyleItem attriItem = new LayoutStyleItem();
								mapAttri.put(contextIndex, attriItem);
							}
							objBtn = mergeStyle(mapAttri.get(contextIndex).getButtonAttr(),	objBtn);
							mapAttri.get(contextIndex).setButtonAttr(objBtn);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//解析视频相关
	public void parseStyleVideo(Map<Integer,LayoutStyleItem> mapAttri,JSONObject objUiAttr){
		try {
			if(objUiAttr.has(LayoutStyle.VIDEO_KEY) == false){
				if(mapAttri.containsKey(GlobalConst.UI_ITEM_VIDEO)){
					if(isSingleton(mapAttri.get(GlobalConst.UI_ITEM_VIDEO))){
						//常驻时设为不可见
						changeVisibleAttrToJObj(mapAttri.get(GlobalConst.UI_ITEM_VIDEO).getAttributeJson(), false);
						Log.i("LayoutStyle","no video, is singleton, set to false");
					}else
						mapAttri.remove(GlobalConst.UI_ITEM_VIDEO);
				}
			}else{
				if (!mapAttri.containsKey(GlobalConst.UI_ITEM_VIDEO)) {
					LayoutStyleItem item = new LayoutStyleItem();
					mapAttri.put(GlobalConst.UI_ITEM_VIDEO, item);
				}
				JSONObject obj = objUiAttr.getJSONObject(LayoutStyle.VIDEO_KEY);
				JSONArray contentArray = null;
				if(obj.has(LayoutStyle.CONTENT_KEY)){
					contentArray = JSONUtil.getJSONArray(obj, LayoutStyle.CONTENT_KEY, null);
					obj.remove(LayoutStyle.CONTENT_KEY);
				}
				if (!mapAttri.containsKey(GlobalConst.UI_ITEM_VIDEO)) {
					LayoutStyleItem item = new LayoutStyleItem();
					mapAttri.put(GlobalConst.UI_ITEM_VIDEO, item);
				}
				obj = mergeStyle(mapAttri.get(GlobalConst.UI_ITEM_VIDEO).getAttributeJson(),obj);
				mapAttri.get(GlobalConst.UI_ITEM_VIDEO).setAttributeJson(obj);
				if(contentArray!=null){
					JSONObject newContentObj = new JSONObject();
					newContentObj.put(LayoutStyle.ATTRIBUTES_KEY, contentArray);
					mapAttri.get(GlobalConst.UI_ITEM_VIDEO).setContentJson(newContentObj);
				}
				Log.i("LayoutStyle","has video");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	
	
	//设置toolbar
	public void setToolbarStyleByJs(final JSONArray jsonArray){
		if(mAsynCloneTask!=null){
			mAsynCloneTask.cancel(true);
			mAsynCloneTask = null;
		}
		mAsynCloneTask = new AsynCloneTask(AsynCloneTask.STYLE_NODE, this, new AsynCloneTask.onCloneCompleteCallback() {
			@Override
			public void onCloneComplete(Object object) {
				if(object!=null){
					if(mCtx.mActDestroyed == false){
						Map<Integer,LayoutStyleItem> mapNode = (Map) object;
						mNodeLayoutItemList = mergeToolbarStyleByJs(mapNode, jsonArray);
						setDisplayToolbar();						
					}
				}
			}
		});
		// While a node's layout clone is pending, this one starts after it.
		if(mLayoutCloneTask==null){
			mAsynCloneTask.execute();
		}
	}
	

	/**
	 * The id comes from identifier, else type, else 0, where parseStyleToolbar falls back to -1.
	 * One exception stops the remaining entries, but the map is still returned with the entries
	 * merged so far.
	 */
	private Map<Integer, LayoutStyleItem> mergeToolbarStyleByJs(
			Map<Integer, LayoutStyleItem> mapAttri, JSONArray jsonArray) {
		if(jsonArray != null){
			try {
				for(int i=0; i<jsonArray.length(); i++){
					JSONObject toolObjs = JSONUtil.getJSONObject(jsonArray, i);
					int type = JSONUtil.getJSONInt(toolObjs, "identifier", -1);
					if(type ==-1)
						type = JSONUtil.getJSONInt(toolObjs, "type", 0);
					
					if (!mapAttri.containsKey(type)) {
						LayoutStyleItem attriItem = new LayoutStyleItem();
						mapAttri.put(type, attriItem);
					}
					if (toolObjs.has(LayoutStyle.CONTENT_KEY)) {
						JSONArray contentJArray = JSONUtil.getJSONArrayTwoWay(toolObjs, LayoutStyle.CONTENT_KEY);
						updateAttriToolbarContent(mapAttri, type, contentJArray);
						toolObjs.remove(LayoutStyle.CONTENT_KEY);
					}
					toolObjs = mergeStyle(mapAttri.get(type).getAttributeJson(), toolObjs);
					mapAttri.get(type).setAttributeJson(toolObjs);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mapAttri;
	}
	
	//设置按钮
	public void setBtnStyleByJs(final JSONArray jsonArray) {
		if (jsonArray != null) {
			if(mAsynCloneTask!=null){
				mAsynCloneTask.cancel(true);
				mAsynCloneTask = null;
			}
			mAsynCloneTask = new AsynCloneTask(AsynCloneTask.STYLE_NODE, this, new AsynCloneTask.onCloneCompleteCallback() {
				@Override
				public void onCloneComplete(Object object) {
					if(object!=null){
						if(mCtx.mActDestroyed == false){
							Map<Integer,LayoutStyleItem> mapAttri = (Map) object;
							mNodeLayoutItemList = mapAttri;
							mergeAndDisplayBtnStyleByJs(jsonArray, mapAttri);
						}
					}
				}
			});
			// While a node's layout clone is pending, this one starts after it.
			if(mLayoutCloneTask==null){
				mAsynCloneTask.execute();
			}
		}
	}
	


	/**
	 * Each entry carries context (default 0) and viewId (default 0). A new viewId takes defaults
	 * by buttonType, as in updateAttriToolbarContent. Each entry has its own try, so an entry
	 * whose context has no item fails alone and the rest still merge.
	 */
	private void mergeAndDisplayBtnStyleByJs(JSONArray jsonArray,
			Map<Integer, LayoutStyleItem> mapAttri) {
		for (int i = 0; i< jsonArray.length(); i++) {
			JSONObject jsonObject = JSONUtil.getJSONObject(jsonArray, i);
			try {
				if (jsonObject != null) {
					int type = JSONUtil.getJSONInt(jsonObject, "context", 0);
					int viewId = JSONUtil.getJSONInt(jsonObject,"viewId", 0);
					
					// Header button 2 with an all-digit text is treated as a praise count. With
					// the single-picture view open, only the gallery's count is updated; otherwise
					// the node processor reloads the layout.
					if (type == GlobalConst.UI_ITEM_HEADER && viewId == 2) {//图集点赞
						String praiseNum = jsonObject.optString("text");
						if (praiseNum.length() > 0 && GlobalConst.isDigit(praiseNum)) {// 能转化为数字
							if(mCtx.mInterfaceList.gallery_API.isViewSinglePicFlag())
								mCtx.mInterfaceList.gallery_API.mGalleryManager.updatePraseNum(praiseNum);//有图集界面,局部刷新导航页点赞次数
						    else
						    	mCtx.mNodeProcesser.reloadLayoutStyle();
						}
					}
					if (!mapAttri.get(type).getMapButtonsJson().containsKey(viewId)){
						int buttonType = JSONUtil.getJSONInt(jsonObject, "buttonType", 1);
						if (buttonType == 0)// 判断buttonType,根据情况merge不同的配置
							jsonObject = mergeStyle(mapAttri.get(type).getLabelAttr(), jsonObject);
						else if(buttonType == 2 && mapAttri.containsKey(GlobalConst.UI_ITEM_BACK))
							jsonObject = mergeStyle(mapAttri.get(GlobalConst.UI_ITEM_BACK).getButtonAttr(), jsonObject); //返回按钮单独处理，加入配置
						else
							jsonObject = mergeStyle(mapAttri.get(type).getButtonAttr(), jsonObject);
					}else
						jsonObject = mergeStyle(mapAttri.get(type).getMapButtonsJson().get(viewId), jsonObject);
					mapAttri.get(type).getMapButtonsJson().put(viewId, jsonObject);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Pushes the button arrays for present ids from UI_ITEM_HEADER up to, but not including,
		// UI_ITEM_SLIDEMENU. Each interface that is not a SideMenuPanel is cast to ToolPanelAPI on
		// the UI thread.
		for(int i=GlobalConst.UI_ITEM_HEADER; i<GlobalConst.UI_ITEM_SLIDEMENU; i++){
			if(mapAttri.containsKey(i)){
				final JSONArray buttonJsonArray = mapAttri.get(i).getMapButtonsJsonObj();
				final JavascriptInterface moduleInterface = getToolbarApiById(i);
				mCtx.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						//slideToolbar不需要content
						if(!(moduleInterface instanceof SideMenuPanel)){			
							((ToolPanelAPI) moduleInterface).setContent(buttonJsonArray);
						}
					}
				});
			}
		}
	}
	
	//获取按钮样式属性，并可回调onSuccess
	public String getButtonStyle(JSONObject jsonObject) {
		JSONObject jsonObjectReturn = new JSONObject();
		if (jsonObject == null)
			return "";
		JSONObject gps = JSONUtil.getJSonObject(jsonObject, "gps");
		JSONArray props = JSONUtil.getJSONArray(jsonObject, "props", null);
		String callbackFun = JSONUtil.getJSONString(jsonObject, "onSuccess", null);
			
		if (gps == null || gps.isNull("viewId") || gps.isNull("context")
				|| props == null || props.length() == 0) {
			return "";
		}
		int context = JSONUtil.getJSONInt(gps, "context", 0);
		int viewId = JSONUtil.getJSONInt(gps, "viewId", 0);
		if (mNodeLayoutItemList.containsKey(context) && mNodeLayoutItemList.get(context).getMapButtonsJson().containsKey(viewId)) {
			JSONObject jsonObjectBtn = mNodeLayoutItemList.get(context).getMapButtonsJson().get(viewId);
			for (int i = 0; i < props.length(); i++) {
				String key = props.optString(i);
				if (key.length() > 0) {
					try {
						jsonObjectReturn.put(key, jsonObjectBtn.opt(key));
						// For header button 2 while a single picture is viewed, the text comes
						// from the gallery's live praise count instead of the stored style.
						if(key.equals("text") && context == GlobalConst.UI_ITEM_HEADER && viewId == 2 && mCtx.mInterfaceList.gallery_API.isViewSinglePicFlag()){
							String praiseNum = mCtx.mInterfaceList.gallery_API.getViewPicPraiseNum();
							jsonObjectReturn.put("text", praiseNum);
						}
					} catch (Exception e) {
					
					}
				}
			}
		}
		
		// The result is passed to the page by opening "javascript:fn({...})" through util_API with
		// an empty target; any failure there is dropped.
		if (callbackFun != null && callbackFun.length() > 0) { // 执行onSuccess, 把返回值设置到url中去
			String href = "javascript:" + callbackFun + "("+ jsonObjectReturn + ")";
			JSONObject jsonObjectCall = new JSONObject();
			try {
				jsonObjectCall.put("href", href);
				jsonObjectCall.put("target", "");
				mCtx.mInterfaceList.util_API.open(jsonObjectCall.toString());
			} catch (Exception e) {
				
			}
		}
		return jsonObjectReturn.toString();
	}
	
	/**************** 工具类方法 *****************/ 
	private Boolean isSingleton(LayoutStyleItem attriItem){
		if(attriItem==null)
			return false;
		else{
			JSONObject object = attriItem.getAttributeJson();
			if(object!=null)
				return object.optBoolean(SINGLETON_KEY);
		}
		return false;
	}
	
	/**
	 * Changes jObj in place and returns it; a null object is returned as is.
	 */
	private JSONObject changeVisibleAttrToJObj (JSONObject jObj,boolean visible){
		if(jObj == null)
			return jObj;
		try {
			jObj.put("visible", visible);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jObj;
	}
    
    // 合并样式配置, 以其中一个为base.　　　　srcObj 源JSON
 	private JSONObject mergeStyle(JSONObject srcObj, JSONObject destObj) {
 		if(srcObj==null) //src中不存在，函数意义上己符合合并后的值，后期不再调整
 			return destObj;
 		else{
         	if(destObj==null)
         		destObj = srcObj;
         	else{
         		JSONArray srcNames = srcObj.names(); 			//源节点
                 for(int j=0; j< srcNames.length(); j++){
                 	try {
                 		if(!destObj.has(srcNames.getString(j)))
                        		destObj.put(srcNames.getString(j), srcObj.get(srcNames.getString(j)));
                 	} catch (JSONException e) {
     					e.printStackTrace();
     				}
                 }
         	}
         }
 		return destObj;
 	}
    
    
	//merge 音乐相关样式配置
	public void mergeAudoStyleToGlobalByJs(int uiItemType,JSONObject jsonObject){
		try {
			JSONObject object = mergeStyle(mGlobalLayoutItemList.get(GlobalConst.UI_ITEM_PLAYER).getAttributeJson(), jsonObject);
			mGlobalLayoutItemList.get(GlobalConst.UI_ITEM_PLAYER).setAttributeJson(object);
		}catch (Exception e){
			
		}
	}
	
	/**
	 * Copies the global map item by item with each item's clone(), under the same monitor
	 * initGlobalLayoutStyle uses.
	 */
	public Map<Integer, LayoutStyleItem> cloneFromGlobal() {
		Map<Integer, LayoutStyleItem> desMap = new HashMap<Integer, LayoutStyleItem>();
		synchronized (mLayoutStyle) {
			desMap = cloneLayoutMap(mGlobalLayoutItemList);
			Log.i("LayoutStyle", "mGlobalLayoutItemList:"+mGlobalLayoutItemList.toString());
		}
		return desMap;
	}
	
	/**
	 * Same copy for the node map, under the lock the layout clone callback holds while it replaces
	 * and fills the node map.
	 */
	public Map<Integer, LayoutStyleItem> cloneFromNode(){
		Map<Integer, LayoutStyleItem> desMap = new HashMap<Integer, LayoutStyleItem>();
		synchronized (mLayoutStyle) {
			desMap = cloneLayoutMap(mNodeLayoutItemList);
			Log.i("LayoutStyle", "mNodeLayoutItemList:"+mNodeLayoutItemList.toString());
		}
		return desMap;
	}
	
	/**
	 * A null source gives an empty map. An exception stops the copy and returns the items copied
	 * so far.
	 */
	public static Map<Integer,LayoutStyleItem> cloneLayoutMap(Map<Integer,LayoutStyleItem> srcMap) {
		Map<Integer,LayoutStyleItem> desMap = new HashMap<Integer,LayoutStyleItem>();
		if(srcMap!=null){
			try{
				Iterator it = srcMap.keySet().iterator();
				while (it.hasNext()) {
					Integer key = (Integer)it.next();
					LayoutStyleItem value = srcMap.get(key);
					desMap.put(key, (LayoutStyleItem)value.clone());
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return desMap;
	}

}
