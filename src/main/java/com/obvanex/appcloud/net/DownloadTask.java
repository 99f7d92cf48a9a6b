/*
 * Downloads a file into the download folder, or into internal app storage when external storage is
 * not mounted, and shows its progress in a status-bar notification. On success it opens the file
 * with a package-archive view intent. The constructor fixes the storage choice and path, and
 * onPreExecute posts the notification at mNotificationIndex. doInBackground streams the body and
 * publishes percentages, which onProgressUpdate turns into notification updates. onPostExecute
 * either cancels the notification and shows a toast, or marks it complete and starts the view
 * activity. The result is 0 for success and -1 for any failure. All notifications share one index,
 * so each one replaces the last.
 */
package com.obvanex.appcloud.net;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.dialog.TipDialog;
import com.obvanex.appcloud.util.CacheUtil;
import com.obvanex.appcloud.util.GlobalConst;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * @ClassName: DownloadTask
 * @Description: 下载的异步任务。
 *               注意:如果SdCard不可用,文件保存到应用的内部存储。
 */
public class DownloadTask extends AsyncTask<String, Integer, Integer> { 
	private Context mContext;
	private NotificationManager mNotificationManager; // 状态显示栏
	private String mAppName; // 下载文件名称
	private String mDownLoadPath = ""; // 下载路径
	private int mNotificationIndex; // 状态显示序号
	/**
	 * Decided once in the constructor; doInBackground, downloadComplete and onPostExecute all
	 * branch on it, so they agree on where the file lives.
	 */
	private boolean mSdCardReady =true; //SdCard是否可用
	
