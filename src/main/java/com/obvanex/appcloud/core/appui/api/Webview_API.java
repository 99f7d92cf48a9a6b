/*
 * Bridges page-script calls on the "webview" interface to the activity's BrowserDiv, covering
 * styling, pull-to-refresh, scrolling, paging, history and back navigation. Calls that change
 * views run on the UI thread. They get there either through runOnUiThread or through
 * postToUiThread, which re-invokes the same method on the UI thread and makes the off-thread call
 * return at once. Back navigation tries removeCustomView first, then the player page, then webview
 * history. Last, it finishes the activity, or on AppMain asks for a second back within 2000 ms
 * before broadcasting close-all. Several paths add one-shot page-start or page-finish listeners
 * that reload layout style or run script and then clear the list.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.AppMain;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.appui.clazz.AppcloudWebview;
import com.obvanex.appcloud.core.dialog.TipDialog;
import com.obvanex.appcloud.core.layout.BrowserDiv;
import com.obvanex.appcloud.core.layout.PullToRefreshWebView;
import com.obvanex.appcloud.core.listeners.OnActFinishListeners;
import com.obvanex.appcloud.core.listeners.OnWebviewStateListeners;
import com.obvanex.appcloud.net.NetWork;
import com.obvanex.appcloud.util.GlobalConst;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 这是webview API
 * 
 */
public class Webview_API extends Base_API {
	public static final String TAG = "Webview_API";
	public static final String INTERFACE_NAME = "webview";
	/**
	 * Time in ms of the last exit toast; starting at 0 means the first back on AppMain always
	 * shows the toast rather than exiting.
	 */
	private long exitTime = 0;
	private BrowserDiv mBrowserDiv;

	public Webview_API(AppcloudActivity act) {
		super(act);
		mBrowserDiv = mLayout.mBrowserDiv;
	}

