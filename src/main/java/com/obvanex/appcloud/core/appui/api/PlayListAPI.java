/*
 * Supplies the playlist view on demand, creating the panel on the first request; isJsApi reports
 * that this is not a script API.
 */
package com.obvanex.appcloud.core.appui.api;

import android.view.View;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.PlayListPanel;

public class PlayListAPI extends Base_API {

	public static final String TAG = PlayListAPI.class.getSimpleName();
	public static final String INTERFACE_NAME = "playlist"; 
	private PlayListPanel mPlayListPanel;
	
	@Override
	public boolean isJsApi() {
		return false;
	}
	
	public PlayListAPI(AppcloudActivity context) {
		super(context);
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}
	
	public View getPlaylistView() {
		
		if (mPlayListPanel == null) {
			mPlayListPanel = new PlayListPanel(mActivity);
		}
		
		return mPlayListPanel.getPlaylistView();
	}
	
	/**
	 * Before getPlaylistView has built the panel this does nothing; after that, the refresh runs
	 * on the UI thread.
	 */
	public void updateDisplay() {
		if (mPlayListPanel != null) {
			mActivity.runOnUiThread( new Runnable() {
				public void run() {
					mPlayListPanel.updateDisplay();
				}
			});
		}
	}

}
