/*
 * Base for toolbar-style APIs whose subclasses create the ToolbarPanel held in mToolbarPanel. It
 * records whether setContent has run. On a new style it detaches the panel's root view from its
 * parent so a subclass can build a new panel. setAttribute and setViewAttribute have empty bodies
 * here.
 */
package com.obvanex.appcloud.core.appui.api;

import android.view.ViewGroup;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.layout.ToolbarPanel;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ToolPanelAPI extends Base_API {
	protected ToolbarPanel mToolbarPanel;

	private boolean mContentInited = false;
	
	public ToolPanelAPI(AppcloudActivity ctx) {
		super(ctx);
	}
	
	public void setAttribute(JSONObject attr) {
		
	}

	public void setContent(JSONArray content) {
		mContentInited = true;
	}
	
	@Override
	public void onGotNewStyle() {
		super.onGotNewStyle();
		if (mToolbarPanel != null) {
			// A root view that was never added to a parent, such as a panel created only by
			// setContent, is left alone.
			ViewGroup vg = (ViewGroup)mToolbarPanel.getRootView().getParent();
			if (vg != null) {
				vg.removeView(mToolbarPanel.getRootView());
			}
		}
	}
	
	@Override
	public boolean isJsApi() {
		return false;
	}
	


	public void setViewAttribute(JSONArray content){
		
	}

	public boolean hasContentInited(){
		return mContentInited;
	}
	
	/**
	 * Lets callers reset or force the flag that setContent sets to true.
	 */
	public void setContentInited(boolean isContent){
		mContentInited = isContent;
	}
}