	public DownloadTask(Context context, int notificationIndex, String appName) {
		mContext = context;
		mAppName = appName;
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationIndex = notificationIndex;
		
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			mSdCardReady = false;
		}
		// Computed even when external storage is not mounted, but then only the internal-storage
		// branch is used.
		mDownLoadPath = CacheUtil.getDirectoryPath(mContext, CacheUtil.DOWNLOAD_FOLDER_NAME);
		
	}
	
	/**
	 * @Title: doInBackground
	 * @Description: 下载
	 * @param @param sUrl[] 参数中sUrl[0]下载文件路径sUrl[1]下载的userAgent
	 * @return Integer
	 */
	@Override
	protected Integer doInBackground(String... sUrl) {
		// sUrl[0] is appUrl
		// sUrl[1] is userAgent
		if (sUrl == null)
			return -1;		//下载失败
		
		String appUrl = sUrl[0];	//下载路径
		String userAgent = null;
		if (sUrl.length >= 2)
			userAgent = sUrl[1];

		if (appUrl == null)	
			return -1;
		
		// The folder is checked and created only on the external-storage path; if it can't be
		// created the task ends with -1.
		if(mSdCardReady && !checkFolder()){
			return -1;
		}
		
		// A null or blank name falls back to one taken from the url.
		if(mAppName==null || mAppName.trim().length()==0){
			mAppName = getFileNameByUrl(appUrl);
		}

		// A new client is made for each download and shut down in finally, so no connection state
		// outlives the call.
		DefaultHttpClient mHttpClient = new DefaultHttpClient();	//网络请求客户端
		HttpParams hParams = mHttpClient.getParams();				//配置网络请求的参数（超时的时间，代理等）
		
		/*方法注释：
		Set the timeout in milliseconds until a connection is established.
		The default value is zero, that means the timeout is not used.
		以毫秒为单位设置连接超时
		*/
		HttpConnectionParams.setConnectionTimeout(hParams, 15000);	
		
		//Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data
		//设置等待数据的超时
		HttpConnectionParams.setSoTimeout(hParams, 15000);
		String proxy = NetWork.getProxy();
		if(proxy != null){
			//设置代理
			HttpHost localhost = new HttpHost(proxy,NetWork.getPort());
			hParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, localhost); 
		}
		mHttpClient.setParams(hParams);
		HttpGet httpGet = new HttpGet(appUrl);
		if (userAgent != null)
			httpGet.setHeader("User-Agent", userAgent);
		
		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;
		try {
			HttpResponse httpResponse = mHttpClient.execute(httpGet);	//执行网络请求
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				inputStream = httpResponse.getEntity().getContent();	//获取网络请求的结果
				long totalLen = httpResponse.getEntity().getContentLength();	//获取请求结果的大小
				byte[] buffer = new byte[3 * 1024];
				int sumlen = 0;
				// On external storage the body goes to name.tmp and is renamed only after a full
				// copy, so a partial download never appears under the final name. Internally it is
				// written straight to the final name in world-readable mode, the same file the
				// view intent later opens through getFilesDir().
				if(mSdCardReady){
					fileOutputStream = new FileOutputStream(mDownLoadPath + "/"
						+ mAppName + ".tmp");		//创建文件输出的数据流
				}else{
					fileOutputStream = mContext.openFileOutput(mAppName, Context.MODE_WORLD_READABLE);
				}
				
				for (int len = 0; (len = inputStream.read(buffer)) > 0;) {	
					fileOutputStream.write(buffer, 0, len);		//把文件数据存储起来
					sumlen += len;
					// Example: totalLen 10240 and sumlen 3072 give 30.0, published as 30; with an
					// unknown length of -1, every update is 0.
					float percentage = totalLen > 0 ? sumlen * 100.0f / totalLen : 0;	//长度未知(-1)时不显示进度
					//更新进度条
					publishProgress((int) percentage);
				}
				inputStream.close();
				fileOutputStream.close();
				httpGet.abort();
				
				if(mSdCardReady){
					//下载完成后将tmp文件改名为目标文件名。
					File tmpFile = new File(mDownLoadPath + "/" + mAppName + ".tmp");
					File resourceFile = new File(mDownLoadPath + "/"
							+ mAppName);
					//重命名
					tmpFile.renameTo(resourceFile);
				}
				return 0;
			} else if( httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_MOVED_TEMPORARILY){
				Log.i("DownloadTask", "SC_MOVED_TEMPORARILY");
				httpGet.abort();
			}
		} catch (Exception e) {
			// 流关闭，Http关闭
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e1) {
				}
			}
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (Exception e1) {
				}
			}
			httpGet.abort();
			return -1;
		} finally {
			// Runs on every path, including the early return 0 and the -1 from the catch.
			mHttpClient.getConnectionManager().shutdown();
		}
		return -1;	//非200应答(如302、404)都是下载失败
	}
	
	/**
	 * @Title: getFileNameByUrl
	 * @Description: 从url中取文件名，取不到时用url的MD5作为文件名
	 * @param @param _url
	 * @return String
	 */
	private String getFileNameByUrl(String _url){
		int startId = _url.lastIndexOf("/");
		String _name = _url.substring(startId + 1);
		if(_name!=null && _name.trim().length()>0){
			_name = _name.replace('\\', ' ');
			_name = _name.replace('/', ' ');
			_name = _name.replace(':', ' ');
			_name = _name.replace('*', ' ');
			_name = _name.replace('?', ' ');
			_name = _name.replace('<', ' ');
			_name = _name.replace('>', ' ');
			_name = _name.replace('|', ' ');
		}else{
			_name = GlobalConst.Md5(_url);
		}
		return _name;
	}
	
	/**
	 * @Title: checkFolder
	 * @Description: 验证路径
	 * @param @return
	 * @return boolean 文件夹是否可用
	 */
	private boolean checkFolder() {
		File file = new File(mDownLoadPath);
		if (file.exists() && file.isDirectory()) {
			return true;
		} else {
			// mkdir creates only the last path component, so a missing parent directory makes this
			// return false.
			return file.mkdir();	//如果Folder不存在，则创建Folder
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		if (-1 == result) {
			cancelNotification(mNotificationIndex);	//取消显示的信息
			new TipDialog(mContext).showToast(mContext.getString(R.string.download_fail), 2000);
		} else {
			downloadComplete(mNotificationIndex);	//更新显示信息
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			//根据存储状态进行赋值
			Uri uri;
			if(mSdCardReady)
				uri = Uri.fromFile(new File(mDownLoadPath, mAppName));
			else
				uri = Uri.fromFile(new File(mContext.getFilesDir(), mAppName));
			intent.setDataAndType(uri,
					"application/vnd.android.package-archive");
			// The cast on the next line needs the constructor's context to be an Activity;
			// FLAG_ACTIVITY_NEW_TASK lets startActivity work from any context.
			mContext.startActivity(intent);
			((Activity) mContext).overridePendingTransition(
					android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		// Progress that arrives after cancellation removes the notification instead of updating
		// it.
		if (this.isCancelled()) {
			cancelNotification(mNotificationIndex); //这里是来取消显示信息
		} else {
			updateProgress(mNotificationIndex, values[0]);	//在下载的过程中不断更新进度
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		createNotification(mNotificationIndex);		//显示进度条
	}

	/**
	 * @Title: createNotification
	 * @Description: 创建进度条
	 * @param @param index 通知在状态栏的索引
	 * @return void
	 */
	@SuppressWarnings("deprecation")
	public void createNotification(int index) {
 
		// Posts 0% under the same index that later updates replace; if setLatestEventInfo throws,
		// the trace is printed and the notification is posted anyway.
		int icon = android.R.drawable.stat_sys_download;	//通知中显示的图标
		CharSequence tickerText = null;	//状态栏显示的提示
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		Context context = mContext.getApplicationContext();
		CharSequence contentTitle = null;	//标题
		CharSequence contentText = mAppName + "下载进度:0%";		//显示的内容
		Intent notificationIntent = new Intent();
		try {
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mNotificationManager.notify(index, notification);
	}

	/**
	 * @Title: updateProgress
	 * @Description: 更新进度条
	 * @param @param index
	 * @param @param percent
	 * @return void
	 */
	@SuppressWarnings("deprecation")
	public void updateProgress(int index, int percent) {
		Context context = mContext.getApplicationContext();
		int icon = android.R.drawable.stat_sys_download;
		CharSequence tickerText =null;
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// Only multiples of 5 replace the notification: 37 is dropped while 35 and 40 are shown,
		// and otherwise the Notification built above is discarded.
		if (percent % 5 == 0) {
			CharSequence contentTitle = null;
			CharSequence contentText = mAppName + "下载进度:" + percent + "%";
			Intent notificationIntent = new Intent();
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			mNotificationManager.notify(index, notification);
		}
	}

	/**
	 * @Title: downloadComplete
	 * @Description: 设置当前进度条为下载成功
	 * @param @param index
	 * @return void
	 */
	@SuppressWarnings("deprecation")
	public void downloadComplete(int index) {
		Context context = mContext.getApplicationContext();
		int icon = android.R.drawable.stat_sys_download_done;
		CharSequence tickerText = null;
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		CharSequence contentTitle = null;
		CharSequence contentText = mAppName + "下载完成";
		
		// Tapping the finished notification opens the same file that onPostExecute opens, chosen
		// by the same storage flag.
		Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
		//根据存储状态进行赋值
		Uri uri;
		if(mSdCardReady)
			uri = Uri.fromFile(new File(mDownLoadPath, mAppName));
		else
			uri = Uri.fromFile(new File(mContext.getFilesDir(), mAppName));
		notificationIntent.setDataAndType(uri, "application/vnd.android.package-archive");
		
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		mNotificationManager.notify(index, notification);
	}
	
	/**
	 * @Title: cancelNotification
	 * @Description: 取消进度条
	 * @param @param index
	 * @return void
	 */
	public void cancelNotification(int index) {
		// Safe to call even when no notification is showing for this index.
		if (mNotificationManager != null) {
			mNotificationManager.cancel(index);
		}
	}
}
