/*
 * Wraps a WebView so that calls after destroy() are ignored and URL loads are deferred to the
 * view's message queue. Each load is recorded in a list, which containsUrl and loadBackUrl read,
 * and going back to an earlier URL reuses WebView history when it can. Horizontal swipes are
 * passed on to the activity's layout. Several paths cast the context to AppcloudActivity, so the
 * view must live in one.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.layout.LocalNodeWrapper;
import com.obvanex.appcloud.util.GraphicsUtil;

import java.util.ArrayList;
import java.util.List;

public class AppcloudWebview extends WebView {
	private static final String TAG = "AppcloudWebview";
	private WebChromeClient mWebChromeClient = null;
	/**
	 * Set by destroy() and never cleared; it guards chrome-client changes, reload, loads and touch
	 * handling.
	 */
	private boolean mDestroyed = false;
	public String mCurUrl = "";
	
	private float mLastMotionX;
	private float mLastMotionY;
	private boolean mFocusEvent = false;
	/**
	 * Every URL handed to the WebView, in load order and with duplicates; the list is created on
	 * first load.
	 */
	private List<String> mLoadUrlList;
	
	/**
	 * When false, touches stay with the WebView and are never forwarded to the layout.
	 */
	private boolean mScrollToFinish = true;
	
	public String getCurUrl(){
		return mCurUrl;
	}

	public void setCurUrl(String url){
		this.mCurUrl = url;
	}

	public AppcloudWebview(Context context) {
		super(context);
	}

	public AppcloudWebview(Context context, AttributeSet atts) {
		super(context, atts);
	}

	public AppcloudWebview(Context context, AttributeSet atts, int defStyle) {
		super(context, atts, defStyle);
	}

	public void setWebChromeClient(WebChromeClient client) {
		if (!mDestroyed) {
			mWebChromeClient = client;
			super.setWebChromeClient(client);
		}
	}

	public WebChromeClient getWebChromeClient() {
		return mWebChromeClient;
	}

	public void destroy() {
		mDestroyed = true;
		super.destroy();
	}

	public void reload() {
		if (!mDestroyed) {
			super.reload();
		}
	}

	public boolean isDestroyed(){
		return mDestroyed;
	}
	@Override
	public void loadUrl(final String url) {
		if (!mDestroyed) {
			// Strings shorter than four characters and local node URLs are not loaded; they only
			// hide the activity's loading bar.
			if(url != null && url.length() >= 4  && !LocalNodeWrapper.isLocalNode(url)) {
				setCurUrl(url);
				// The current URL is recorded at once, but the load itself runs later on the UI
				// thread through the view's queue.
				post(new Runnable() {
					@Override
					public void run() {
						Log.i(TAG, "finally loadUrl:" + url);
						loadFinal(url);
					}
				});
			} else {
				((AppcloudActivity) getContext()).mInterfaceList.loadingBar_API
						.hideLoadingBar();
			}
		}
	}

	private void loadFinal(String url) {
		try {
			if (mLoadUrlList == null) {
				mLoadUrlList = new ArrayList<String>();
			}
			mLoadUrlList.add(url);
			super.loadUrl(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean containsUrl(String url) {
		return (mLoadUrlList != null) ? mLoadUrlList.contains(url) : false;
	}

	/**
	 * Example: list [A, B, C, D] and url B give backIndex 1 and backStep 2, the list is cut to [A]
	 * and history moves back two entries; B, shown again, is added back either way.
	 */
	public synchronized void loadBackUrl(String url) {
		if (mLoadUrlList != null) {
			// indexOf finds the first match, so with duplicates the earliest entry decides how far
			// back to go.
			int backIndex = mLoadUrlList.indexOf(url);
			if (backIndex >= 0) {
				int backStep = mLoadUrlList.size() - backIndex - 1;
				// subList gives a view over the old list's prefix, and the add below writes
				// through to it.
				mLoadUrlList = mLoadUrlList.subList(0, backIndex);
				// When history cannot go that far back, the URL is loaded fresh, which appends it
				// to the shortened list.
				if (canGoBackOrForward(-backStep)) {
					goBackOrForward(-backStep);
					mLoadUrlList.add(url);
				} else {
					loadUrl(url);
				}
			} else {
				loadUrl(url);
			}
		} else {
			loadUrl(url);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean retVal = false;
		if (!mDestroyed) {
			retVal = super.onTouchEvent(ev);
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Each gesture starts owned by the WebView; only a wide horizontal move hands it
				// over.
				mFocusEvent = true;
				if(mScrollToFinish) {
					((AppcloudActivity) getContext()).mLayout
							.onTouchEvent(ev);
					mLastMotionX = ev.getRawX();
					mLastMotionY = ev.getRawY();
				}
				break;

			case MotionEvent.ACTION_UP:
				// Up and cancel reach the layout only after a move handed the gesture over, so the
				// layout sees the down, the swipe moves and the end.
				if (!mFocusEvent) {
					((AppcloudActivity) getContext()).mLayout
							.onTouchEvent(ev);
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				if (!mFocusEvent) {
					((AppcloudActivity) getContext()).mLayout
							.onTouchEvent(ev);
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (mScrollToFinish) {
					float dx = Math.abs(ev.getRawX() - mLastMotionX);
					float dy = Math.abs(ev.getRawY() - mLastMotionY);

					if (dx > GraphicsUtil.getDimension(100)
							&& dx > dy) {
						// 水平滑动距离大于100个逻辑像素，交给上级处理
						mFocusEvent = false;
						((AppcloudActivity) getContext()).mLayout
								.onTouchEvent(ev);
					} else {
						mFocusEvent = true;
					}
				}
				break;
			}
		}

		return retVal;
	}
	
	public void setScrollToFinish(boolean value) {
		mScrollToFinish = value;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for a redraw on every measure pass, before measuring.
		invalidate();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
