package com.obvanex.appcloud.core.appui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.AppcloudMainActivity;
import com.obvanex.appcloud.activity.DownloadDialog;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.util.HttpUtil;
import com.obvanex.appcloud.util.LocalConfig;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/** 版本检测
 * @className: UpdateSoftware
 * @description: 向后台查询最新版本，有新版本时提示升级并由DownloadDialog下载安装包。
 * 后台返回：{versionCode: int, versionName: String, url: 安装包地址, fileSize: String, feature: String}
 */
public class UpdateSoftware {
	private static final String TAG = "UpdateSoftware";
	/** 检测结果 */
	private static final int CHECK_NEW_VERSION = 0;
	private static final int CHECK_NO_UPDATE = 1;
	private static final int CHECK_NET_ERR = 2;
	private static final int CHECK_FAILED = 3;
	private static final int CHECK_NO_URL = 4;

	private AppcloudActivity mActivity;

	public UpdateSoftware(AppcloudActivity activity) {
		mActivity = activity;
	}

	/**
	 * @param handler 启动时的检测传入，检测结束（任何结果）后收到一次MSG_VERSION_CHECK_OK；
	 * 为null时是页面发起的手动检测，结果用提示告诉用户
	 */
	public void checkVersion(final Handler handler) {
		final String url = LocalConfig.getInstance(mActivity).getUpdateUrl();
		if (url == null || url.length() == 0) {
			postResult(CHECK_NO_URL, null, handler);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				int state = CHECK_FAILED;
				JSONObject info = null;
				try {
					info = requestVersionInfo(url);
					if (info != null && info.optInt("versionCode", -1) >= 0
							&& info.optString("url").length() > 0) {
						state = info.getInt("versionCode") > getLocalVersionCode() ? CHECK_NEW_VERSION : CHECK_NO_UPDATE;
					}
				} catch (IOException e) {
					Log.i(TAG, "check version, net error:" + e.getMessage());
					state = CHECK_NET_ERR;
				} catch (Exception e) {
					Log.i(TAG, "check version failed:" + e.getMessage());
					state = CHECK_FAILED;
				} finally {
					postResult(state, info, handler);
				}
			}
		}).start();
	}

	/**
	 * @return 后台的应答，应答码不是200时为null
	 * @throws IOException 网络不可用或请求失败
	 */
	private JSONObject requestVersionInfo(String url) throws Exception {
		HttpClient client = HttpUtil.getHttpClient();
		if (client == null) {
			throw new IOException("no network");
		}
		HttpGet request = new HttpGet(url);
		try {
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return null;
			}
			return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} finally {
			request.abort();
		}
	}

	private int getLocalVersionCode() throws PackageManager.NameNotFoundException {
		return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
	}

	private void postResult(final int state, final JSONObject info, final Handler handler) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					showResult(state, info, handler == null);
				} finally {
					// The splash waits for this message, so it is sent whatever the result.
					if (handler != null) {
						handler.sendEmptyMessage(AppcloudMainActivity.MSG_VERSION_CHECK_OK);
					}
				}
			}
		});
	}

	private void showResult(int state, JSONObject info, boolean manual) {
		switch (state) {
			case CHECK_NEW_VERSION:
				if (!mActivity.isFinishing()) {
					showUpdateDialog(info);
				}
				break;
			case CHECK_NO_URL:
				if (manual) {
					Toast.makeText(mActivity, R.string.no_update_url, Toast.LENGTH_SHORT).show();
				}
				break;
			case CHECK_NO_UPDATE:
				if (manual) {
					Toast.makeText(mActivity, R.string.check_update_no_update, Toast.LENGTH_SHORT).show();
				}
				break;
			case CHECK_NET_ERR:
				if (manual) {
					Toast.makeText(mActivity, R.string.check_update_net_err, Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				if (manual) {
					Toast.makeText(mActivity, R.string.check_update_check_failed, Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	private void showUpdateDialog(final JSONObject info) {
		String versionName = info.optString("versionName");
		String fileSize = info.optString("fileSize");
		String feature = info.optString("feature");
		StringBuilder message = new StringBuilder();
		if (!TextUtils.isEmpty(versionName)) {
			message.append(mActivity.getString(R.string.version_name, versionName)).append('\n');
		}
		if (!TextUtils.isEmpty(fileSize)) {
			message.append(mActivity.getString(R.string.file_size, fileSize)).append('\n');
		}
		if (!TextUtils.isEmpty(feature)) {
			message.append(mActivity.getString(R.string.new_feature, feature));
		}
		new AlertDialog.Builder(mActivity)
				.setTitle(R.string.update_dlg_title)
				.setMessage(message.toString().trim())
				.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startDownload(info);
					}
				})
				.setNegativeButton(R.string.update_later, null)
				.show();
	}

	/**
	 * DownloadDialog downloads the package with progress and then opens the installer.
	 */
	private void startDownload(JSONObject info) {
		Intent intent = new Intent(mActivity, DownloadDialog.class);
		intent.putExtra("url", info.optString("url"));
		intent.putExtra("fileName", mActivity.getPackageName() + "_" + info.optInt("versionCode") + ".apk");
		intent.putExtra("fileSize", info.optString("fileSize"));
		mActivity.startActivity(intent);
	}
}
