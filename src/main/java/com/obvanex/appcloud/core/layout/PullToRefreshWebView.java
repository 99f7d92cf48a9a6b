/*
 * Wraps the app's web view in a pull-to-refresh container and configures it from a JSON style
 * sheet. The styled constructor parses the style, builds the view, and then setWebviewStyle
 * applies pull modes, labels, background and visibility. It also installs the refresh handler,
 * which either runs a page callback script guarded by a 60-second timeout or reloads the page.
 * configWebview sets up WebSettings, caching, listeners, JavaScript interfaces and the chrome
 * client. The isReadyFor methods tell the base class when the page sits at its top or bottom edge.
 */
package com.obvanex.appcloud.core.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obvanex.appcloud.activity.ActWebClient;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.clazz.AppcloudWebview;
import com.obvanex.appcloud.core.appui.clazz.pulltorefreshbase.PullToRefreshBase;
import com.obvanex.appcloud.core.dialog.TipDialog;
import com.obvanex.appcloud.core.style.WebViewStyleSheet;
import com.obvanex.appcloud.net.NetWork;
import com.obvanex.appcloud.util.DeviceUtil;

import java.lang.reflect.Field;
import java.util.List;

public class PullToRefreshWebView extends PullToRefreshBase<AppcloudWebview> {

	
	/**
	 * Milliseconds after which a callback-script refresh that is still running shows a timeout
	 * hint.
	 */
	private static final int TIMEOUT = 60000;
	private AppcloudActivity mActivity;
	private WebViewStyleSheet mStyle;

	public PullToRefreshWebView(Context context) {
		super(context);
		setOnRefreshListener(defaultOnRefreshListener);
	}

	/**
	 * Only this constructor sets mActivity and mStyle, which configWebview and setWebviewStyle
	 * read. The refresh listener set here is replaced by the styled one installed inside
	 * setWebviewStyle.
	 */
	public PullToRefreshWebView(Context context, int mode, String result) {
		super(context, mode);
		mActivity = (AppcloudActivity) context;
		mStyle = new WebViewStyleSheet(context);
		mStyle.parseJsonStyle(result);
		init(context, null);
		setOnRefreshListener(defaultOnRefreshListener);
		setWebviewStyle();
	}

