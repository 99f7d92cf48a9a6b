/*
 * Holds app-wide constants: UI item ids, link command prefixes and targets, intent extras,
 * broadcast actions and URL fragments. It also has small helpers for colours, MD5 file names,
 * digit checks and stripping URLs. Two static fields hold the current Activity and the push client
 * id, both set from outside.
 */
package com.obvanex.appcloud.util;

import android.app.Activity;

import java.security.MessageDigest;

public class GlobalConst {

	// 当前前台的Activity，AppcloudActivity.onCreate中设置
	public static Activity m_sActivity;

	// 推送客户端id，附在User-Agent中
	public static String PUSH_GETUI_MSG_ID = "";

	/**
	 * Item ids of the style JSON ("identifier", "type", "context"). HEADER..SLIDEMENU are the five
	 * toolbars and must stay consecutive; all others lie outside that range.
	 */
	public static final int UI_ITEM_HEADER = 1;
	public static final int UI_ITEM_FOOTER = 2;
	public static final int UI_ITEM_POPUP = 3;
	public static final int UI_ITEM_SHARE = 4;
	public static final int UI_ITEM_SLIDEMENU = 5;
	public static final int UI_ITEM_BACK = 6;
	public static final int UI_ITEM_PLAYER = 7;
	public static final int UI_ITEM_GALLERY = 8;
	public static final int UI_ITEM_BGIMAGE = 9;
	public static final int UI_ITEM_MASK = 10;
	public static final int UI_ITEM_WEBVIEW = 11;
	public static final int UI_ITEM_VIDEO = 12;
	public static final int UI_ITEM_ADSVIEW = 13;
	public static final int UI_ITEM_CONFIG = 14;
	public static final int UI_ITEM_COMMENT = 15;
	public static final int UI_ITEM_DOWNLOADER = 16;
	public static final int UI_ITEM_SHOTCUT = 17;

	// 链接命令前缀
	public static final String SCHEMA_COMMAND_JAVASCRIPT = "javascript:";
	public static final String SCHEMA_COMMAND_INTERNAL = "internal:";
	public static final String SCHEMA_COMMAND_EXTERNAL = "external:";
	public static final String SCHEMA_COMMAND_BROWSER = "browser:";
	public static final String SCHEMA_COMMAND_MAILTO = "mailto:";
	public static final String SCHEMA_COMMAND_TEL = "tel:";
	/**
	 * Written without a colon, so a startsWith test on it also matches "sms:" and "smsto:".
	 */
	public static final String SCHEMA_COMMAND_SMS = "sms";

	// 打开目标（target）
	public static final String SCHEMA_COMMAND_WINDOW = "window";
	/**
	 * These are the bare target names; the "_EXT" forms below carry a colon and are used as
	 * prefixes inside page links.
	 */
	public static final String SCHEMA_COMMAND_BLANK = "_blank";
	public static final String SCHEMA_COMMAND_SELF = "_self";
	public static final String SCHEMA_COMMAND_LOADNODE = "loadnode";
	public static final String SCHEMA_COMMAND_AUTO = "auto";

	// 页面内链接的目标前缀
	public static final String SCHEMA_COMMAND_WINDOW_EXT = "window:";
	public static final String SCHEMA_COMMAND_BLANK_EXT = "blank:";
	public static final String SCHEMA_COMMAND_SELF_EXT = "self:";
	public static final String SCHEMA_COMMAND_AUTO_EXT = "auto:";
	public static final String SCHEMA_COMMAND_LOADNODE_EXT = "loadnode:";

	// Intent extras
	public static final String INTENT_ACTION_URL = "url";
	public static final String INTENT_ACTION_SINGLEPIC = "singlepic";
	public static final String INTENT_PIC_INDEX = "pic_index";