	public void set(final String jsonsString) {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mBrowserDiv.setJsonStyle(jsonsString);
			}
		});
	}

	public void disablePullToRefresh() {
		// When off the UI thread, the runnable calls this same method again on the UI thread,
		// where postToUiThread returns false and the body below runs.
		if (postToUiThread(new Runnable() {
			public void run() { disablePullToRefresh(); }
		})) return;
		// Any exception from BrowserDiv is caught and dropped, so it does not propagate back to
		// the calling script.
		try {
			mBrowserDiv.disablePullToRefresh();
		} catch (Exception ex) {
		}
	}

	public void setPullToRefreshMode(final int styleID) {
		if (postToUiThread(new Runnable() {
			public void run() { setPullToRefreshMode(styleID); }
		})) return;
		try {
			mBrowserDiv.setPullToRefreshMode(styleID);
		} catch (Exception ex) {
		}
	}

	public void onRefreshComplete() {
		Log.i(TAG, "onRefreshComplete");
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mBrowserDiv.onRefreshComplete();
			}
		});
	}

	public void pullDownJSCallBack() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mBrowserDiv.onPullDownComplete();
			}
		});
	}

	/**
	 * Example: {"status":0,"msg":""} shows the default load-failed hint, status 1 completes the
	 * pull-up with 0, and status 2 shows msg or the default no-more hint. A missing status reads
	 * as 0 through optInt, while other values or malformed JSON do nothing.
	 */
	public void pullUpJSCallBack(final String resJson) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject(resJson);
					int status = json.optInt("status");
					String msg = json.optString("msg");
					switch (status) {
					case 0:
						if (!TextUtils.isEmpty(msg)) {
							mBrowserDiv.onPullUpHint(msg);
						} else {
							mBrowserDiv.onPullUpHint("内容加载失败");
						}
					break;
					case 1:
						mBrowserDiv.onPullUpComplete(0);
					break;
					case 2:
						if (!TextUtils.isEmpty(msg)) {
							mBrowserDiv.onPullUpHint(msg);
						} else {
							mBrowserDiv.onPullUpHint("没有更多了");
						}
					break;
					}
				} catch (JSONException e) {

				}
			}
		});
	}

	public void enableScroll(final boolean enable) {
		if (postToUiThread(new Runnable() {
			public void run() { enableScroll(enable); }
		})) return;
		try {
			mBrowserDiv.enableScroll(enable);
		} catch (Exception ex) {
		}
	}

	public void setDisableScrollingWhileRefreshing(final boolean disable) {
		if (postToUiThread(new Runnable() {
			public void run() { setDisableScrollingWhileRefreshing(disable); }
		})) return;
		try {
			mBrowserDiv.setDisableScrollingWhileRefreshing(disable);
		} catch (Exception ex) {
		}
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	/**
	 * Page scripts call in on the JS bridge thread, but these calls change views. Off the UI thread
	 * the call is posted there (returns true); on it, returns false and the caller goes on.
	 */
	private boolean postToUiThread(Runnable r) {
		// Equal loopers mean the current thread is the main (UI) thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			return false;
		}
		mActivity.runOnUiThread(r);
		return true;
	}

	// webview回退到上一个页面，并在页面开始加载时重新加载布局样式
	private void webviewGoBack(WebView webView) {
		webView.goBack();
		// The listener is added after goBack so the next page start reloads the layout style for
		// the page returned to.
		registerLoadListener();
	}

	public void goBackToWindow() {
		if (postToUiThread(new Runnable() {
			public void run() { goBackToWindow(); }
		})) return;
		// A true result means removing a custom view consumed this back press, so nothing else
		// happens.
		if (!mBrowserDiv.removeCustomView()) {
			if (mActivity instanceof AppMain) {
				// Example: a back at t shows the toast and records t; another at t+1500 broadcasts
				// close-all; one at t+2500 shows the toast again instead.
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					new TipDialog(mActivity).showToast(mActivity.getString(R.string.exit_tip), 2000);
					exitTime = System.currentTimeMillis();
				}else {
					// The action name is suffixed with this app's package name.
					Intent intent = new Intent(GlobalConst.ACTION_CLOSE_ALL + mActivity.getPackageName());
					mActivity.sendBroadcast(intent);
				}
			} else {
				finishActivity();
			}
		}
	}

	public void goBack() {
		if (postToUiThread(new Runnable() {
			public void run() { goBack(); }
		})) return;
		if (!mBrowserDiv.removeCustomView()) {
			// While the player page is showing, back is routed to goBackToWindow, which never
			// walks webview history.
			if (mActivity.mInterfaceList.playerPageAPI.isShowing()) {
				goBackToWindow();
			} else {
				PullToRefreshWebView ptrWv = mBrowserDiv.mCurrentPtrWebView;
				// History is used only when the webview can go back and the network check passes;
				// otherwise this falls through to the exit or finish path.
				if ((ptrWv != null) && ptrWv.getRefreshableView().canGoBack() && NetWork.checkNetwork(mActivity)) {
					webviewGoBack(ptrWv.getRefreshableView());
				} else {
					if (mActivity instanceof AppMain) {
						if ((System.currentTimeMillis() - exitTime) > 2000) {
							new TipDialog(mActivity).showToast(mActivity.getString(R.string.exit_tip), 2000);
							exitTime = System.currentTimeMillis();
						}else {
							exitApp();
						}
					} else {
						finishActivity();
					}
				}
			}
		}
	}

	public void goBack(final String jsBack) {
		if (postToUiThread(new Runnable() {
			public void run() { goBack(jsBack); }
		})) return;
		if (!mBrowserDiv.removeCustomView()) {
			if (mActivity.mInterfaceList.playerPageAPI.isShowing()) {
				goBackToWindow();
			} else {
				PullToRefreshWebView ptrWv = mBrowserDiv.mCurrentPtrWebView;
				if ((ptrWv != null) && ptrWv.getRefreshableView().canGoBack() && NetWork.checkNetwork(mActivity)) {
					webviewGoBack(ptrWv.getRefreshableView());
					// The script runs once the previous page finishes loading, and the listener
					// then clears the finish list.
					if (!TextUtils.isEmpty(jsBack)) {
						mBrowserDiv.onWebviewPageFinishListeners.add(new OnWebviewStateListeners.OnWebviewStateListener() {
							@Override
							public void run(AppcloudActivity act, String js) {
								mBrowserDiv.loadJs(jsBack);
								mActivity.mBrowserDiv.onWebviewPageFinishListeners.clear();
							}
						});
					}
				} else {
					if (mActivity instanceof AppMain) {
						if ((System.currentTimeMillis() - exitTime) > 2000) {
							new TipDialog(mActivity).showToast(mActivity.getString(R.string.exit_tip), 2000);
							exitTime = System.currentTimeMillis();
						}else {
							exitApp();
						}
					} else {
						if (!TextUtils.isEmpty(jsBack)) {
							// On a non-main activity, jsBack is stored in the shared resume
							// callback before this activity finishes.
							OnActFinishListeners.getActFinishCallbackListenerResume().mCallbackFun = jsBack;
						}
						finishActivity();
					}
				}
			}
		}
	}

	// 回退到历史中的指定url；历史中没有时交给命令处理
	public void goBack(final String loadJs, final String loadUrl) {
		if (postToUiThread(new Runnable() {
			public void run() { goBack(loadJs, loadUrl); }
		})) return;
		PullToRefreshWebView ptrWv = mBrowserDiv.mCurrentPtrWebView;
		if (ptrWv != null) {
			AppcloudWebview currentWebview = ptrWv.getRefreshableView();
			// Only a URL already in this webview's history is loaded as a back navigation, with a
			// one-shot layout-style reload on page start.
			if (currentWebview.containsUrl(loadUrl)) {
				currentWebview.loadBackUrl(loadUrl);
				mBrowserDiv.onWebviewPageStartListeners.add(new OnWebviewStateListeners.OnWebviewStateListener() {
					@Override
					public void run(AppcloudActivity act, String url) {
						mActivity.mNodeProcesser.loadLayoutStyle(url, null);
						mActivity.mBrowserDiv.onWebviewPageStartListeners.clear();
					}
				});
				if (!TextUtils.isEmpty(loadJs)) {
					mBrowserDiv.onWebviewPageFinishListeners.add(new OnWebviewStateListeners.OnWebviewStateListener() {
						@Override
						public void run(AppcloudActivity act, String js) {
							mBrowserDiv.loadJs(loadJs);
							mActivity.mBrowserDiv.onWebviewPageFinishListeners.clear();
						}
					});
				}
			} else {
				// If the URL is not in history, an empty loadUrl falls back to goBack(loadJs); any
				// other URL is handed to the schema processor as a command. When there is no
				// current webview, nothing happens.
				if (TextUtils.isEmpty(loadUrl)) {
					goBack(loadJs);
				} else {
					mActivity.mSchemaProcesser.dealWithCommand(loadUrl, GlobalConst.SCHEMA_COMMAND_AUTO);
				}
			}
		}
	}

	public void finishActivity() {
		mActivity.finish();
		// The transition is set right after finish so the closing activity uses the push-right
		// animations.
		mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	public void exitApp() {
		Intent intent = new Intent(GlobalConst.ACTION_CLOSE_ALL + mActivity.getPackageName());
		mActivity.sendBroadcast(intent);
	}

	public void pageDown(final boolean bottom) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mBrowserDiv.mCurrentPtrWebView.getRefreshableView().pageDown(bottom);
			}
		});

	}

	public void pageUp(final boolean top) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mBrowserDiv.mCurrentPtrWebView.getRefreshableView().pageUp(top);
			}
		});
	}

	public void clearHistory() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mBrowserDiv.mCurrentPtrWebView.getRefreshableView().clearHistory();
			}
		});
	}

	@Override
	public void onDestroy(AppcloudActivity act) {
		// BrowserDiv is torn down before the base class's onDestroy runs.
		mBrowserDiv.onDestroy();
		super.onDestroy(act);
	}

	public void refresh() {
		mBrowserDiv.dorefresh();
	}

	public void refreshAll() {
		refresh();
		// Unlike refresh, this also reloads the layout style once the refreshed page starts.
		registerLoadListener();
	}

	private void registerLoadListener() {
		mBrowserDiv.onWebviewPageStartListeners.add(new OnWebviewStateListeners.OnWebviewStateListener() {
			@Override
			public void run(AppcloudActivity act, String url) {
				mActivity.mNodeProcesser.loadLayoutStyle(url, null);
				// Clearing the whole list removes this listener too, making it fire only once.
				mActivity.mBrowserDiv.onWebviewPageStartListeners.clear();
			}
		});
	}

	public void setEnableScrollToFinish(final boolean canFinish) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mBrowserDiv.setFlyToFinish(canFinish);
			}
		});

	}
}