	public PullToRefreshWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnRefreshListener(defaultOnRefreshListener);
	}

	/**
	 * Works only after the styled constructor, since mStyle is not set otherwise; re-applying
	 * replaces the labels, the refresh listener and the visibility.
	 */
	public void setStyle(String style) {
		mStyle.parseJsonStyle(style);
		setWebviewStyle();
	}

	public WebViewStyleSheet getStyle() {
		return mStyle;
	}

	@Override
	protected AppcloudWebview createRefreshableView(Context context, AttributeSet attrs) {
		AppcloudWebview webView = new AppcloudWebview(context, attrs);
		if(!webView.isDestroyed()){
			configWebview(webView);
		}
		
		
		// Keeps the web view scrollable while a refresh is running.
		setDisableScrollingWhileRefreshing(false);
		return webView;
	}

	@SuppressLint("NewApi")
	public void configWebview(WebView webView) {
		WebView.enablePlatformNotifications();

		webView.setInitialScale(100);

		webView.setVerticalScrollBarEnabled(false);
		webView.setFocusable(true);

		WebSettings webSettings = webView.getSettings();

		webSettings.setUserAgentString(DeviceUtil.getUserAgent());

		webSettings.setLightTouchEnabled(true);
		// js支持
		webSettings.setJavaScriptEnabled(true);
		// js允许打开windows
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setSaveFormData(true);
		webSettings.setSavePassword(true);

		webSettings.setBuiltInZoomControls(true);
		webSettings.setPluginsEnabled(true);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webSettings.setPluginState(WebSettings.PluginState.ON);
		}

		registerWebviewListeners(webView);

		// The cache mode is chosen once, at setup. With a network the normal policy is used;
		// without one, cached copies are preferred. It is not changed when connectivity changes
		// later.
		boolean hasNetwork = NetWork.checkNetwork(mActivity);
		if (hasNetwork) {
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		// 缓存
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			// 屏蔽应用缓存
			webSettings.setAppCacheEnabled(false);
		} else {
			// 启用应用缓存
			webSettings.setAppCacheEnabled(true);
		}

		// 8388608 bytes is 8 × 1024 × 1024, an 8 MiB application cache kept in the app's cache
		// directory.
		webSettings.setAppCacheMaxSize(8388608L);

		String appCacheDir = webView.getContext().getCacheDir().getAbsolutePath();

		webSettings.setAllowFileAccess(true);

		webSettings.setAppCachePath(appCacheDir);

		webSettings.setLoadsImagesAutomatically(true);

		String databasePath = webView.getContext().getDir("database",
				Context.MODE_PRIVATE).getPath();

		// 数据库

		webSettings.setDatabasePath(databasePath);

		webView.setBackgroundColor(Color.TRANSPARENT);

		// On API 11 and later the view renders in software unless a style exists and enables
		// hardware acceleration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (mStyle != null) {
				if (!getStyle().mHardwareAccelerated) {
					webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
			} else {
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}

		if (getStyle().enLarge) {
			// 支持缩放
			webSettings.setSupportZoom(true);
			// 支持双击缩放
			webSettings.setUseWideViewPort(true);
		} else {
			webSettings.setSupportZoom(false);
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Before API 14, a touch down or up requests focus so the page can take input;
			// returning false leaves the event to the web view itself.
			webView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!view.hasFocus()) {
							view.requestFocus();
						}
						break;
					}
					return false;
				}
			});
		}

		// JavaScript interfaces and the chrome client are bound to mActivity and its browser, so
		// the styled constructor must have set mActivity first.
		mActivity.mInterfaceList.addJsToWebview(webView);

		CookieSyncManager.getInstance().startSync();

		AppcloudWebChromeClient webChromeClient = new AppcloudWebChromeClient(
				mActivity.mBrowserDiv, this);

		webView.setWebChromeClient(webChromeClient);

		webView.requestFocusFromTouch();

	}

	/**
	 * 注册一些webview监听器
	 * 
	 * @param webview
	 */
	@SuppressWarnings("deprecation")
	private void registerWebviewListeners(final WebView webview) {
		webview.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimeType,
					long contentLength) {
				// Downloads with no MIME type are dropped silently. Otherwise the URL is offered
				// to any activity that can view it, and a 2-second toast appears when none can.
				if (mimeType != null && mimeType.length() > 0) {
					Intent vIntent = new Intent(Intent.ACTION_VIEW);

					vIntent.setData(Uri.parse(url));

					List<ResolveInfo> list = mActivity.getPackageManager()
							.queryIntentActivities(vIntent,
									PackageManager.MATCH_DEFAULT_ONLY);

					if (list.size() == 0) {
						new TipDialog(mActivity).showToast("您的手机无法访问"
								+ mimeType + "类型的文件", 2000);
					} else {
						mActivity.startActivity(vIntent);
						mActivity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
					}
				}
			}

		});

		webview.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				// Reflection resets the private default scale to 1.0 whenever the view gains
				// focus. Where the field is missing or blocked, the exception is printed and focus
				// handling continues.
				if (hasFocus) {
					try {
						Field mDefaultScale = WebView.class
								.getDeclaredField("mDefaultScale");
						mDefaultScale.setAccessible(true);
						mDefaultScale.setFloat(webview, 1.0f);
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (NoSuchFieldException e) {
						e.printStackTrace();
					}

				}
			}
		});

		webview.setWebViewClient(new ActWebClient(mActivity));

	}

	

	/**
	 * Plain reload on any pull; used by the constructors that have no style sheet.
	 */
	private final OnRefreshListener defaultOnRefreshListener = new OnRefreshListener() {

		@Override
		public void onRefresh(int mode) {
			// reload the WebView on any pull
			getRefreshableView().reload();
		}
	};

	/**
	 * Acts only if the refresh is still running when the delayed message arrives, turning the
	 * matching header or footer into a timeout hint.
	 */
	private Handler mTimeoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isRefreshing()) {
				int curMode = getCurrentMode();
				if (curMode == MODE_PULL_DOWN_TO_REFRESH) {
					hintMsg(MODE_PULL_DOWN_TO_REFRESH, "请求超时");
				} else if (curMode == MODE_PULL_UP_TO_REFRESH) {
					hintMsg(MODE_PULL_UP_TO_REFRESH, "请求超时");
				}
			}
		}
	};

	private final void setWebviewStyle() {

		if (!mStyle.visible) {
		}

		setPullToRefreshEnabled(mStyle.pullToRefreshEnabled);

		setMode(mStyle.pullToRefreshMode);

		setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh(int currentMode) {

				// Both directions follow the same rules. No network gives a hint; a non-empty
				// callback script runs in the browser and restarts the single pending timeout; an
				// empty script does nothing here. With no script, the page reloads, or the browser
				// loads the whole node again when its last load failed.
				if (currentMode == MODE_PULL_DOWN_TO_REFRESH) {

					if (!NetWork.checkNetwork(mActivity)) {
						hintMsg(MODE_PULL_DOWN_TO_REFRESH, "无网络");
					} else {

						if (mStyle.pullDownCallbackJS != null) {
							int jsLen = mStyle.pullDownCallbackJS.length();
							if (jsLen > 0) {
								mActivity.mBrowserDiv.loadJs(mStyle.pullDownCallbackJS);
								mTimeoutHandler.removeMessages(0x01);
								mTimeoutHandler.sendEmptyMessageDelayed(0x01, TIMEOUT);
								Log.i("js", "load pull down js: "
										+ mStyle.pullDownCallbackJS);
							}
						} else {
							if (mActivity.mNodeProcesser.mNodeLoadFailed) {
								mActivity.mBrowserDiv.load();
							} else {
								getRefreshableView().reload();
							}

						}

					}

				} else if (currentMode == MODE_PULL_UP_TO_REFRESH) {

					if (!NetWork.checkNetwork(mActivity)) {
						hintMsg(MODE_PULL_UP_TO_REFRESH, "无网络");
					} else {

						if (mStyle.pullUpCallbackJS != null) {
							int jsLen = mStyle.pullUpCallbackJS.length();
							if (jsLen > 0) {
								mActivity.mBrowserDiv.loadJs(mStyle.pullUpCallbackJS);
								mTimeoutHandler.removeMessages(0x01);
								mTimeoutHandler.sendEmptyMessageDelayed(0x01,
										TIMEOUT);
								Log.i("js", "load pull up js: "
										+ mStyle.pullUpCallbackJS);
							}
						} else {
							if (mActivity.mNodeProcesser.mNodeLoadFailed) {
								mActivity.mBrowserDiv.load();
							} else {
								getRefreshableView().reload();
							}

						}

					}
				}
			}
		});

		// Only pull-up labels come from the style; pull-down keeps the labels of the base class.
		setPullLabel(mStyle.pullUpText, MODE_PULL_UP_TO_REFRESH);

		setRefreshingLabel(mStyle.pullUpRefreshingText, MODE_PULL_UP_TO_REFRESH);

		setReleaseLabel(mStyle.releaseUpText, MODE_PULL_UP_TO_REFRESH);

		// Any bgColor other than -2 is drawn as a colour drawable; -2 leaves the web view
		// transparent.
		if (mStyle.bgColor != -2) {
			getRefreshableView().setBackgroundDrawable(
					new ColorDrawable(mStyle.bgColor));
		} else {
			getRefreshableView().setBackgroundColor(Color.TRANSPARENT);
		}

		getRefreshableView().setScrollToFinish(mStyle.mEnableScrollToFinish);

		setVisibility(mStyle.visible ? View.VISIBLE : View.GONE);

	}

	@Override
	protected boolean isReadyForPullDown() {
		return refreshableView.getScrollY() == 0;
	}

	public boolean isFontTouch() {
		return mStyle.frontTouch;
	}

	@Override
	protected boolean isReadyForPullUp() {
		// Content height is scaled to screen pixels before comparing. Example: 1000 at scale 1.5
		// gives 1500; a height of 800 scrolled by 698 reaches 1498, a gap of 2, so pulling up is
		// allowed.
		float webViewContentHeight = refreshableView.getContentHeight()
				* refreshableView.getScale();
		// visible height plus the distance already scrolled
		float webViewCurrentHeight =(int) (refreshableView.getHeight() + refreshableView.getScrollY());
		System.out.println("webViewContentHeight=" + webViewContentHeight);
		System.out.println("webViewCurrentHeight=" + webViewCurrentHeight);

		// ready when scrolled to within 3 pixels of the content bottom
		return (int) (webViewContentHeight - webViewCurrentHeight) <= 3;
	}

	/**
	 * Stops loading before destroying the web view, then drops the activity reference so this
	 * object no longer holds it.
	 */
	public void destroy() {

		removeAllViews();

		refreshableView.getSettings().setBuiltInZoomControls(true);

		refreshableView.setVisibility(View.GONE);

		refreshableView.removeAllViews();

		refreshableView.stopLoading();

		refreshableView.destroy();

		mActivity = null;

	}
}
