/*
 * Maps a page or action name to a statistics key, gated by a switch read from the app's manifest
 * meta-data. init must run first: it stores the integer "use_statistics" in mSdkEnable, and until
 * then, or whenever that value is 0, parseNodeStatistics returns at once. When the switch is on,
 * detail, content and gallery variants collapse to their family name, the other listed names
 * become their own key, and an unlisted name leaves the key null. doShareStatistics turns the
 * three javascript share, collect and comment links into ajax action names and sends them through
 * parseNodeStatistics with rc 0.
 */
package com.obvanex.appcloud.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

public class ActionStatistics {
	
	/**
	 * Codes for the rc argument of parseNodeStatistics. Its switch tests these four values, and
	 * any other value, such as the 0 sent by doShareStatistics, goes to default.
	 */
	public static final int NEW_ACTIVITY = 1;	//打开新视图
	public static final int APP_DOWNLOAD = 2;	//下载额外应用（打开网页）
	public static final int MEDIA_PLAY = 3;		//播放媒体文件（视频/音乐）
	public static final int MEDIA_JUMP = 7; 	//因播放无效而执行跳转或拨打电话
	
	/**
	 * Page and action names a caller may pass as nodeString. parseNodeStatistics either keeps a
	 * name as its own key or folds it into its family name.
	 */
	public static final String ACTION_INDEX = "index";											//启动页action
	public static final String ACTION_MUSIC = "music", ACTION_MUSICDETAILS = "musicdetails", ACTION_MUSICCONTENT = "musiccontent";	//音乐action
	public static final String ACTION_VIDEO = "video", ACTION_VIDEODETAILS  = "videodetails", ACTION_VIDEOCONTENT = "videocontent"; 	//视频action
	public static final String ACTION_PHOTO = "photo";											//上传照片action
	public static final String ACTION_LINK = "link", ACTION_SLINK = "slink";					//link
	public static final String ACTION_COPYRIGHT = "copyright";									//版权声明
	public static final String ACTION_EXIT = "exit", ACTION_LAUNCH = "launch";					//退出程序
	
	public static final String ACTION_NEWS = "news", ACTION_NEWSDETAILS = "newsdetails", ACTION_NEWSCONTENT = "newscontent", ACTION_NEWSGALLERY = "newsgallery";	//新闻
	public static final String ACTION_ALBUMS = "albums", ACTION_ALBUMLIST = "albumlist", ACTION_ALBUMCONTENT = "albumcontent";								//相册
	public static final String ACTION_PERFORM = "perform", ACTION_PERFORMCONTENT = "performcontent";										//演出信息
	public static final String ACTION_ABOUT = "about";																								//关于
	
	//更多页面
	public static final String ACTION_SETTING = "setting", ACTION_FANSWALL = "fanswall", ACTION_ACCOUNT = "account",	ACTION_RANKING = "ranking", ACTION_MORE = "more", ACTION_HELP_FORM = "help_form";																								//更多
	public static final String ACTION_FAVORITES ="favorites";	//收藏
	
	//功能类
	public static final String ACTION_RECOM = "recom", ACTION_SHOWFORM = "showform";
	
	//special action
	public static final String ACTION_BINDING = "binding";	//绑定微信账号
	public static final String ACTION_FAVORITE_OP = "favorite_op";  //收藏操作
	
	//ajax SDK离线上报
	public static final String ACTION_PRAISE_AJAX = "praise_ajax", ACTION_FAVORITES_AJAX="favorites_ajax", ACTION_COMMENTPUB_AJAX="commentpub_ajax", ACTION_SHARETO_AJAX="shareto_ajax";
	
	/** sdk开关 */
	private static int mSdkEnable = 0;			//0表示禁用、1表示启用
	