	// 广播，ACTION_CLOSE_ALL后接包名
	public static final String ACTION_CLOSE_ALL = "com.obvanex.appcloud.action.CLOSE_ALL.";
	/**
	 * Unlike ACTION_CLOSE_ALL, these actions are fixed strings with no package name added.
	 */
	public static final String ACTION_VIDEO_BACK = "com.obvanex.appcloud.action.VIDEO_BACK";
	public static final String ACTION_VIDEO_CREATE = "com.obvanex.appcloud.action.VIDEO_CREATE";
	public static final String ACTION_WHISPER_PLAY = "com.obvanex.appcloud.action.WHISPER_PLAY";
	public static final String ACTION_WHISPER_STOP = "com.obvanex.appcloud.action.WHISPER_STOP";

	// layout.setDialog的type
	public static final String ALERT_DIALOG = "alert";
	public static final String CONFIRM_DIALOG = "confirm";

	public static final String STRING_CALLBACK_FUN = "callback";

	// 弹出窗口的animation
	public static final String anim_style_popup = "popup";
	public static final String anim_style_slide = "slide";

	// 本地图片前缀，其后为drawable名
	public static final String LOCAL_DRAWABLE_PREFIX = "drawable:";

	// 节点样式地址，接在rootPath之后，后接页面参数和"&node="
	public static final String CONFIG_NODE = "node?";

	// 单图地址参数（长度必须为4）及单图标志
	public static final String URL_SINGLE_PIC_FIELD = "cid=";
	/**
	 * Starts with "&", so it is appended to a URL that already has a query.
	 */
	public static final String SINGLE_PIC_FLAG = "&singlepic=1";

	public static final int MANIFEST_CACHE = 1;

	/**
	 * "0xAARRGGBB", "#AARRGGBB" or the same with 6 digits (opaque). Anything else gives -2, the
	 * "no colour" value.
	 */
	public static int parseHexStr(String s) {
		// "#80FF0000" loses its "#" and, with 8 digits, gives 0x80FF0000; "0xFF0000" loses "0x"
		// and, with 6 digits, gives 0xFFFF0000.
		if (s == null) {
			return -2;
		}
		String hex = s.trim();
		if (hex.startsWith("0x") || hex.startsWith("0X")) {
			hex = hex.substring(2);
		} else if (hex.startsWith("#")) {
			hex = hex.substring(1);
		}
		try {
			if (hex.length() == 8) {
				// Parsed as a long so values with the top bit set do not overflow; the cast keeps
				// the low 32 bits, so "FF000000" gives the int -16777216.
				return (int) Long.parseLong(hex, 16);
			} else if (hex.length() == 6) {
				// Six digits mean no alpha was given, so full alpha is ORed in.
				return 0xFF000000 | Integer.parseInt(hex, 16);
			}
		} catch (NumberFormatException e) {
		}
		// Reached for any other length, such as the 3-digit form, or for a non-hex digit.
		return -2;
	}

	// 32位小写md5，用作文件名
	public static String Md5(String s) {
		if (s == null) {
			// A null input is hashed as the empty string rather than failing.
			s = "";
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// OR with 0x100 forces three hex digits and substring(1) keeps the last two, so
				// byte 0x0a gives "10a" and then "0a", keeping the leading zero.
				sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	// 能否转换成数字
	public static boolean isDigit(String s) {
		if (s == null || s.length() == 0) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			// Only ASCII 0 to 9 pass: "-1", "1.5" and " 12" all give false.
			if (s.charAt(i) < '0' || s.charAt(i) > '9') {
				return false;
			}
		}
		return true;
	}

	// 去掉url的参数和锚点
	public static String getRealUrl(String url) {
		if (url == null) {
			return null;
		}
		// The fragment is cut first, then the query: "page?x=1#top" gives "page".
		int index = url.indexOf('#');
		if (index >= 0) {
			url = url.substring(0, index);
		}
		index = url.indexOf('?');
		if (index >= 0) {
			url = url.substring(0, index);
		}
		return url;
	}
}
