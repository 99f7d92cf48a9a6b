/*
 * LinearLayout that shows one pull-to-refresh web view at a time and keeps up to six of them,
 * keyed by start URL, in an insertion-ordered map. Every load first goes through
 * mNodeProcesser.loadLayoutStyle with a listener that does the actual loading. setJsonStyle stores
 * the style in mStyle before calling excuteUrlListener, so a web view built during that call can
 * take it up. loadUrlSelf loads into the current view, loadUrlBlank switches to a cached view or
 * creates one, and initializeWindow always creates one. The constructor also registers handlers
 * that show a no-network dialog and pass pause, resume and finish on to the activity's interface
 * list; the remaining methods forward pull-to-refresh and scroll settings to the current view.
 */
package com.obvanex.appcloud.core.layout;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.AppMain;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.appui.clazz.pulltorefreshbase.PullToRefreshBase;
import com.obvanex.appcloud.core.listeners.NetDisconnectListeners;
import com.obvanex.appcloud.core.listeners.OnActFinishListeners;
import com.obvanex.appcloud.core.listeners.OnActPauseListeners;
import com.obvanex.appcloud.core.listeners.OnActResumeListeners;
import com.obvanex.appcloud.core.listeners.OnWebviewStateListeners;
import com.obvanex.appcloud.core.listeners.OnWebviewSwitchListeners;
import com.obvanex.appcloud.util.CacheManifest;
import com.obvanex.appcloud.util.CacheUtil;
import com.obvanex.appcloud.util.NodeProcesser;
import com.obvanex.appcloud.util.UrlParser;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

@TargetApi(11)
public class BrowserDiv extends LinearLayout {
    /**
     * Cast from the constructor's context, so that context must be an AppcloudActivity.
     */
    AppcloudActivity mActivity;
    /**
     * Pending style for the next new web view; addNewWebview consumes it and sets it back to null,
     * so each style reaches at most one view.
     */
    String mStyle;
    /**
     * Start URL of the view on screen; loadUrlBlank compares against it to decide whether to
     * switch, and load() reloads it.
     */
    public String mCurrentStartUrl;
    public PullToRefreshWebView mCurrentPtrWebView;
    public String mWaitLoadUrl;
    /**
     * Cache of views by start URL, capped at six entries by WebLinkedHashMap.
     */
    private WebLinkedHashMap mPtrWebviewMap = new WebLinkedHashMap();
    public final NetDisconnectListeners netDisconnectListeners = new NetDisconnectListeners();
    public final OnWebviewSwitchListeners onWebviewSwitchListeners = new OnWebviewSwitchListeners();
    public final OnActFinishListeners onActFinishListeners = new OnActFinishListeners();
    public final OnActPauseListeners onActPauseListeners = new OnActPauseListeners();
    public final OnActResumeListeners onActResumeListeners = new OnActResumeListeners();
    public final OnWebviewStateListeners onWebviewPageStartListeners = new OnWebviewStateListeners();
    public final OnWebviewStateListeners onWebviewPageFinishListeners = new OnWebviewStateListeners();
    /**
     * Key passed with the URL to the tab listener in loadUrlBlank.
     */
    public static final String URL_NODE_KEY = "sname";

    public BrowserDiv(Context context) {
        super(context);
        mActivity = (AppcloudActivity) context;
        setOrientation(LinearLayout.VERTICAL);
        registerListeners();
    }

