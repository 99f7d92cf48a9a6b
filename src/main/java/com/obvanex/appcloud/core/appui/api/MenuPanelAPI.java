/*
 * Drives the menu panel. Attribute and content calls create a MenuPanel on first use and apply to
 * it on the UI thread, and showPopup opens it as a popup. Unlike the header API, nothing here adds
 * the panel's view to the layout.
 */
package com.obvanex.appcloud.core.appui.api;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.layout.MenuPanel;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuPanelAPI extends ToolPanelAPI{
	public static final String TAG = MenuPanelAPI.class.getSimpleName(); 
	public static final String INTERFACE_NAME = "menupanel";

	public MenuPanelAPI(AppcloudActivity context) {
		super(context);
	}
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}
	
	public void setStyle(JSONObject attr, final JSONArray content) {
		setAttribute(attr);
		setContent(content);
	}
	
	public void setContent(final JSONArray content) {
		super.setContent(content);
		
		if (mToolbarPanel == null) {
			mToolbarPanel = new MenuPanel(mActivity);
		}
		
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mToolbarPanel.setContent(content);
			}
		});
	}
	
	public void setAttribute(final JSONObject attr) {
		super.setAttribute(attr);
		
		if (mToolbarPanel == null) {
			mToolbarPanel = new MenuPanel(mActivity);
		}
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mToolbarPanel.setAttribute(attr);
			}
		});
	}
	
	/**
	 * Before any style call there is no panel and this does nothing; the cast relies on this class
	 * creating the panel only as a MenuPanel.
	 */
	public void showPopup(){
		if(mToolbarPanel != null){
			mActivity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					((MenuPanel)mToolbarPanel).showPopup();
				}
				
			});
		}
	}
	
	@Override
	public void onGotNewStyle() {
		super.onGotNewStyle();
		// Dropping the panel makes the next style call build a new one.
		mToolbarPanel = null;
	}


}
