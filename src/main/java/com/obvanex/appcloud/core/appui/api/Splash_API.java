/*
 * Controls a start-up Splash animation from any thread. initStartAnim creates a new Splash and
 * posts its animation start. setProgress and addProgress post progress updates. stopStartAnim
 * posts the stop and then clears the reference. Each posted task checks the field again when it
 * runs, so updates that run after a stop do nothing.
 */
package com.obvanex.appcloud.core.appui.api;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.Splash;

public class Splash_API extends Base_API{
	public static final String TAG = "Splash_API";
	public static final String INTERFACE_NAME = "splash";
	
	Splash mSplash ;
	
	public Splash_API(AppcloudActivity ctx) {
		super(ctx);
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}
	
	public void initStartAnim(){
		// Assigned before posting, so progress calls made right after initStartAnim already pass
		// their null check.
		mSplash = new Splash(mActivity);
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (mSplash != null)
					mSplash.initStartAnim();
			}
		});
	}
	
    public void setProgress(final int progress){
		if (mSplash != null){
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// A stop posted before this may have cleared mSplash, so it is checked again here.
					if (mSplash != null)
						mSplash.setProgress(progress);
				}
			});
		}
	}
    
    public void addProgress(final int progress){
		if (mSplash != null){
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (mSplash != null)
						mSplash.addProgress(progress);
				}
			});
		}
	}
	
	public void stopStartAnim(){
		if (mSplash != null){
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (mSplash == null)
						return;
					mSplash.stopStartAnim();
					// Cleared after stopping, so a repeated stopStartAnim returns at the check
					// above instead of stopping twice.
					mSplash = null;
				}
			});
		}
	}
}
