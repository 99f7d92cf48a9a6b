package com.obvanex.appcloud.core.appui.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.DownloadMgrService;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.appui.clazz.DownloaderView;
import com.obvanex.appcloud.core.appui.clazz.lyric.PlayItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 下载管理接口("downloader")：在页面区域显示下载管理界面，开始/继续下载，
 * 页头的删除按钮通过internal:downloader.delete()进入删除模式。
 */
public class Download_API extends Base_API {
	public static final String INTERFACE_NAME = "downloader";
	private static final String TAG = "Download_API";

	private DownloadMgrService mDownloadMgrService;
	private DownloaderView mDownloaderView;
	private boolean mBound = false;
	/** 服务连上之前收到的请求，连上后执行 */
	private boolean mPendingShow = false;
	private List<PlayItem> mPendingItems = new ArrayList<PlayItem>();

	public Download_API(AppcloudActivity ctx) {
		super(ctx);
		// 启动并绑定，下载在界面关闭后继续
		Intent intent = new Intent(ctx, DownloadMgrService.class);
		ctx.startService(intent);
		mBound = ctx.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mDownloadMgrService = null;
			Log.i(TAG, "disconnected in " + mActivity);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (!(service instanceof DownloadMgrService.DownloadMgrBinder)) {
				return;
			}
			mDownloadMgrService = ((DownloadMgrService.DownloadMgrBinder) service).getService();
			Log.i(TAG, "connected in " + mActivity);
			if (mPendingShow) {
				mPendingShow = false;
				showDownloaderView();
			}
			for (PlayItem item : mPendingItems) {
				download(item, true);
			}
			mPendingItems.clear();
		}
	};

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	/**
	 * 节点样式含下载管理时调用(主线程)，显示下载管理界面
	 */
	public void setAttribute(JSONObject attr) {
		removeDownloaderView();
		if (mDownloadMgrService == null) {
			mPendingShow = true;
		} else {
			showDownloaderView();
		}
	}

	private void showDownloaderView() {
		mDownloaderView = new DownloaderView(mActivity, mDownloadMgrService);
		mDownloadMgrService.setUiHandler(mDownloaderView.getHandler());
		mDownloaderView.showView();
	}

	private void removeDownloaderView() {
		mPendingShow = false;
		if (mDownloaderView != null) {
			if (mDownloadMgrService != null
					&& mDownloadMgrService.getUiHandler() == mDownloaderView.getHandler()) {
				mDownloadMgrService.setUiHandler(null);
			}
			mDownloaderView.removeView();
			mDownloaderView = null;
		}
	}

	/**
	 * 下载歌曲(主线程)。fromUser为true时是新的下载请求，提示加入结果；
	 * false时是下载管理中继续下载。
	 */
	public void download(PlayItem item, boolean fromUser) {
		if (item == null) {
			return;
		}
		if (mDownloadMgrService == null) {
			mPendingItems.add(item);
			return;
		}
		if (!fromUser) {
			mDownloadMgrService.start(item);
		} else if (item.isComplete(mActivity)) {
			Toast.makeText(mActivity, R.string.already_loaded, Toast.LENGTH_SHORT).show();
		} else if (mDownloadMgrService.isItemDownloading(item) != null) {
			Toast.makeText(mActivity, R.string.in_downloading_list, Toast.LENGTH_SHORT).show();
		} else {
			mDownloadMgrService.start(item);
			Toast.makeText(mActivity, R.string.add_downloading_list, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 页面调用：下载正在播放的歌曲
	 */
	public void downloadCurrent() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				download(mActivity.mInterfaceList.audio_API.getCurrentItem(), true);
			}
		});
	}

	/**
	 * 页头删除按钮：切换删除模式
	 */
	public void delete() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mDownloaderView != null) {
					mDownloaderView.onDeleteBtnClick();
				}
			}
		});
	}

	@Override
	public void onGotNewStyle() {
		super.onGotNewStyle();
		removeDownloaderView();
	}

	@Override
	public void onDestroy(AppcloudActivity appCloud) {
		removeDownloaderView();
		if (mBound) {
			mBound = false;
			mActivity.unbindService(mConnection);
		}
		super.onDestroy(appCloud);
	}
}
