/*
 * Creates one bridge object per API group for a single activity, keeps them in an ordered list,
 * and registers the script-facing ones on a WebView under their own interface names. The list
 * order decides which object wins a name lookup and the order in which style switches, lifecycle
 * callbacks and activity results reach each API. receiveOpt parses "api.fun(param)" strings and
 * hands the call to the matching object. Two helpers ask the footer panel first and then the side
 * menu which column or selection belongs to a url.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.alipay.AliPayAPI;
import com.obvanex.appcloud.core.appui.api.ADViewAPI;
import com.obvanex.appcloud.core.appui.api.Activity_API;
import com.obvanex.appcloud.core.appui.api.Audio_API;
import com.obvanex.appcloud.core.appui.api.Camera_API;
import com.obvanex.appcloud.core.appui.api.CommentAPI;
import com.obvanex.appcloud.core.appui.api.Dialog_API;
import com.obvanex.appcloud.core.appui.api.Download_API;
import com.obvanex.appcloud.core.appui.api.EBook_API;
import com.obvanex.appcloud.core.appui.api.FooterPanelAPI;
import com.obvanex.appcloud.core.appui.api.Gallery_API;
import com.obvanex.appcloud.core.appui.api.HeadPic_API;
import com.obvanex.appcloud.core.appui.api.HeaderPanelAPI;
import com.obvanex.appcloud.core.appui.api.LoadingBar_API;
import com.obvanex.appcloud.core.appui.api.LocalPreference_API;
import com.obvanex.appcloud.core.appui.api.MenuPanelAPI;
import com.obvanex.appcloud.core.appui.api.PlayListAPI;
import com.obvanex.appcloud.core.appui.api.PlayerPageAPI;
import com.obvanex.appcloud.core.appui.api.PopupWindow_API;
import com.obvanex.appcloud.core.appui.api.SharePanelAPI;
import com.obvanex.appcloud.core.appui.api.ShotcutAPI;
import com.obvanex.appcloud.core.appui.api.SideMenuAPI;
import com.obvanex.appcloud.core.appui.api.Splash_API;
import com.obvanex.appcloud.core.appui.api.Total_API;
import com.obvanex.appcloud.core.appui.api.UI_API;
import com.obvanex.appcloud.core.appui.api.UmengShare_API;
import com.obvanex.appcloud.core.appui.api.User_API;
import com.obvanex.appcloud.core.appui.api.Util_API;
import com.obvanex.appcloud.core.appui.api.Video_API;
import com.obvanex.appcloud.core.appui.api.Voice_API;
import com.obvanex.appcloud.core.appui.api.Webview_API;
import com.obvanex.appcloud.core.appui.api.WeixinAPI;
import com.obvanex.appcloud.core.layout.FooterPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class JavascriptInterfaceList {
	
	
	/**
	 * Filled once in the constructor and only shrunk by remove; get, addJsToWebview and every
	 * fan-out method walk it front to back.
	 */
	private final ArrayList<JavascriptInterface> list;
	private final HashMap<String,JavascriptInterface> creations; 
	/**
	 * The same activity is passed to every API at construction and later to each lifecycle call.
	 */
	public final AppcloudActivity activity;
	public Audio_API audio_API;
	public Util_API util_API;
	public Webview_API webview_API;
	public UI_API ui_API;
	public Gallery_API gallery_API;
	public Video_API video_API;
	public Camera_API camera_API;
	public EBook_API eBook_API;
	public PopupWindow_API popupWindow_API;
	public Activity_API activity_API;
	public Dialog_API dialog_API;
	public Splash_API splash_API;
	public LoadingBar_API loadingBar_API;
	public MenuPanelAPI menuPanelAPI;
	public FooterPanelAPI footerPanelAPI;
	public HeaderPanelAPI headerPanelAPI;
	public SharePanelAPI sharePanelAPI;
	public SideMenuAPI sideMenuAPI;
	public LocalPreference_API localPreference_API;
	public ADViewAPI adViewAPI;
    public Voice_API voice_API;
    public PlayerPageAPI playerPageAPI;
    public PlayListAPI playListAPI;

	public CommentAPI commentAPI;
	public UmengShare_API uMengShare_API;
	public Download_API download_API;
	public User_API user_API;
	public HeadPic_API headPic_API;
	public Total_API total_API;

	public AliPayAPI aliPayAPI;
	public ShotcutAPI shotcutAPI;
	public WeixinAPI weixinAPI;

	/**
	 * Every API is built with the same activity and appended in a fixed order, so the public
	 * fields and the list always hold the same instances.
	 */
	public JavascriptInterfaceList(AppcloudActivity appcloudActivity){
		list = new ArrayList<JavascriptInterface>();
		creations = new HashMap<String,JavascriptInterface>(); 
		
		this.activity = appcloudActivity;
		ui_API = new UI_API(activity);
		list.add(ui_API);
		
		util_API = new Util_API(activity);
		list.add(util_API);
		
		webview_API = new Webview_API(activity);
		list.add(webview_API);
		
		gallery_API = new Gallery_API(activity);
		list.add(gallery_API);
		
		video_API = new Video_API(activity);//播放器初始化
		list.add(video_API);
		
		audio_API = new Audio_API(activity);
		list.add(audio_API);
		
		camera_API = new Camera_API(activity);
		list.add(camera_API);
		
		eBook_API = new EBook_API(activity);
		list.add(eBook_API);
		
		popupWindow_API = new PopupWindow_API(activity);
		list.add(popupWindow_API);
		
		activity_API = new Activity_API(activity);
		list.add(activity_API);
		
		dialog_API = new Dialog_API(activity);
		list.add(dialog_API);
		
		splash_API = new Splash_API(activity);
		list.add(splash_API);
		
		loadingBar_API = new LoadingBar_API(activity);
		list.add(loadingBar_API);
		
		menuPanelAPI = new MenuPanelAPI(activity);
		list.add(menuPanelAPI);
		
		footerPanelAPI = new FooterPanelAPI(activity);
		list.add(footerPanelAPI);
		
		headerPanelAPI = new HeaderPanelAPI(activity);
		list.add(headerPanelAPI);
		
		sharePanelAPI = new SharePanelAPI(activity);
		list.add(sharePanelAPI);
		
		sideMenuAPI = new SideMenuAPI(activity);
		list.add(sideMenuAPI);
		
		localPreference_API = new LocalPreference_API(activity);
		list.add(localPreference_API);
		
		adViewAPI = new ADViewAPI(activity);
		list.add(adViewAPI);

        voice_API = new Voice_API(activity);//录音初始化
        list.add(voice_API);
        
        playerPageAPI = new PlayerPageAPI(activity);
        list.add(playerPageAPI);
        
        playListAPI = new PlayListAPI(activity);
        list.add(playListAPI);
        
        commentAPI = new CommentAPI(activity);
        list.add(commentAPI);
		
        uMengShare_API = new UmengShare_API(activity);
        list.add(uMengShare_API);

		download_API = new Download_API(activity);
		list.add(download_API);

		user_API = new User_API(activity);
		list.add(user_API);

		headPic_API = new HeadPic_API(activity);
		list.add(headPic_API);

		total_API = new Total_API(activity);
		list.add(total_API);

		aliPayAPI = new AliPayAPI(activity);
		list.add(aliPayAPI);

		shotcutAPI = new ShotcutAPI(activity);
		list.add(shotcutAPI);

		weixinAPI = new WeixinAPI(activity);
		list.add(weixinAPI);
	}
	
	/**
	 * Returns the live list rather than a copy, so a caller's changes also affect lookup, WebView
	 * registration and event dispatch.
	 */
	public ArrayList<JavascriptInterface> getList(){
		return list;
	}
	
	/**
	 * Linear scan with a case-insensitive compare, so "UI" and "ui" resolve to the same object;
	 * the first match in list order wins, and null comes back when nothing matches.
	 */
	public JavascriptInterface get(String interfaceName){
		JavascriptInterface ji = null;
		for(int i=0;i<list.size();i++){
			ji = list.get(i);
			if(ji.getInterfaceName().equalsIgnoreCase(interfaceName)){
				return ji;
			}
		}
		return null;
	}
	
	/**
	 * Only objects whose isJsApi is true are exposed, each under its own interface name; under
	 * Android's WebView rules, page scripts see them only after the next page load.
	 */
	public void addJsToWebview(WebView webView){
		for(int i=0;i<list.size();i++){
			if(list.get(i).isJsApi()){
				webView.addJavascriptInterface(list.get(i), list.get(i).getInterfaceName());
				Log.i("js", "add jsObj "+ String.valueOf(list.get(i)) + " " + list.get(i).getInterfaceName() );
			}
		}
	}
	
	/**
	 * Does nothing for an unknown name; otherwise the object leaves both the WebView and the list,
	 * so later lookups, dispatch and lifecycle calls skip it.
	 */
	public void remove(WebView webView , String interfaceName){
		JavascriptInterface face = get(interfaceName);
		if(face!=null){
			webView.removeJavascriptInterface(interfaceName);
			list.remove(face);
		}
	}
	
	public int sizeOfCreations(){
		return creations.size();
	}
	
	/**
	 * Builds a JSON-style object mapping each key to its interface name, such as
	 * {"k1":"A","k2":"B"}, in HashMap iteration order; an empty map gives "{}".
	 */
	public String getCreations(){
		Set<String> keys =  creations.keySet();
		Iterator<String> iterator = keys.iterator();
		String rtn = "";
		String key;
		while(iterator.hasNext()){
			// A comma goes in only once an entry has been written, so no separator leads or
			// trails.
			if(!rtn.equals(""))
				rtn+=",";
			key = iterator.next();
			rtn+="\""+key+"\":\""+creations.get(key).getInterfaceName()+"\"";
		}
		return "{"+rtn+"}"; 
	}
	/**
	 * 跳转新的style
	 */
	public void onSwitchNode(){
		// Each API is told of the new style in list order.
		for(int i=0;i<list.size();i++){
			list.get(i).onGotNewStyle();
		}
	}
	
	/**
	 * 解析 "api.fun(param)" 形式的调用，交给对应的javascriptinterface执行动作
	 */
	public void receiveOpt(String function) {
		String apiName = null,funName = null,param = null;
		int index1 = function.indexOf("."),
			index2 = function.indexOf("("),
				index3 = function.lastIndexOf(")");
		// When any of the three characters is missing, the string is dropped without a log.
		if(index1 >=0 && index2>=0 && index3 >=0) {
			try {
				apiName = function.substring(0, index1);
				funName = function.substring(index1 + 1, index2);
				// A ')' placed before '(' makes the difference negative, so neither branch runs
				// and param stays null.
				if (index3 - index2 == 1) {
					param = null;
				} else if (index3 - index2 > 1) {
					param = function.substring(index2 + 1, index3);
				}
			} catch (Exception e) {
				// A '(' that comes before the first '.' makes substring throw, and the call is
				// silently abandoned here.
				return;
			}
			if (apiName != null && apiName.length() != 0 && funName != null && funName.length() != 0) {
				// An unknown apiName makes get return null, and the resulting exception is caught
				// and logged; exceptions thrown inside the target's own receiveOpt land in the
				// same catch and log the same message.
				try {
					get(apiName).receiveOpt(funName, param);
				} catch (Exception e) {
					Log.i("ClientUiControl", "receive opt did not get api by apiName:" + apiName);
				}
			}
		}
	}

	/**
	 * The lifecycle methods below pass each event to every API in list order, removed ones
	 * excluded.
	 */
	public void onDestroy(AppcloudActivity activity){
		for(int i=0;i<list.size();i++){
			list.get(i).onDestroy(activity);
		}
	}
	public void onPause(AppcloudActivity activity){
		for(int i=0;i<list.size();i++){
			list.get(i).onPause(activity);
		}
	}
	public void onResume(AppcloudActivity activity){
		for(int i=0;i<list.size();i++){
			list.get(i).onResume(activity);
		}
	}
	public void onStop(AppcloudActivity activity){
		for(int i=0;i<list.size();i++){
			list.get(i).onStop(activity);
		}
	}
	/**
	 * Every API receives every result, whatever its requestCode.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		for(int i=0;i<list.size();i++){
			list.get(i).onActivityResult(requestCode, resultCode, intent);
		}
	}
	
	/**
	 * 算当前url在footerpanel或sidemenu中配置，如果有配置返回最合适的viewid
	 */
	public int judgeUlrInColumns(String url) {
		int viewId = -1;
		// The footer is queried only after its content is inited, so an uninited footer falls
		// straight through to the side menu.
		boolean footerContentInited = footerPanelAPI.hasContentInited();
		if(footerContentInited){
			viewId = footerPanelAPI.hasColumn(url);//是否是底部栏目
		}
		if(viewId == -1 && sideMenuAPI.isInited()){
			viewId = sideMenuAPI.hasColumn(url);//是否是侧滑栏目
		}
		return viewId;
	}

	/**
	 * The selected viewId of the panel that holds url's column: the footer when it has one.
	 */
	public int getCurSelectedViewId(String url){
		int viewId = -1;
		boolean footerContentInited = footerPanelAPI.hasContentInited();
		// The url only decides which panel answers, and the id returned is that panel's static
		// current selection, not the matched column's id. The side-menu fallback below returns its
		// selection whenever the menu is inited, without checking the url.
		if(footerContentInited && footerPanelAPI.hasColumn(url) != -1){
			viewId = FooterPanel.mCurSelectViewId;//获取当前选中的底部栏目
		}
		if(viewId == -1 && sideMenuAPI.isInited()){
			viewId = SideMenuGridAdpater.mCurSelectViewId;//获取当前选中的侧边栏目
		}
		return viewId;
	}
}
