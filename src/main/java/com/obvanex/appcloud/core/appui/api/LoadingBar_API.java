/*
 * Exposes the loading bar to scripts under "loadingbar". The bar is created together with the API
 * object, and every call is posted to the UI thread because it changes views. The attribute JSON
 * is passed through unparsed for LoadingBar to read.
 */
package com.obvanex.appcloud.core.appui.api;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.LoadingBar;

public class LoadingBar_API extends Base_API {
	public final static String INTERFACE_NAME = "loadingbar";
	public final static String TAG = LoadingBar_API.class.getSimpleName();
    LoadingBar mLoadingBar;
    
	public LoadingBar_API (AppcloudActivity context) {
		super(context);
		this.mLoadingBar = new LoadingBar(context);
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}
	
	public void setAttribute(final String jsonString) {
		mActivity.runOnUiThread(new Runnable() {
            public void run() {
            	mLoadingBar.setAttribute(jsonString);
            }
       });
	}
	/**
	 * Show and hide requests are queued in call order, so the last one issued decides the final
	 * state.
	 */
	public void showLoadingBar() {
		mActivity.runOnUiThread(new Runnable() { 
			public void run() { 
		    	if(mLoadingBar != null) {
		    		mLoadingBar.showLoadingBar();
		    	}
			}
		});	
	}
	
	public void hideLoadingBar() {
		mActivity.runOnUiThread(new Runnable() { 
			public void run() { 
		    	if(mLoadingBar != null) {
		    		mLoadingBar.hideLoadingBar();
		    	}
			}
		});	
	}
}
