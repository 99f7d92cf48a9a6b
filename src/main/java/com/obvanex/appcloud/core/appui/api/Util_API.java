/*
 * Implements the "util" interface that the web layer calls, as returned by getInterfaceName. It
 * opens links, launches and shares through intents, reports version data, clears cache folders and
 * shows native pickers for region, date, time and hour period. Picker and region results go back
 * as a command string "javascript:" + callback + "(" + JSON + ")" passed to
 * mSchemaProcessing.dealWithCommand. getRegion keeps a pending listener in a field, and
 * onActivityResult runs it when request code 5 returns. The date helpers all parse "yyyy-MM-dd"
 * strings through getCalendar.
 */
package com.obvanex.appcloud.core.appui.api;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.appui.UpdateSoftware;
import com.obvanex.appcloud.core.appui.clazz.region.RegionSelectActivity;
import com.obvanex.appcloud.core.listeners.OnActivityResultListener;
import com.obvanex.appcloud.util.CacheUtil;
import com.obvanex.appcloud.util.DeviceUtil;
import com.obvanex.appcloud.util.FileUtils;
import com.obvanex.appcloud.util.JSONUtil;
import com.obvanex.appcloud.util.UrlParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 公共功能组件 - API
  * @className: Util_API
  * @description: 主要用于记录一些公用的方法
 */
public class Util_API extends Base_API {
	public static String TAG = "Util_API";
	public static String INTERFACE_NAME = "util";
	
	public Util_API(AppcloudActivity activity) {
		super(activity);
	}

