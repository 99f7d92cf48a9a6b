/*
 * Gives scripts typed read and write access to one private SharedPreferences file named from
 * INTERFACE_NAME and the app package. Each call opens the file, and each write commits
 * synchronously before returning. One key, special_key, holds a JSON object string that
 * putSpecial, removeSpecial and getSpecial treat as a nested map. A boolean "push_message" key is
 * routed to PushService instead of being stored.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.PushService;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalPreference_API extends Base_API {
	public static String INTERFACE_NAME = "localpreferece";
	private String TAG = LocalPreference_API.class.getSimpleName();
	/**
	 * For a package named p.q the file is localpreferece_p.q; getCtx() is read during field
	 * initialization, after the base constructor has run.
	 */
	private String instanceName = INTERFACE_NAME + "_" + getCtx().getPackageName();
	public static String SPECIALKEY = "special_key";
	
	public LocalPreference_API(AppcloudActivity context) {
		super(context);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}
	
	public void putInt(String key,int value){
		SharedPreferences sf = getCtx().getSharedPreferences(instanceName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sf.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	
	public void putFloat(String key,float value){
		SharedPreferences sf = getCtx().getSharedPreferences(instanceName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sf.edit();
		editor.putFloat(key, value);
		editor.commit();
	}

	
	public void putLong(String key,long value){
		SharedPreferences sf = getCtx().getSharedPreferences(instanceName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sf.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	
	public void putBoolean(String key,boolean value){
		// The match ignores case, so "Push_Message" also goes to PushService, and nothing is
		// written to this file for that key.
		if ("push_message".equalsIgnoreCase(key)) {
			PushService.setAllowPush(this.mActivity, value);
		}
		else {
			SharedPreferences sf = getCtx().getSharedPreferences(instanceName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sf.edit();
			editor.putBoolean(key, value);
			editor.commit();
		}
	}

	
	public void putString(String key,String value){
		SharedPreferences sf = getCtx().getSharedPreferences(instanceName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sf.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	/**
	 * Reads the stored object, sets key to value whether it is new or changed, then writes the
	 * whole object back, e.g. {"a":"1"} plus ("b","2") stores {"a":"1","b":"2"}. If the stored
	 * text is not valid JSON, the exception is printed and nothing is written.
	 */
	public void putSpecial(String key,String value){
		try {
			SharedPreferences sf = getCtx().getSharedPreferences(instanceName, Context.MODE_PRIVATE);
			
			String specialInfo = sf.getString(SPECIALKEY, "");
			// An absent entry reads as "", which starts a fresh empty object.
			JSONObject specialValue = "".equals(specialInfo) ? new JSONObject() : new JSONObject(specialInfo);
			
			if(!specialValue.has(key)){
				specialValue.put(key, value) ;
			}else if(specialValue.has(key)){
				if(!value.equals(specialValue.get(key))){
					specialValue.put(key, value) ;
				}
			}
			
			SharedPreferences.Editor editor = sf.edit();
			editor.putString(SPECIALKEY, specialValue.toString());
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rewrites the object even when the key was absent, so an absent entry becomes "{}" after this
	 * call.
	 */
	public void removeSpecial(String key) {
		try {
			SharedPreferences sf = getCtx().getSharedPreferences(instanceName, Context.MODE_PRIVATE);
			
			String specialInfo = sf.getString(SPECIALKEY, "");
			JSONObject specialValue = "".equals(specialInfo) ? new JSONObject() : new JSONObject(specialInfo);
			
			if (specialValue.has(key)) {
				specialValue.remove(key);
			}
			
			SharedPreferences.Editor editor = sf.edit();
			editor.putString(SPECIALKEY, specialValue.toString());
			editor.commit();
		}
		catch (JSONException e) {
			
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Deletes the whole special_key entry, after which getSpecial returns "".
	 */
	public void removeAllSpecial() {
		remove(SPECIALKEY);
	}
	
	public void remove(String key) {
		SharedPreferences sf = getCtx().getSharedPreferences(instanceName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sf.edit();
		editor.remove(key);
		editor.commit();
	}
	
	
	/**
	 * Getters return the given default when the key is missing; a value stored there under another
	 * type makes SharedPreferences throw ClassCastException.
	 */
	public  int getInt(String key,int defaultValue){
		SharedPreferences sf = getCtx().getSharedPreferences(instanceName, Context.MODE_PRIVATE);
		return sf.getInt(key, defaultValue);
	}
	
	
	public float getFloat(String key,float defaultValue){
		SharedPreferences sf = getCtx().getSharedPreferences(instanceName, Context.MODE_PRIVATE);
		return sf.getFloat(key, defaultValue);
	}

	
	public long getLong(String key,long defaultValue){
		SharedPreferences sf = getCtx().getSharedPreferences(instanceName, Context.MODE_PRIVATE);
		return sf.getLong(key, defaultValue);
	}

	
	public  boolean getBoolean(String key,boolean defaultValue){
		SharedPreferences sf = getCtx().getSharedPreferences(instanceName, Context.MODE_PRIVATE);
		return sf.getBoolean(key, defaultValue);
	}
	
	/**
	 * Returns the raw JSON text, or "" when nothing special has been stored.
	 */
	public String getSpecial(){
		SharedPreferences sf = getCtx().getSharedPreferences(instanceName, Context.MODE_PRIVATE);
		return sf.getString(SPECIALKEY, "");
	}
	
	public  String getString(String key,String defaultValue){
		SharedPreferences sf = getCtx().getSharedPreferences(instanceName, Context.MODE_PRIVATE);
		return  sf.getString(key, defaultValue);
	}
}
