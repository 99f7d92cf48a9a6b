/*
 * Finds installed activities that can handle a share intent and lines them up with a list of SNS
 * entries. queryIntentActivities returns a list the same length as sns, where each slot holds the
 * ResolveInfo that fuzzyMatch ties to that entry by label and package, or null if none matches.
 * startActivity and startActivityForResult then launch the chosen entry by its explicit package
 * and class name.
 */
package com.obvanex.appcloud.util;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.obvanex.appcloud.core.appui.api.UmengShare_API;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ActivityChooser {
	
	public static List<ResolveInfo> queryIntentActivities(Activity activity, Intent intent, List<UmengShare_API.SNS> sns) {
		List<ResolveInfo> filterList = new ArrayList<ResolveInfo>();
		

		// 先根据数量设置默认图标为空
		for (int i = 0; i < sns.size(); i++){
			// Pre-filling with nulls gives the list its final size, so set(index) can place a
			// match at any slot. Entries with no match stay null.
			filterList.add(null);
		}
		
		PackageManager mPm = activity.getPackageManager();
		//根据action,category等intent属性过滤所有包名下的activity
		
		List<ResolveInfo> resolvelist = mPm.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);		

		
		for (ResolveInfo info : resolvelist) {
			IntentFilter filter = info.filter;
			if (filter == null) {
				continue;
			}
			String label = info.loadLabel(mPm).toString(); // app名称,如国际化,微信,微博等,或自定义名称测试等。
			String packagename = info.activityInfo.packageName; // 包名
			
			//匹配包名(主)及名称(辅),获取对应的可执行文件,否则只为null空对象
			int index = fuzzyMatch(packagename, label, sns);
			// When several activities match one slot, the last one in query order overwrites the
			// earlier ones.
			if ( index >=0 ) {
				filterList.set(index, info); 
			}
		}
		
		return filterList;
	}
	
	/**
	 * 简单匹配包名及名称等关键字
	 * @return -1表示匹配不上
	 */
	private static int fuzzyMatch(String pkgName, String label, List<UmengShare_API.SNS> sns) {
		int matchedIndex = -1;
		//获取默认语言
		String defaultLang = Locale.getDefault().getLanguage().toLowerCase();
		// A default language code containing "zh", "cn" or "tw" picks the Chinese label act_label;
		// any other language uses act_label_en.
		boolean locale_cn = true;
		//判断是否中文
		if ( !(defaultLang.contains("cn")||defaultLang.contains("zh")||defaultLang.contains("tw")) ) {
			locale_cn = false;
		}
		for (int i = 0; i < sns.size(); i++){
			//匹配带空格，不区分大小写,待匹配字包含任一项即为成功
			String actLabel= locale_cn ? sns.get(i).act_label : sns.get(i).act_label_en;
			// Both tests must pass. The labels must be equal, or one must contain the other,
			// ignoring case, and the package must be in the entry's pkg list. The first entry that
			// passes wins; for example label "WeChat" against act_label "wechat" matches.
			if ( ( label.equalsIgnoreCase( actLabel ) || label.toLowerCase().contains(actLabel.toLowerCase())
					|| actLabel.toLowerCase().contains(label.toLowerCase()) )
					&& isInPkgs(pkgName, sns.get(i).pkg)) {
				matchedIndex = i;
				break;
			}
		}
		
		//信息特殊处理
		if ( matchedIndex == -1 && ( pkgName.toLowerCase().contains("mms") || label.toLowerCase().contains("messag") )) {
			// With no match, a package containing "mms" or a label containing "messag" goes to
			// slot 7. So sns must have at least eight entries for set to accept it.
			matchedIndex = 7;
		}
		
		return matchedIndex;
	}
	
	private static boolean isInPkgs(String inPkg, String[] pkgs) {
		boolean isInPkg = false;
		for (int i = 0; i < pkgs.length; i++) {
			String pkg = pkgs[i];
			if ( pkg.equalsIgnoreCase(inPkg) ) {
				isInPkg = true;
				break;
			}
		}
		return isInPkg;
	}
	
	
	
	public static void startActivity(Intent intent, ResolveInfo rInfo, Activity activity) {
		intent.setClassName(rInfo.activityInfo.applicationInfo.packageName,
				rInfo.activityInfo.name);
		activity.startActivity(intent);
	}

	public static void startActivityForResult(int type, Intent intent, ResolveInfo rInfo, Activity activity) {
		intent.setClassName(rInfo.activityInfo.applicationInfo.packageName,
				rInfo.activityInfo.name);
		activity.startActivityForResult(intent, type);
	}
	
}
