/*
 * Contract for a native UI component hosted by the framework. The component receives its style,
 * optionally with an item array, and names the interface JavaScript uses to reach it. It accepts
 * operation commands and gets lifecycle, style-change and activity-result callbacks from the
 * hosting AppcloudActivity.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.content.Intent;

import com.obvanex.appcloud.activity.AppcloudActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public interface JavascriptInterface {
	
	/**设置自定义的样式,当AC的样式表完成渲染后会被调用*/
	void setStyle( JSONObject style);	
	void setStyle( JSONObject style, JSONArray items);	
	/**获取JavascriptHidden原生js接口的名字,在未来js可以通过该名字来调用你暴露的接口*/
	String getInterfaceName();
	/**接收原生接口调用,操作模式*/
	boolean receiveOpt(String opt, String param);
	/**接收框架响应, 可以销毁对象释放资源*/
	void onDestroy (AppcloudActivity appCloud);
	/**接收框架响应, 可以暂停当前ui对象的操作*/
	void onPause(AppcloudActivity appCloud);
	/**接收框架响应, 可以重新恢复当前ui对象的操作*/
	void onResume(AppcloudActivity appCloud);
	/**接收框架响应, 当界面不再可见时*/
	void onStop(AppcloudActivity appCloud);	
	/**是否是原生js接口*/
	boolean isJsApi();		
	/**当css样式发生变化时,通知应用做出更新*/
	public void onGotNewStyle();
	/**当原生界面的startActivityForResult方法被调用,本回调接口可以获取到返回值*/
	void onActivityResult(int requestCode, int resultCode, Intent intent);
}