    private void registerListeners() {

        netDisconnectListeners.add(new NetDisconnectListeners.NetDisconnectListener() {
            @Override
            public void onNetDisconnect(final AppcloudActivity appcloudActivity) {
                // The no-network dialog needs a window that is not closing.
                if (!mActivity.isFinishing()) {
                    // Settings opens Wi-Fi settings; refresh retries the load.
                    new AlertDialog.Builder(appcloudActivity).setTitle(R.string.no_net).setMessage(R.string.no_net_message)
                            .setPositiveButton(R.string.setting,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            appcloudActivity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                            appcloudActivity.overridePendingTransition(android.R.anim.slide_in_left,
                                                    android.R.anim.slide_out_right);
                                        }
                                    }).setNegativeButton(R.string.refresh,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // With no page yet (the start itself was offline), the start is tried again.
                                    if (mCurrentPtrWebView == null) {
                                        mActivity.mNodeProcesser.getGlobalLayoutStyle();
                                    } else {
                                        dorefresh();
                                    }
                                }
                            }).show();
                }
            }
        });

        // Temp files and the cache manifest are only cleaned up when the finishing activity is
        // AppMain; any other activity only tears down its interface list.
        onActFinishListeners.add(new OnActFinishListeners.OnActFinishListener() {
            @Override
            public void run(AppcloudActivity act) {
                mActivity.mInterfaceList.onDestroy(act);
                if (act instanceof AppMain) {
                    CacheUtil.cleanAllTempFiles(mActivity);
                    CacheManifest.getInstance().onDestroy();
                }
            }
        });
        onActPauseListeners.add(new OnActPauseListeners.onActPauseListner() {
            @Override
            public void run(AppcloudActivity act) {
                mActivity.mInterfaceList.onPause(act);
            }
        });
        onActResumeListeners.add(new OnActResumeListeners.onActResumeListner() {
            @Override
            public void run(AppcloudActivity act) {
                mActivity.mInterfaceList.onResume(act);
            }
        });
    }

    /**
     * Reuses a cached view: updates the current pointers and the displayed child, but leaves the
     * map untouched.
     */
    private void switchWebview(PullToRefreshWebView ptrWebview, String url) {
        mCurrentPtrWebView = ptrWebview;
        mCurrentStartUrl = url;
        removeAllviews();
        addView(mCurrentPtrWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

    }

    private void removeAllviews() {//移除所有view
        removeAllViews();
    }

    /**
     * Detaches the current view from this layout but keeps it as current and in the map; returns
     * null when there is none.
     */
    public PullToRefreshWebView takeOutCurWebview() {
        if (mCurrentPtrWebView != null) {
            removeView(mCurrentPtrWebView);
        }
        return mCurrentPtrWebView;
    }

    /**
     * @param startUrl 启动url
     */
    private void addNewWebview(String startUrl) {
        mCurrentStartUrl = startUrl;
        // New views always start in pull-down-to-refresh mode with whatever style is pending.
        mCurrentPtrWebView = new PullToRefreshWebView(mActivity, PullToRefreshBase.MODE_PULL_DOWN_TO_REFRESH, mStyle);
        mStyle = null;
        // Putting a seventh URL evicts the eldest entry; reusing an existing URL replaces that
        // entry's view.
        mPtrWebviewMap.put(startUrl, mCurrentPtrWebView);
        removeAllViews();
        addView(mCurrentPtrWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

    }

    public void setJsonStyle(String stylejson) {
        mStyle = stylejson;
        mActivity.mNodeProcesser.excuteUrlListener();
        // The style is also applied to the view already on screen when both exist.
        if (mStyle != null && mCurrentPtrWebView != null)
            mCurrentPtrWebView.setStyle(stylejson);
    }

    /**
     * The style flag and the web view are updated together so they stay in agreement; with no
     * current view nothing changes.
     */
    public void setFlyToFinish(boolean value) {
        if (mCurrentPtrWebView != null)
            mCurrentPtrWebView.getStyle().mEnableScrollToFinish = value;
        if (mCurrentPtrWebView != null)
            mCurrentPtrWebView.getRefreshableView().setScrollToFinish(value);
    }

    /**
     * @param url 获取url对应的WEBVIEW
     */
    private PullToRefreshWebView findWebview(String url) {
        // A linear scan with judgeUrlTheSame, not an exact key lookup, so URLs the parser deems
        // equal match; the first match in insertion order wins, and null means none.
        PullToRefreshWebView ptrWebview = null;
        Set<String> keys = mPtrWebviewMap.keySet();
        for (String key : keys) {
            if (UrlParser.judgeUrlTheSame(url, key)) {
                ptrWebview = mPtrWebviewMap.get(key);
                break;
            }
        }
        return ptrWebview;
    }

    public void load() {
        loadUrlSelf(mCurrentStartUrl);
    }

    /**
     * @param startUrl 初始化并加载起始url , 仍在原有activity中
     */
    public void initializeWindow(final String startUrl) {
        // Null or empty URLs return before the loading bar is shown.
        if (startUrl == null || startUrl.length() == 0) {
            Log.i("loadurl", "url:null, return");
            return;
        }
        mActivity.mInterfaceList.loadingBar_API.showLoadingBar();
        // The view is built inside the listener so it is created only after loadLayoutStyle has
        // resolved the style.
        NodeProcesser.LoadUrlListener loadUrlListener = new NodeProcesser.LoadUrlListener() {
            @Override
            public void run() {
                addNewWebview(startUrl);
                mCurrentPtrWebView.getRefreshableView().loadUrl(startUrl);
            }
        };
        mActivity.mNodeProcesser.loadLayoutStyle(startUrl, loadUrlListener);
    }

    /**
     * @param url 自主转发url
     */
    public void loadUrlSelf(final String url) {
        if (url == null || url.length() == 0) {
            Log.i("loadurl", "url:null, return");
            return;
        }
        mWaitLoadUrl = url;
        mActivity.mInterfaceList.loadingBar_API.showLoadingBar();
        // Captured now, so the URL loads into this view even if the current view changes before
        // the listener runs.
        final PullToRefreshWebView pullToRefreshWebView = mCurrentPtrWebView;
        NodeProcesser.LoadUrlListener loadUrlListener = new NodeProcesser.LoadUrlListener() {
            @Override
            public void run() {
                pullToRefreshWebView.getRefreshableView().loadUrl(url);
            }
        };
        mActivity.mNodeProcesser.loadLayoutStyle(url, loadUrlListener);
    }

    public ToolbarPanel.OnTabChangedByUrlListener onTabChangedByUrlListener;

    /**
     * 在url对应的webview中加载，已存在则切换过去，否则新建
     *
     * @param url
     */
    public void loadUrlBlank(final String url) {
        if (url == null || url.length() == 0) {
            Log.i("loadurl", "url:null, return");
            return;
        }
        mWaitLoadUrl = url;
        removeAllviews();
        // A cached view is shown at once; without one the layout stays empty until the listener
        // builds a view.
        if (findWebview(url) != null) {
            addView(findWebview(url), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        }
        mActivity.mNodeProcesser.loadLayoutStyle(url, new NodeProcesser.LoadUrlListener() {
            @Override
            public void run() {
                // A URL equal to the current start URL switches nothing; otherwise a cached view
                // is switched to and its page told onAppear(), or a new view is created and
                // loaded.
                if (!UrlParser.judgeUrlTheSame(url, mCurrentStartUrl)) {
                    PullToRefreshWebView webview = findWebview(url);
                    if (webview != null) {
                        switchWebview(webview, url);
                        onWebviewSwitchListeners.run(mActivity);
                        loadJs("javascript:onAppear()");
                    } else {
                        addNewWebview(url);
                        mCurrentPtrWebView.getRefreshableView().loadUrl(url);
                    }
                    // Switch listeners are cleared after either branch, so each fires for at most
                    // one switch, and not at all when a new view was created instead.
                    onWebviewSwitchListeners.clear();
                }
            }
        });
        // The tab listener is told immediately, without waiting for the style lookup.
        if (onTabChangedByUrlListener != null) {
            onTabChangedByUrlListener.tabChangedByUrl(url, URL_NODE_KEY);
        }
    }

    public void loadJs(String jString) {
        // Blank or whitespace-only script is ignored; a current view must exist.
        if (jString != null && jString.trim().length() > 0)
            mCurrentPtrWebView.getRefreshableView().loadUrl(jString);
    }

    public void dorefresh() {
        // This and the pull-to-refresh forwarders below act only on the current view and require
        // one to exist.
        mCurrentPtrWebView.getRefreshableView().reload();
    }

    public void disablePullToRefresh() {
        mCurrentPtrWebView.setPullToRefreshEnabled(false);
    }

    public void setPullToRefreshMode(int mode) {
        mCurrentPtrWebView.setMode(mode);
    }

    public void onRefreshComplete() {
        mCurrentPtrWebView.onRefreshComplete();
    }

    public void onPullDownComplete() {
        mCurrentPtrWebView.onPullDownComplete();
    }

    public void onPullUpComplete(int px) {
        mCurrentPtrWebView.onPullUpComplete(px, true);
    }

    public void onPullUpHint(String hintStr) {
        mCurrentPtrWebView.hintMsg(PullToRefreshBase.MODE_PULL_UP_TO_REFRESH, hintStr);
    }

    public void setDisableScrollingWhileRefreshing(boolean disableScrollingWhileRefreshing) {
        mCurrentPtrWebView.setDisableScrollingWhileRefreshing(disableScrollingWhileRefreshing);
    }

    public void enableScroll(boolean enable) {
        WebView wb = mCurrentPtrWebView.getRefreshableView();
        wb.setHorizontalScrollBarEnabled(enable);
        wb.setVerticalScrollBarEnabled(enable);
        // The overlay scrollbar style is set whether scrolling is enabled or disabled.
        wb.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    }

    public void setOnTabChangedByUrlListener(ToolbarPanel.OnTabChangedByUrlListener onTabChangedByUrlListener) {
        this.onTabChangedByUrlListener = onTabChangedByUrlListener;
    }

    /**
     * Returns true only if the current view's chrome client was showing full-screen video and has
     * now closed it; the client must be an AppcloudWebChromeClient.
     */
    public boolean removeCustomView() {
        boolean success = false;
        if (mCurrentPtrWebView != null) {
            AppcloudWebChromeClient webChromeClient = (AppcloudWebChromeClient) mCurrentPtrWebView.getRefreshableView().getWebChromeClient();
            if (webChromeClient.inCustomView()) {
                success = true;
                webChromeClient.removeCustomView();
            }
        }
        return success;
    }

    public void onDestroy() {
        // The current view and the other cached views are destroyed, then dropped from the map.
        if (mCurrentPtrWebView != null)
            mCurrentPtrWebView.destroy();
        for (PullToRefreshWebView ptrWebview : mPtrWebviewMap.values()) {
            // The current view is skipped here because it may also sit in the map and was already
            // destroyed above.
            if (ptrWebview != mCurrentPtrWebView)
                ptrWebview.destroy();
        }
        mPtrWebviewMap.clear();
    }

    static class WebLinkedHashMap extends LinkedHashMap<String, PullToRefreshWebView> {
        private static final int MAX = 6;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, PullToRefreshWebView> eldest) {
            // Evicts the eldest inserted entry once size exceeds MAX: putting a seventh URL
            // removes the first one put.
            return size() > MAX;
        }
    }
}
