/*
 * Owns the download list and one AsyncItemLoad per running item, keyed by URL in mTasks, and keeps
 * each item's state, its status-bar notification and any attached UI handler in step. start,
 * cancelTask, delete and the two callbacks are what change mItems and mTasks. Progress comes
 * through mProgressHandler and completion through mCompleteCallback, and both first check that the
 * URL is still in mTasks, so late events from a paused or deleted task are dropped. The
 * notification's control button starts this service with the URL, and onStartCommand turns that
 * into cancelTask.
 */
package com.obvanex.appcloud.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.obvanex.appcloud.app_appdiy638.AppMain;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.appui.clazz.lyric.PlayItem;
import com.obvanex.appcloud.core.layout.LocalNodeWrapper;
import com.obvanex.appcloud.net.AsyncItemLoad;
import com.obvanex.appcloud.net.AsyncNetTask;
import com.obvanex.appcloud.util.GlobalConst;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 下载管理服务：保存下载列表，开始、暂停、删除下载，把进度发给下载管理界面(DownloaderView)
 * 和状态栏通知。启动并绑定后，下载不随界面关闭而停止。
 * 发给界面的消息：0 重新读取列表，1 刷新各行(arg1为位置)。
 */
public class DownloadMgrService extends Service {
	private static final String TAG = "DownloadMgrService";

	// 下载状态，与DownloaderView的按钮对应
	public static final int STATE_DONE = 0;
	public static final int STATE_PAUSED = 1;
	public static final int STATE_DOWNLOADING = 2;
	public static final int STATE_FAILED = 3;

	/**
	 * Codes of messages to the UI handler; for MSG_UPDATE arg1 is the list position, which is -1
	 * if the item has left the list.
	 */
	public static final int MSG_RELOAD = 0;
	public static final int MSG_UPDATE = 1;

	/** 通知栏中"取消"按钮发来的命令，值为歌曲地址 */
	private static final String EXTRA_CANCEL = "cancel";
	/** 通知编号从这里开始，不与DownloadDialog的1冲突 */
	private static final int NOTIFICATION_ID_BASE = 1000;

	/**
	 * start matches items by URL through findItem, so it adds at most one entry per URL.
	 */
	private final List<PlayItem> mItems = new ArrayList<PlayItem>();
	/**
	 * A URL is a key here only while its task runs; removing the key is what tells the callbacks a
	 * task is no longer current.
	 */
	private final HashMap<String, AsyncItemLoad> mTasks = new HashMap<String, AsyncItemLoad>();
	/**
	 * Ids are given once per URL and never released, so a later download of the same URL reuses
	 * its earlier notification slot.
	 */
	private final HashMap<String, Integer> mNotificationIds = new HashMap<String, Integer>();
	/**
	 * sendUiMsg reads this once into a local, so a detach between the null check and the send
	 * cannot cause a null dereference.
	 */
	private volatile Handler mUiHandler;
	private boolean mInDeleteMode = false;
	private NotificationManager mNotificationManager;

	/**
	 * Local binder: a client bound in the same process calls getService to reach this instance
	 * directly.
	 */
	public class DownloadMgrBinder extends Binder {
		public DownloadMgrService getService() {
			return DownloadMgrService.this;
		}
	}