	public static void parseNodeStatistics(Context context, String nodeString, int rc, String errorMsg) {
		// Only a nonzero value set by init lets the method go on. The field starts at 0, so
		// nothing happens before init has run.
		if ( mSdkEnable == 0 ) return;
		
		String key = null;
		// Testing for null before any equals call keeps a null nodeString from throwing, and a
		// null name is treated the same as "index".
		if ( nodeString == null || nodeString.equals(ACTION_INDEX) ) {
			//index,没有括展名的是索引页，统计的key为index
			key = ACTION_INDEX;			
		} else if ( nodeString.equals(ACTION_MUSICDETAILS) || nodeString.equals(ACTION_MUSICCONTENT) || nodeString.equals(ACTION_MUSIC) ) {
			//music
			key = ACTION_MUSIC;
		} else if ( nodeString.equals(ACTION_VIDEODETAILS) || nodeString.equals(ACTION_VIDEOCONTENT) || nodeString.equals(ACTION_VIDEO) ) {
			//video
			key = ACTION_VIDEO;
		} else if ( nodeString.equals(ACTION_ALBUMLIST) || nodeString.equals(ACTION_ALBUMCONTENT) || nodeString.equals(ACTION_ALBUMS) ) {
			//albums
			key = ACTION_ALBUMS;
		} else if ( nodeString.equals(ACTION_NEWSGALLERY) || nodeString.equals(ACTION_NEWSDETAILS) || nodeString.equals(ACTION_NEWSCONTENT) || nodeString.equals(ACTION_NEWS) ) {
			//news
			key = ACTION_NEWS;
		} else if ( nodeString.equals(ACTION_PERFORMCONTENT) || nodeString.equals(ACTION_PERFORM) ) {
			key = ACTION_PERFORM;
		} else if ( nodeString.equals(ACTION_ABOUT) || nodeString.equals(ACTION_PHOTO) || nodeString.equals(ACTION_LINK) || nodeString.equals(ACTION_COPYRIGHT) || nodeString.equals(ACTION_SETTING) || nodeString.equals(ACTION_ACCOUNT) ) {
			// These names, and those in the next four branches, are already their own key and pass
			// through unchanged. For example "setting" stays "setting", while "newsgallery" above
			// becomes "news".
			key = nodeString;
		} else if ( nodeString.equals(ACTION_FANSWALL) || nodeString.equals(ACTION_PRAISE_AJAX) || nodeString.equals(ACTION_COMMENTPUB_AJAX) ) {
			key = nodeString;
		} else if ( nodeString.equals(ACTION_FAVORITES_AJAX) 
				|| nodeString.equals(ACTION_BINDING) || nodeString.equals(ACTION_RANKING) || nodeString.equals(ACTION_FAVORITES) 
				|| nodeString.equals(ACTION_SHOWFORM) || nodeString.equals(ACTION_HELP_FORM) 
				|| nodeString.equals(ACTION_MORE) || nodeString.equals(ACTION_SLINK) || nodeString.equals(ACTION_RECOM)) {
			key = nodeString;
		} else if ( nodeString.equals(ACTION_FAVORITE_OP) || nodeString.equals(ACTION_SHARETO_AJAX) ) {
			key = nodeString;
		} else if ( nodeString.equals(ACTION_EXIT) || nodeString.equals(ACTION_LAUNCH) ) {
			key = nodeString;
		}
		
		// A name that no branch lists, for example "unknown", leaves key null at this point.
		Map<String, String> map = new HashMap<String, String>();
		switch (rc) {
		case NEW_ACTIVITY :
			break;
		case APP_DOWNLOAD:
			//app下载（打开网页）
			break;
		case MEDIA_PLAY :
			//"播放失败"
			break;
		case MEDIA_JUMP:
			//直接跳转播放器
			break;
		default:
			break;
		}
	}
	
	/**
	 * Reads the integer meta-data "use_statistics" of this package. Bundle.getInt gives 0 when the
	 * key is absent. Any exception, such as one from a package without a meta-data block, is
	 * printed and leaves 0, which keeps the switch off.
	 */
	public static void init(Context context) {
		int use_statistics = 0;
		try {
			use_statistics = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("use_statistics");
		} catch ( Exception e) {
			e.printStackTrace();
		}
		mSdkEnable = use_statistics;
	}
	
	/** 用户执行分享、收藏、评论的情况上报 */
	public static void doShareStatistics(Context context, String from) {
		// from must be non-null because equals is called on it. Any string other than the three
		// exact javascript links is ignored.
		if ( from.equals("javascript:share()")) {
			parseNodeStatistics(context, ACTION_SHARETO_AJAX, 0, null);	//用户有新的分享
		} else if ( from.equals("javascript:collect()")) {
			parseNodeStatistics(context, ACTION_FAVORITES_AJAX, 0, null);//用户有新的收藏
		} else if ( from.equals("javascript:comment()") ) {
			parseNodeStatistics(context, ACTION_COMMENTPUB_AJAX, 0, null);	//用户有新的评论
		}
	}
}