	/**	打开一个URL地址
	 * @param jsonString 参数：{href: 地址}
	 */
	public void open(final String jsonString){
		// Runs on the UI thread, so callers on other threads can use it.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				openByCtx(jsonString, mActivity);	
			}
		});
	}
	
	/**	打开一个URL地址
	 * @param jsonString 参数：{href: 地址}
	 * @param activity 上下文
	 */
	private void openByCtx(String jsonString, AppcloudActivity activity) {
		// Malformed JSON leaves object null, and the call then does nothing without reporting an
		// error.
		JSONObject object = null;
		try {
			object = new JSONObject(jsonString);
		} catch (Exception e) {
		}
		if(object != null){
			String href = JSONUtil.getJSONString(object, "href", null);
			mSchemaProcessing.dealWithHref(href);
		}
	}	
	
	/** 下载一个文件 
	 * @param url  文件下载地址
	*/	
	public void download(String url){
		// ACTION_VIEW hands the URL to whichever app handles it, so the download is done by that
		// app and not here. An empty or null url does nothing.
		if(url != null && url.length() > 0){
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			Uri content_url = null;
			try {
				content_url = Uri.parse(url);  
			} catch (Exception e) {
			}
			if(content_url != null){
				intent.setData(content_url);
				getCtx().startActivity(intent);
				getCtx().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
		}
	} 
	
	/** 获得客户端的IMSI
	*/  
	public String getImsi(){
		// Returns whatever DeviceUtil.getUID produces.
		return DeviceUtil.getUID();
	}
	
	public void checkVersion(){
		checkVersion(null);
	}
	
	/**
	 * Created lazily on the first check and reused by later checks, so repeated calls share one
	 * UpdateSoftware.
	 */
	UpdateSoftware mUpdateSoftware;
	public void checkVersion(Handler handler){
		if(mUpdateSoftware == null)
			mUpdateSoftware = new UpdateSoftware(mActivity);
		mUpdateSoftware.checkVersion(handler);
	}
	
	/** 显示分享对话框
	*/  
	public void showShareDialog(String title, String msg){
		if(title == null) title = "";
		if(msg == null) msg = "";
	    // A null title or message becomes "" so the share sheet never gets null extras. The title
	    // is also used as the chooser heading.
	    Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.setType("text/plain");
	    intent.putExtra(Intent.EXTRA_SUBJECT, title);
	    intent.putExtra(Intent.EXTRA_TEXT, msg);
		getCtx().startActivity(Intent.createChooser(intent, title));	
		getCtx().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	/** 显示带图片的分享对话框
	*/  
	public void showShareDialog(String title, String msg, String uri){
		if(title == null) title = "";
		if(msg == null) msg = "";
	    Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.putExtra(Intent.EXTRA_SUBJECT, title);
	    intent.putExtra(Intent.EXTRA_TEXT, msg);
		intent.putExtra("sms_body", msg); 
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));   
		intent.setType("image/*"); 
		getCtx().startActivity(Intent.createChooser(intent, title));	
		getCtx().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	/**
	 * 获取当前应用程序软件的版本号
	 */
	public String getVersion() {
		PackageManager pm = mActivity.getPackageManager();
		String oldVersion = "";
		try {
			// Flag 0 requests no extra package data. If the package can't be found, "" is
			// returned.
			PackageInfo pi = pm.getPackageInfo(mActivity.getPackageName(), 0);
			oldVersion = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return oldVersion;
	}
	
	/**
	 *接口返回当前应用的version code
	 */
	public int getVersionCode(){
		// 0 is returned if the package can't be found.
		PackageManager pm = mActivity.getPackageManager();
		int verCode = 0;
		try {
			PackageInfo pi = pm.getPackageInfo(mActivity.getPackageName(), 0);
			verCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return verCode;
	}
	
	/**
	 *接口返回当前平台应用的version 读取meta信息
	 */
	public String getPlatformVersion(){
		return DeviceUtil.getMetaString(mActivity, "platform_version");
	}
	
	/**
	 * 按包名启动应用
	 */
	public void start(String pkg_name){
		PackageManager pm = mActivity.getPackageManager();
		Intent i = pm.getLaunchIntentForPackage(pkg_name);
		// An app that is not installed, or has no launcher activity, has no launch intent.
		if (i == null) {
			return;
		}
		mActivity.startActivity(i);
		mActivity.overridePendingTransition(
				android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}
	
	/**
	 * Pending handler for the region picker result, set by getRegion and read by onActivityResult.
	 */
	private OnActivityResultListener mOnActivityResultListener;

	/**
	 * 获取用户所在区域信息
	 * 
	 * @param param	{
	 *  					callback：Function
	 *  					} 
	 */
	public void getRegion(String param) {
		// The callback name is read from param only when the result arrives. A result with no data
		// Intent is dropped and the listener stays set. For example, callback "onRegion" with
		// result {"city":"x"} runs javascript:onRegion({"city":"x"}).
		final String jsonString = param;
		mOnActivityResultListener = new OnActivityResultListener() {
			@Override
			public void run(int requestCode, int resultCode, Intent data) {
				if(data == null){
					return;
				}
				JSONObject jsonObject = JSONUtil.getJsonObjectFromString(jsonString);
    			String callbackFun = JSONUtil.getJSONString(jsonObject, "callback", null);
				if(callbackFun == null){
					Toast.makeText(mActivity, "参数错误.", Toast.LENGTH_SHORT).show();
				}else{
					String result = data.getStringExtra("result");
					String href = "javascript:" + callbackFun + "("+ result + ")";
					mSchemaProcessing.dealWithCommand(href, "");
					// Cleared after dispatch so that a later request-code-5 result does not call
					// the same callback again.
					mOnActivityResultListener = null;
				}
			}
		};
		// 区域选择的请求码
		mActivity.startActivityForResult(new Intent(mActivity, RegionSelectActivity.class),
				5);
	}
	
	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 5 must match the request code used in getRegion. The resultCode is passed along but not
		// checked here.
		if (5 == requestCode
				&& mOnActivityResultListener != null) {
			mOnActivityResultListener.run(requestCode, resultCode, data);
		}
	}
	
	/**
	 * 清空缓存
	 * @param jsonString 参数：{images:true,cookies:true, nodes:true, player:ture, download:true,  others:false}
	 */
	public void clearCache(String jsonString){
		// Every flag defaults to false, so missing keys or unparsable JSON delete nothing. The
		// toast is still shown in that case.
		final JSONObject jsonObject = JSONUtil.getJsonObjectFromString(jsonString);
		final boolean images = JSONUtil.getJSONBoolean(jsonObject, "images", false);
		final boolean cookies =JSONUtil.getJSONBoolean(jsonObject, "cookies", false);
		final boolean nodes = JSONUtil.getJSONBoolean(jsonObject, "nodes", false);
		final boolean player = JSONUtil.getJSONBoolean(jsonObject, "player", false);
		final boolean download = JSONUtil.getJSONBoolean(jsonObject, "download", false);
		final boolean others = JSONUtil.getJSONBoolean(jsonObject, "others", false);
		// File deletion runs on a background thread to keep the UI responsive. Deleting several
		// folders can take time.
		Thread thread = new Thread(new Runnable(){
			
			@Override
			public void run() {
				if(images){
					FileUtils.delete(CacheUtil.getDirectoryPath(mActivity, CacheUtil.IMAGES_FOLDER_NAME));
				}
				if(player){
					FileUtils.delete(CacheUtil.getDirectoryPath(mActivity, CacheUtil.PLAYER_FOLDER_NAME));
				}
				if(nodes){
					FileUtils.delete(CacheUtil.getDirectoryPath(mActivity, CacheUtil.DATA_FOLDER_NAME));
				}
				if(download){
					FileUtils.delete(CacheUtil.getDirectoryPath(mActivity, CacheUtil.DOWNLOAD_FOLDER_NAME));
				}
				// Deletes the WebView database files by name from the app's database directory.
				if(cookies){
					mActivity.deleteDatabase("webview.db");
					mActivity.deleteDatabase("webviewCache.db");
				}
				if(others){
				}
				// Toast must be shown on the UI thread, so it is posted back from the worker.
				mActivity.runOnUiThread(new Runnable() {

					public void run() {
						Toast.makeText(mActivity, R.string.clear_cache_finish, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
		thread.start();
		
	}
	
	/* 获取日期
	 * callback{
	 * 	  status:1或者0,标志日期获取，0表示日期超出范围，1表示获取成功
	 *    year: 年份
	 *    month: 月
	 *    dayOfMonth: 日
	 * }
 	*/
	public void getDate(String jsonString) {
		// Without a callback the picker is never shown. A toast reports the bad parameters.
		JSONObject jsonObject = JSONUtil.getJsonObjectFromString(jsonString);
		final String callback = JSONUtil.getJSONString(jsonObject, "callback", null);
		if(callback == null){//参数有错
			Toast.makeText(mActivity, "调用参数有误。", Toast.LENGTH_SHORT).show();
			return;
		}
		
		final String workdays = JSONUtil.getJSONString(jsonObject, "workdays", "");
		final String startDate = JSONUtil.getJSONString(jsonObject, "startDate", "");
		final String endDate = JSONUtil.getJSONString(jsonObject, "endDate", "");
		// A missing or unparsable initialDate leaves getCalendar at the current time, so the
		// picker opens on today.
		String initialDate = JSONUtil.getJSONString(jsonObject, "initialDate", null);
		
		Calendar initialCalender = getCalendar(initialDate);
		final Calendar curCalendar = Calendar.getInstance();
		if(initialCalender == null){
			initialCalender = curCalendar;
		}
			
		// The chosen date is checked, then reported as status 1 with year, 1-based month and day,
		// or as status 0 with a toast. Either way the callback is invoked.
		DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
						
			@Override
			public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
				JSONObject result = new JSONObject();
				// 比较日期是否超出范围
				if (!isDateValid(workdays, startDate, endDate, year, month, dayOfMonth)) {
					try {
						result.putOpt("status", 0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Toast.makeText(mActivity, "日期超出范围", Toast.LENGTH_SHORT).show();
				} else{	
					try {
						result.putOpt("status", 1);
						result.putOpt("year", year);
						// DatePicker months are 0-based, so 0 is reported as 1 for January.
						result.putOpt("month", month + 1);
						result.putOpt("dayOfMonth", dayOfMonth);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				final String href = "javascript:" + callback + "(" + result + ")";
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mSchemaProcessing.dealWithCommand(href, "");
					}
				});
			}
			
			// All three rules must pass: the date is not before today, its weekday digit appears
			// in workdays (if given), and it lies in [startDate, endDate] inclusive (if both are
			// given).
			private boolean isDateValid(String workdays, String startDate, String endDate,
					int year, int month, int dayOfMonth) {
				boolean valid = true;
				
				// get 日子限制
				Calendar today_cur = Calendar.getInstance();
				// Rebuilt from year, month and day and then reparsed, so today is at midnight and
				// compares equal to a selected today rather than later than it.
				Calendar today = getCalendar(today_cur.get(Calendar.YEAR) + "-" + (today_cur.get(Calendar.MONTH)+1)
						+ "-" + today_cur.get(Calendar.DAY_OF_MONTH));
				
				Calendar select = getCalendar(year + "-" + (month + 1) + "-" + dayOfMonth);
				if (select.compareTo(today) < 0) {
					valid = false;
				}
				
				if (workdays.length() > 0) {
					// Weekday is 1 for Monday through 7 for Sunday. With workdays "12345", a
					// Saturday gives 6, which is not contained, so it is rejected.
					int day = getWeekday(year + "-" + (month + 1) + "-" + dayOfMonth);
					if (!workdays.contains("" + day)) {
						valid = false;
					}
				} 
				
				// A period is enforced only when both bounds are non-empty. A single bound is
				// ignored.
				if(startDate.length() > 0 && endDate.length() > 0) {
					boolean inPeriod = inPeriod(startDate, endDate , year + "-" + (month + 1) + "-" + dayOfMonth);
					if (!inPeriod) {
						valid = false;
					}
				} 
				return valid;
			}
		};
		
		DatePickerDialog dialog = new DatePickerDialog(mActivity, dateListener,
				initialCalender.get(Calendar.YEAR), initialCalender.get(Calendar.MONTH), initialCalender.get(Calendar.DAY_OF_MONTH));
		dialog.setTitle(R.string.alert_dialog_pick_date);
		// Cancel reports status 0 so that the web side always gets a reply.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DatePickerDialog.BUTTON_NEGATIVE) {
					JSONObject result = new JSONObject();
					try {
						result.putOpt("status", 0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String href = "javascript:" + callback + "(" + result + ")";
					mSchemaProcessing.dealWithCommand(href, "");
				}
			}
		});
		dialog.show();
	}
	
	public void getTime(String jsonString) {

		JSONObject jsonObject = JSONUtil.getJsonObjectFromString(jsonString);
		final String callback = JSONUtil.getJSONString(jsonObject, "callback", null);
		if(callback == null){//参数有错
			Toast.makeText(mActivity, "调用参数有误。", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The picker opens at the current hour and minute.
		Calendar calendar = Calendar.getInstance();
		TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
					@Override
			        public void onTimeSet(TimePicker timerPicker, int hourOfDay, int minute) {
						JSONObject result = new JSONObject();
						try {
							result.putOpt("status", 1);
							result.putOpt("minute", minute);
							result.putOpt("hourOfDay", hourOfDay);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						String href = "javascript:" + callback + "(" + result + ")";
						mSchemaProcessing.dealWithCommand(href, "");
					}
		};
		// false shows a 12-hour picker, but onTimeSet still reports hourOfDay as 0–23.
		TimePickerDialog dialog = new TimePickerDialog(mActivity, timeListener,
				calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
		dialog.setTitle(R.string.alert_dialog_pick_time);
		// Cancel reports status 0, as getDate does.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DatePickerDialog.BUTTON_NEGATIVE) {
					JSONObject result = new JSONObject();
					try {
						result.putOpt("status", 0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String href = "javascript:" + callback + "(" + result + ")";
					mSchemaProcessing.dealWithCommand(href, "");
				}
			}
		});
		dialog.show();
	}
	
	/**返回选择的时间段 如7-8,8-9 等
	 * params :timePart - Array 时间段（如 "9-17", "8-24"），当存在时，startDayPart、endDayPart无效
	 * 			endDayPart - Int 终止时间段 i.e. 18，0-24为一天24小时  默认24
	 * 			startDayPart - Int 起始时间段 i.e. 8，0-24为一天24小时 默认8
	 * 			
	 * */
	public void getPeriod(String param){
		// The callback is read here but checked only after the periods are built.
		JSONObject jsonObject = JSONUtil.getJsonObjectFromString(param);
		final String callback = JSONUtil.getJSONString(jsonObject, "callback", null);
		String[] periods = null;
		// An explicit timePart array overrides startDayPart and endDayPart, and its strings are
		// shown as given.
		JSONArray jsonArray = jsonObject.optJSONArray("timePart");
		if(jsonArray != null){
			int timePartLength = jsonArray.length();
			periods = new String[timePartLength];
			for(int i = 0; i < (timePartLength); i++){
				periods[i] = jsonArray.optString(i);
			}
		}else{
			// Defaults 8 and 24 give the hourly slots from "8:00-9:00" to "23:00-24:00".
			int startDayPart = JSONUtil.getJSONInt(jsonObject, "startDayPart", 8);
			int endDayPart = JSONUtil.getJSONInt(jsonObject, "endDayPart", 24);
			periods = getPeriods(startDayPart, endDayPart);
		}
		final String[] periodItems = periods;
		if(callback == null){//参数有错
			Toast.makeText(mActivity, "调用参数有误。", Toast.LENGTH_SHORT).show();
			return;
		}
		// The result is preset to the first period. Confirming without tapping an item sends that
		// period with no status key. Tapping an item adds status 1 and replaces period.
		final JSONObject result = new JSONObject();
		try{
			if(periods != null && periods.length > 0){
				result.put("period", periods[0]);
			}
		}catch(Resources.NotFoundException e){
			e.printStackTrace();
		}catch(JSONException e){
			e.printStackTrace();
		}
		// Selection starts at -1, meaning no item is checked.
		new AlertDialog.Builder(mActivity)
				.setTitle(R.string.alert_dialog_pick_period)
				.setSingleChoiceItems(periods, -1,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								try {
		    						result.put("status", 1);
		    						result.put("period", periodItems[whichButton]);
		    					}catch(Resources.NotFoundException e){
		    						e.printStackTrace();
		    					} catch (JSONException e) {
		    						e.printStackTrace();
		    					}
								
							}
						})
				.setPositiveButton(R.string.sure,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
	    						// Sends the result as it stands when OK is pressed.
	    						final String href = "javascript:" + callback + "(" + String.valueOf(result) + ")";
	    						mSchemaProcessing.dealWithCommand(href, "");
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
	    					@Override
	    					public void onClick(DialogInterface dialog, int whichButton) {
	    						// Cancel sets status 0 but keeps any period already stored in the
	    						// result.
	    						try {
	    		    				result.put("status", 0);
	    		    			} catch (JSONException e) {
	    		    				e.printStackTrace();
	    		    			}
	    						final String href = "javascript:" + callback + "(" + String.valueOf(result) + ")";
	    						mSchemaProcessing.dealWithCommand(href, "");
	    					}
	    					
	    			})
				.create().show();
	}

	/**
	 * Builds one label per hour from start up to end, excluding end. For example, start 8 and end
	 * 10 give "8:00-9:00" and "9:00-10:00". end < start returns null, and end == start returns an
	 * empty array.
	 */
	private String[] getPeriods(int start, int end) {
		String[] result = null;
		if(end < start){
			return result;
		}else{
			result = new String[end - start];
		}
		int count = 0;
		for (int i = start; i < end; i++) {
			result[count] = i + ":00" + "-" + (i + 1) + ":00";
			count ++;
		}
		return result;
	}
	
	/**
	 * Maps Calendar's Sunday-first numbering to 1 for Monday through 7 for Sunday. For example,
	 * Calendar.MONDAY (2) becomes 1 and SUNDAY becomes 7.
	 */
	public static int getWeekday(String time) {
		Calendar c = getCalendar(time);
		int dayForWeek = 0;
		if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			dayForWeek = 7;
		} else {
			dayForWeek = c.get(Calendar.DAY_OF_WEEK) - 1;
		}
		return dayForWeek;
	}
	/**
	 * Never returns null. A null or unparsable string leaves the calendar at the current instant
	 * instead of midnight of a parsed day.
	 */
	private static Calendar getCalendar (String time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(format.parse(time));
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return c;
	}
	
	/**
	 * Inclusive at both ends: a curDate equal to startDate or endDate counts as in the period.
	 */
	public static boolean inPeriod(String startDate, String endDate, String curDate) {
		boolean result = false; 
		Calendar cStart = getCalendar(startDate);
		Calendar cEnd = getCalendar(endDate);
		Calendar cCur = getCalendar(curDate);
		if(cCur.compareTo(cStart) >= 0 && cCur.compareTo(cEnd) <= 0){
			result  = true;
		}
		return result;
	}
	/**
	 * 调用支付宝支付接口
	 * @param param
	 * 			{
	 * 			 	outTradeNo:商户网站唯一订单号   【必填】（产品名称，商户订单号，金额必填。 尽可能填写，订单名称,订单描述）
	 * 				subject:商品名称   【必填】
	 * 				totalFee：交易金额（单位为元，精确到分） 【必填】
	 * 				body：商品详细描述  【选填】
	 *				notifyUrl：服务器异步通知页面路径 【选填】
	 *				callbackUrl:页面跳转同步通知页面   【必填】   
	 *				signType:签名类型（需使用 rsa） 【必填】
	 *				sig：签名   【必填】
	 *				
	 *				其他参考支付宝文档
	 * 			}
	 */
	public void pay(String param){
		// Forwards the JSON unchanged to the activity's aliPayAPI.
		mActivity.mInterfaceList.aliPayAPI.pay(param);
	}
	/**
	 * 查询某一个应用程序是否存在、被安装
	 * @param packageName
	 * @return
	 */
	public boolean isInstalled(String packageName){
		// The package manager is queried only when UrlParser.urlValid accepts the name. Otherwise
		// the result is false.
		if (UrlParser.urlValid(packageName)){
			try{
				// GET_UNINSTALLED_PACKAGES also matches packages removed with their data kept.
				// NameNotFoundException is taken to mean not installed.
				mActivity.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
				return true;
			}catch(PackageManager.NameNotFoundException e){
				return false;
			}
		}
		return false;
	}
}
