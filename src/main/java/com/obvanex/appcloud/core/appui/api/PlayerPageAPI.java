/*
 * Wraps a PlayerPagePanel that showPlayerPage creates once and keeps. Every method that forwards
 * lyrics, play item, status, position or playlist toggling does nothing until that panel exists.
 * isShowing only reports whether the panel has been created. onDestroy tears the panel down and
 * clears it, so a later showPlayerPage builds a new one. switchToPos and showOrHidePlaylist post
 * their work to the UI thread, while the other forwarders call the panel on the caller's thread.
 */
package com.obvanex.appcloud.core.appui.api;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.PlayerPagePanel;
import com.obvanex.appcloud.core.appui.clazz.lyric.PlayItem;

import java.io.File;

public class PlayerPageAPI extends Base_API{
	public static final String TAG = "PlayerPageAPI";
	public static final String INTERFACE_NAME = "playerpage";
	
	private PlayerPagePanel mPlayerPage;
	
	public PlayerPageAPI(AppcloudActivity ctx) {
		super(ctx);
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	@Override
	public boolean isJsApi() {
		return false;
	}
	
	public void showPlayerPage(){
		if (mPlayerPage == null){
			mPlayerPage = new PlayerPagePanel(mActivity);
		}
	}
	
	/**
	 * True from showPlayerPage until onDestroy; it reflects only that the panel object exists, not
	 * whether it is visible on screen.
	 */
	public boolean isShowing(){
		if (mPlayerPage == null)
			return false;
		
		return true;
	}
	
	/**
	 * Called on the caller's thread, like setPlayItem and setStatus; nothing is posted to the UI
	 * thread here.
	 */
	public void onGetLyricFile(File file, PlayItem item){
		if (mPlayerPage != null){
			mPlayerPage.setLyricFile(file, item);
		}
	}
	
	public void setPlayItem(PlayItem item){
		if (mPlayerPage != null){
			mPlayerPage.setPlayItem(item);
		}
	}
	
	public void setStatus(int state){
		if (mPlayerPage != null){
			mPlayerPage.setStatus(state);
		}
	}
	
	@Override
	public void onDestroy(AppcloudActivity ctx) {
		super.onDestroy(ctx);
		
		if (mPlayerPage != null){
			mPlayerPage.onDestroy(ctx);
			// Cleared so isShowing returns false and pending switchToPos or showOrHidePlaylist
			// tasks skip the destroyed panel.
			mPlayerPage = null;
		}
	}
	
	/**
	 * The switch is posted to the UI thread. The null check runs on the caller's thread and again
	 * there, as onDestroy may clear the panel in between.
	 */
	public void switchToPos(final int pos){
		if (mPlayerPage != null){
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (mPlayerPage != null)
						mPlayerPage.switchToPos(pos);
				}
			});
		}
	}

	public void showOrHidePlaylist(){
		if (mPlayerPage != null){
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (mPlayerPage != null)
						mPlayerPage.showOrHidePlaylist();
				}
			});
		}
	}
}
