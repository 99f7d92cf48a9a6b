/*
 * WebChromeClient for one pull-to-refresh web view that closes the refresh header when a page
 * finishes loading, takes over full-screen video and reports titles, quota requests and console
 * output. For full-screen video, onShowCustomView lifts the focused VideoView out of the frame
 * WebView supplies, makes it the activity's content in landscape, and keeps it with its callback.
 * removeCustomView undoes all of that, and it runs on playback end, on playback error, or when
 * BrowserDiv asks. mVideoView and mCustomViewCallback are set together and cleared together, and
 * inCustomView reads the first.
 */
package com.obvanex.appcloud.core.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.obvanex.appcloud.app_appdiy638.R;

public final class AppcloudWebChromeClient extends WebChromeClient {
    private final BrowserDiv browserDiv;
    private final PullToRefreshWebView pullToRefreshWebView;

    /**
     * browserDiv gives access to the hosting activity; the pull-to-refresh view is the one whose
     * header is closed when loading completes.
     */
    AppcloudWebChromeClient(BrowserDiv browserDiv, PullToRefreshWebView pullToRefreshWebView) {
        this.browserDiv = browserDiv;
        this.pullToRefreshWebView = pullToRefreshWebView;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        // Only 100 means the page is fully loaded, so the refresh header keeps spinning through
        // intermediate values.
        if (progress == 100) {
            pullToRefreshWebView.onRefreshComplete();
        }
        super.onProgressChanged(view, progress);
    }

    /**
     * Non-null exactly while a full-screen video is shown; inCustomView and removeCustomView both
     * key off it.
     */
    private VideoView mVideoView;
    /**
     * Must be non-null whenever mVideoView is, because removeCustomView calls it without a check.
     */
    CustomViewCallback mCustomViewCallback = null;

    public boolean inCustomView() {
        return (mVideoView != null);
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
    }

    /**
     * Does nothing when no video is shown, so the repeated calls from the completion and error
     * listeners are harmless.
     */
    public void removeCustomView() {
        if (mVideoView != null) {
            mCustomViewCallback.onCustomViewHidden();
            ViewGroup rootView = (ViewGroup) browserDiv.mActivity.findViewById(android.R.id.content);
            for (int i = 0; i < rootView.getChildCount(); i++)
                if (rootView.getChildAt(i) == mVideoView)
                    rootView.removeView(mVideoView);

            ((Activity) mVideoView.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // Puts the activity's regular layout back in place of the video set as content in
            // onShowCustomView.
            browserDiv.mActivity.setContentView(browserDiv.mActivity.mLayout);
            // Clearing both fields last makes inCustomView false again and turns later calls into
            // no-ops.
            mVideoView = null;
            mCustomViewCallback = null;
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        // Only a FrameLayout whose focused child is a VideoView is taken over; any other custom
        // view gets just the base class handling.
        if (view instanceof FrameLayout) {
            FrameLayout frame = (FrameLayout) view;
            if (frame.getFocusedChild() instanceof VideoView) {
                // A video still on screen is closed first so its callback is told before being
                // replaced.
                if (mVideoView != null) {
                    removeCustomView();
                }

                mCustomViewCallback = callback;
                mVideoView = (VideoView) frame.getFocusedChild();
                // The video must leave the frame before setContentView, since a view can have only
                // one parent.
                frame.removeView(mVideoView);

                ((Activity) view.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                browserDiv.mActivity.setContentView(mVideoView);

                mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        removeCustomView();
                    }
                });

                // Returning false means MediaPlayer also calls the completion listener, which
                // finds the fields already cleared.
                mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        removeCustomView();
                        return false;
                    }
                });

                mVideoView.start();
            }
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // The title is read from the view rather than the argument, and null becomes "" so the
        // activity title is cleared.
        String pageTitle = view.getTitle();
        if (pageTitle == null) {
            pageTitle = "";
        }
        this.browserDiv.mActivity.setTitle(pageTitle);

        String nodeStr = this.browserDiv.mActivity.mNodeProcesser.getNodeString();
        // Only when the current node string equals the external_link_node resource, ignoring case,
        // does the UI interface also get the title.
        if (nodeStr != null && nodeStr.equalsIgnoreCase(this.browserDiv.mActivity.getString(R.string.external_link_node))) {
            this.browserDiv.mActivity.mInterfaceList.ui_API.setTitle(title);
        }

        super.onReceivedTitle(view, title);
    }

    @Override
    public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        super.onReachedMaxAppCacheSize(spaceNeeded, totalUsedQuota, quotaUpdater);
        // The quota granted is twice the space needed, e.g. 5 MB needed gives a 10 MB quota.
        quotaUpdater.updateQuota(2 * spaceNeeded);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Logged at warn level under webConsole as "message at source:line".
        Log.w("webConsole", new StringBuilder().append(consoleMessage.message())
                .append(" at ").append(consoleMessage.sourceId()).append(":")
                .append(consoleMessage.lineNumber()).toString());
        // Returning true marks the message handled, so WebView does not log it itself.
        return true;
    }

}
