/*
 * Stores the push switch in the same preferences file LocalPreference_API uses, and starts or
 * stops this service to match it. Each start command can carry a client id, which is saved in
 * GlobalConst, and a message. The message is shown as a notification only when it has a url and
 * the switch is on, and tapping it starts AppMain with that url and optional target.
 */
package com.obvanex.appcloud.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.obvanex.appcloud.app_appdiy638.AppMain;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.appui.api.LocalPreference_API;
import com.obvanex.appcloud.util.GlobalConst;

/**
 * 推送消息服务的本应用部分：推送开关、客户端id，以及把收到的消息显示为通知，
 * 点击通知由AppMain打开消息中的地址。
 * 推送网络本身(长连接、注册、投递)是外部服务，不在这里；它把客户端id和消息
 * 作为extra交给onStartCommand：
 *   "clientid"                       推送客户端id
 *   "title", "content", "url", "target"  一条消息
 */
public class PushService extends Service {
	private static final String TAG = "PushService";
	/** 开关保存在LocalPreference_API的同一个文件和键下，页面可用getBoolean读回 */
	public static final String KEY_PUSH_MESSAGE = "push_message";
	private static final int NOTIFICATION_ID_BASE = 2000;
	/**
	 * Gives each message its own notification id from 2000 up, so messages don't replace each
	 * other; the count starts again at 0 when the process restarts.
	 */
	private static int sMessageCount = 0;

	private static SharedPreferences getPreferences(Context ctx) {
		return ctx.getSharedPreferences(LocalPreference_API.INTERFACE_NAME + "_" + ctx.getPackageName(), Context.MODE_PRIVATE);
	}

	/**
	 * 打开或关闭推送消息，并保存开关
	 */
	public static synchronized void setAllowPush(Context ctx, boolean allow) {
		SharedPreferences.Editor editor = getPreferences(ctx).edit();
		editor.putBoolean(KEY_PUSH_MESSAGE, allow);
		// commit writes synchronously, so the value is stored before the service is started or
		// stopped.
		editor.commit();
		Intent intent = new Intent(ctx, PushService.class);
		if (allow) {
			ctx.startService(intent);
		} else {
			ctx.stopService(intent);
		}
	}

	public static boolean isAllowPush(Context ctx) {
		// The switch counts as on when it has never been set.
		return getPreferences(ctx).getBoolean(KEY_PUSH_MESSAGE, true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String clientId = intent.getStringExtra("clientid");
			if (clientId != null) {
				// 放入UserAgent(DeviceUtil)，之后创建的界面生效
				GlobalConst.PUSH_GETUI_MSG_ID = clientId;
			}
			String url = intent.getStringExtra("url");
			// Messages without a url are dropped even when the switch is on; an intent carrying
			// only a client id just records it.
			if (url != null && isAllowPush(this)) {
				showMessage(intent.getStringExtra("title"), intent.getStringExtra("content"),
						url, intent.getStringExtra("target"));
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * 显示一条消息，点击后以INTENT_ACTION_URL启动AppMain
	 */
	private void showMessage(String title, String content, String url, String target) {
		Log.i(TAG, "message: " + url);
		// Post-increment: the first message uses 2000, the next 2001.
		int id = NOTIFICATION_ID_BASE + (sMessageCount++);
		Intent intent = new Intent();
		intent.putExtra(GlobalConst.INTENT_ACTION_URL, url);
		if (target != null) {
			intent.putExtra("target", target);
		}
		intent.setComponent(new ComponentName(getPackageName(), getPackageName() + "." + AppMain.class.getSimpleName()));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Using the id as the request code keeps each message's PendingIntent and its extras
		// separate under FLAG_UPDATE_CURRENT.
		PendingIntent contentIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// A missing or empty title falls back to the app name; content may stay null.
		if (title == null || title.length() == 0) {
			title = getString(R.string.app_name);
		}
		Notification notification = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.push)
				.setTicker(title)
				.setContentTitle(title)
				.setContentText(content)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.getNotification();
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(id, notification);
	}
}