	private final IBinder mBinder = new DownloadMgrBinder();

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Sent by the notification's control button; a URL with no running task is ignored.
		if (intent != null && intent.hasExtra(EXTRA_CANCEL)) {
			AsyncItemLoad task = mTasks.get(intent.getStringExtra(EXTRA_CANCEL));
			if (task != null) {
				cancelTask(task);
			}
		}
		// With START_NOT_STICKY the system does not recreate the service after its process is
		// killed, so unfinished downloads do not resume by themselves.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Each running task is cancelled, marked paused and its progress notification removed
		// before the map is cleared.
		Iterator<AsyncItemLoad> iterator = mTasks.values().iterator();
		while (iterator.hasNext()) {
			AsyncItemLoad task = iterator.next();
			task.cancel(true);
			task.getItem().setDownloadState(STATE_PAUSED);
			cancelNotification(task.getItem());
		}
		mTasks.clear();
		super.onDestroy();
	}

	public void setUiHandler(Handler handler) {
		mUiHandler = handler;
	}

	public Handler getUiHandler() {
		return mUiHandler;
	}

	public void setInDeleteMode(boolean inDeleteMode) {
		mInDeleteMode = inDeleteMode;
	}

	/**
	 * 返回列表的副本：界面的adapter持有它，列表本身只在主线程改动
	 */
	public List<PlayItem> getDownloadSongItems() {
		return new ArrayList<PlayItem>(mItems);
	}

	/**
	 * 加入列表(如还没有)并开始下载；已下载完成或正在下载的不再下载
	 */
	public void start(PlayItem item) {
		// Items without a URL are ignored, because the URL is the key for the list, the tasks and
		// the notifications.
		if (item == null || item.getUrl() == null || item.getUrl().length() == 0) {
			return;
		}
		// If an item with the same URL is already listed, that instance is used and the caller's
		// object is not added.
		PlayItem own = findItem(item);
		if (own == null) {
			own = item;
			mItems.add(own);
			sendUiMsg(MSG_RELOAD, 0);
		}
		// A file already complete is only marked done; no task or notification is started.
		if (own.isComplete(this)) {
			own.setDownloadState(STATE_DONE);
			sendUiMsg(MSG_UPDATE, mItems.indexOf(own));
			return;
		}
		// A second start for a running URL does nothing.
		if (mTasks.containsKey(own.getUrl())) {
			return;
		}
		// The state is set and the task registered before execute, so every callback from this
		// task finds its URL in mTasks.
		own.setDownloadState(STATE_DOWNLOADING);
		AsyncItemLoad task = new AsyncItemLoad(this, own, mProgressHandler, mCompleteCallback);
		mTasks.put(own.getUrl(), task);
		task.execute(own.getUrl());
		showNotification(own);
		sendUiMsg(MSG_UPDATE, mItems.indexOf(own));
	}

	/**
	 * Returns the running task for the item's URL, or null when it is not downloading.
	 */
	public AsyncItemLoad isItemDownloading(PlayItem item) {
		if (item == null || item.getUrl() == null) {
			return null;
		}
		return mTasks.get(item.getUrl());
	}

	/**
	 * 暂停：取消任务，保留.tmp文件以便续传
	 */
	public void cancelTask(AsyncItemLoad task) {
		PlayItem item = task.getItem();
		// The key is removed right after cancel, so progress or completion already queued finds no
		// entry and is dropped.
		task.cancel(true);
		mTasks.remove(item.getUrl());
		item.setDownloadState(STATE_PAUSED);
		cancelNotification(item);
		sendUiMsg(MSG_UPDATE, mItems.indexOf(item));
	}

	/**
	 * 从列表删除，并删除已下载的文件
	 */
	public void delete(PlayItem item) {
		if (item == null) {
			return;
		}
		PlayItem own = findItem(item);
		if (own == null) {
			return;
		}
		// Taking the task out of mTasks first means a completion arriving after the delete is
		// ignored.
		AsyncItemLoad task = mTasks.remove(own.getUrl());
		if (task != null) {
			task.cancel(true);
		}
		mItems.remove(own);
		File file = own.getLocalFile(this);
		// Both the finished file and the partial .tmp are removed; the results of delete are not
		// checked, so a missing file is no problem.
		file.delete();
		new File(file.getPath() + ".tmp").delete();
		cancelNotification(own);
		// 删除模式下由界面退出删除模式时重新读取列表
		if (!mInDeleteMode) {
			sendUiMsg(MSG_RELOAD, 0);
		}
	}

	/** 按歌曲地址查找列表中的同一首歌 */
	private PlayItem findItem(PlayItem item) {
		for (PlayItem p : mItems) {
			if (item.getUrl().equals(p.getUrl())) {
				return p;
			}
		}
		return null;
	}

	private void sendUiMsg(int what, int position) {
		Handler handler = mUiHandler;
		if (handler != null) {
			// arg1 carries the position; arg2 is unused.
			handler.obtainMessage(what, position, 0).sendToTarget();
		}
	}

	/**
	 * Created while the service is built on the main thread, so progress is handled on the main
	 * looper; msg.arg1 is the percentage shown.
	 */
	private Handler mProgressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == AsyncItemLoad.MSG_PROGRESS) {
				PlayItem item = (PlayItem) msg.obj;
				// 已暂停或删除的任务迟到的进度不再显示
				if (mTasks.containsKey(item.getUrl())) {
					updateNotification(item, msg.arg1);
					sendUiMsg(MSG_UPDATE, mItems.indexOf(item));
				}
			}
		}
	};

	private AsyncNetTask.OnCompleteCallback mCompleteCallback = new AsyncNetTask.OnCompleteCallback() {
		@Override
		public void onComplete(Object result, Object target) {
			PlayItem item = (PlayItem) target;
			// A null removal means the task was already paused, deleted or cleared in onDestroy,
			// so its result is discarded.
			if (mTasks.remove(item.getUrl()) == null) {
				return;
			}
			// Only the exact STATE_OK value counts as success; any other result, null included, is
			// a failure.
			boolean ok = Integer.valueOf(AsyncItemLoad.STATE_OK).equals(result);
			Log.i(TAG, "download " + (ok ? "done: " : "failed: ") + item.getUrl());
			item.setDownloadState(ok ? STATE_DONE : STATE_FAILED);
			finishNotification(item, ok);
			sendUiMsg(MSG_UPDATE, mItems.indexOf(item));
		}
	};

	// ---------- 状态栏通知 ----------

	private int getNotificationId(PlayItem item) {
		// Ids count up from the base by the map's size: the first URL gets 1000, the second 1001.
		Integer id = mNotificationIds.get(item.getUrl());
		if (id == null) {
			id = NOTIFICATION_ID_BASE + mNotificationIds.size();
			mNotificationIds.put(item.getUrl(), id);
		}
		return id;
	}

	/** 点击通知打开下载管理 */
	private PendingIntent getContentIntent(int id) {
		Intent intent = new Intent();
		intent.putExtra(GlobalConst.INTENT_ACTION_URL, LocalNodeWrapper.NODE_DOWNLOADER);
		intent.putExtra("target", GlobalConst.SCHEMA_COMMAND_WINDOW);
		intent.setComponent(new ComponentName(getPackageName(), getPackageName() + "." + AppMain.class.getSimpleName()));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The notification id is also the request code, so each item keeps its own PendingIntent
		// instead of FLAG_UPDATE_CURRENT overwriting one shared intent.
		return PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void notify(PlayItem item, int icon, String text, int percent, boolean ongoing) {
		int id = getNotificationId(item);
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.download_notification_layout);
		views.setTextViewText(R.id.download_notification_item_name, item.getNAME());
		views.setProgressBar(R.id.download_notification_progressBar1, 100, percent, false);
		views.setTextViewText(R.id.download_notification_item_tv, text);
		// A notification for a running download gets a button that starts this service with the
		// URL; finished ones hide it and can be swiped away or closed by a tap.
		if (ongoing) {
			Intent cancel = new Intent(this, DownloadMgrService.class);
			cancel.putExtra(EXTRA_CANCEL, item.getUrl());
			views.setOnClickPendingIntent(R.id.download_notification_btn_control,
					PendingIntent.getService(this, id, cancel, PendingIntent.FLAG_UPDATE_CURRENT));
		} else {
			views.setViewVisibility(R.id.download_notification_btn_control, View.GONE);
		}
		Notification notification = new NotificationCompat.Builder(this)
				.setSmallIcon(icon)
				.setContent(views)
				.setContentIntent(getContentIntent(id))
				.setOngoing(ongoing)
				.setAutoCancel(!ongoing)
				.getNotification();
		mNotificationManager.notify(id, notification);
	}

	private void showNotification(PlayItem item) {
		// A resumed download starts from done/total, e.g. 3000 of 12000 shows 25; a total of 0
		// shows 0.
		int percent = item.getTotal() > 0 ? (int) (item.getDone() * 100 / item.getTotal()) : 0;
		updateNotification(item, percent);
	}

	private void updateNotification(PlayItem item, int percent) {
		notify(item, android.R.drawable.stat_sys_download, percent + "%", percent, true);
	}

	private void finishNotification(PlayItem item, boolean ok) {
		if (ok) {
			notify(item, android.R.drawable.stat_sys_download_done, getString(R.string.download_complete), 100, false);
		} else {
			// A failure keeps the last percentage reached.
			int percent = item.getTotal() > 0 ? (int) (item.getDone() * 100 / item.getTotal()) : 0;
			notify(item, android.R.drawable.stat_notify_error, getString(R.string.download_failed), percent, false);
		}
	}

	private void cancelNotification(PlayItem item) {
		// Asking for the id here allocates one for a URL that never had a notification; cancelling
		// an id that was never shown does nothing.
		mNotificationManager.cancel(getNotificationId(item));
	}
}
