/*
 * Turns a page URL into a node name and a query string, then loads that node's layout attributes
 * from the local cache or through DataLoad, and applies them to a shared LayoutStyle.
 * loadLayoutStyle is the entry point. parseNodeStrFromUrl sets mNodeStr, mPramStr and mLastNodeStr
 * and returns a state. That state picks a local wrapper, the default layout, nothing, or a fetch
 * through getNodeLayoutStyle. getNodeAttrUrl builds the request URL from those fields, so parsing
 * must come first. getGlobalLayoutStyle loads the app-wide theme and then opens the home URL.
 */
package com.obvanex.appcloud.util;

import android.util.Log;
import android.widget.Toast;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.appui.beans.UIAttribute;
import com.obvanex.appcloud.core.layout.BrowserDiv;
import com.obvanex.appcloud.core.layout.LocalNodeWrapper;
import com.obvanex.appcloud.net.DataLoad;

import org.apache.http.HttpStatus;

public class NodeProcesser {
	private static final String TAG = "NodeProcesser";

	/**
	 * Results of URL parsing: USE_NULL applies the default layout, NOT_LOAD keeps the current one,
	 * NEED_LOAD fetches attributes, and USE_LOCAL wraps a local node.
	 */
	enum NodeState {
		STATE_USE_NULL, STATE_NOT_LOAD, STATE_NEED_LOAD, STATE_USE_LOCAL
	};
	
	AppcloudActivity mActivity;
	private BrowserDiv mBrowserDiv;
	public LayoutStyle mLayoutStyle;
	public String mNodeStr;
	public String mPramStr;
	public String mLastNodeStr;
	public DataLoad mNodeDataLoad = null;
	
	public volatile LoadUrlListener mLoadUrlListener = null;
	/**
	 * Reset at the start of each getNodeLayoutStyle call; set only when a fetch ends without
	 * success and no cached copy existed.
	 */
	public volatile boolean mNodeLoadFailed = false;
	/**
	 * Counts setNodeLayoutStyle calls, including null ones; once it is above zero, a newly entered
	 * external link no longer triggers a load.
	 */
	private int mLayoutSetCount = 0;

	public NodeProcesser(AppcloudActivity activity) {
		mActivity = activity;
		mBrowserDiv = mActivity.mLayout.mBrowserDiv;
		mLayoutStyle = new LayoutStyle(activity);
	}
	
	/**
	 * A non-empty cached theme is applied at once; otherwise it is fetched. Only an HTTP 200
	 * result applies the theme and opens the home window; any other status shows a toast, and the
	 * window is not initialized.
	 */
	public void getGlobalLayoutStyle() {
		// 获取全局主题
		UIAttribute itemLocal = UiAttrCacheUtil.getInstance(mActivity)
				.getItemByUrlFromFile(
						LocalConfig.getInstance(mActivity).getGlobalAttrUrl());

		Log.i(TAG, "old global node is null:" + (itemLocal == null) + ",url="
				+ LocalConfig.getInstance(mActivity).getGlobalAttrUrl());

		// 缓存中没有要加载的节点信息时从网络获取
		if (itemLocal == null || itemLocal.getAttribute() == null
				|| itemLocal.getAttribute().length() <= 0) {
			DataLoad dl = new DataLoad(mActivity,
					new DataLoad.DataCallback() {
						@Override
						public void onLoadCompleted(Object object,
								UIAttribute uiAttribute, int statusCode) {
							if (statusCode == HttpStatus.SC_OK) {
								setGlobalLayoutStyle(uiAttribute);
								mBrowserDiv
										.initializeWindow(LocalConfig
												.getInstance(mActivity)
												.getHomeUrl());
							} else {
								Toast.makeText(mActivity, "没有加载到主题文件.",
										Toast.LENGTH_SHORT).show();
							}
						}
					});
			// Only the first slot carries the URL; the second stays null.
			String[] params = new String[2];
			params[0] = LocalConfig.getInstance(mActivity).getGlobalAttrUrl();
			dl.execute(params);
		} else {
			setGlobalLayoutStyle(itemLocal);
			mBrowserDiv.initializeWindow(LocalConfig.getInstance(mActivity)
					.getHomeUrl());
		}
	}

	public void getNodeLayoutStyle(final boolean shouldSet) {
		mNodeLoadFailed = false;
		
		// 获取节点主题
		String nodeUrl = getNodeAttrUrl();
		final String nodeString = getNodeString();
		// A blank URL or node name applies a null style and skips the fetch.
		if(nodeUrl == null || nodeUrl.trim().length() == 0 || nodeString == null || nodeString.trim().length() == 0){
			setNodeLayoutStyle(null);
			return;
		}
		// Runs before the cache read, so a node removed as stale yields a null itemLocal and gets
		// a visible loading bar.
		dealWithOutdateNode();
		final UIAttribute itemLocal = UiAttrCacheUtil.getInstance(mActivity).getItemByUrlFromFile(nodeUrl);
		Log.i(TAG, "nodeUrl:"+nodeUrl);
		if(shouldSet && itemLocal != null){
			setNodeLayoutStyle(itemLocal);
		}
		// Only one node fetch is kept: the previous one is cancelled and the loading bar it may
		// have shown is hidden.
		if(mNodeDataLoad != null){
			mNodeDataLoad.cancel(true);
			Log.i(TAG, "cancel for "+(nodeString == null ? "null" : nodeString));
			mNodeDataLoad = null;
			mActivity.mInterfaceList.loadingBar_API.hideLoadingBar();
		}
		
		mNodeDataLoad = new DataLoad(mActivity, new DataLoad.DataCallback() {
			@Override
			public void onLoadCompleted(Object object, final UIAttribute uiAttribute, int statusCode) {
				if(!mActivity.mActDestroyed){
					// Mirrors the condition used before showing the bar, so the bar is hidden only
					// if this fetch showed it.
					if(itemLocal == null || !shouldSet){
						mActivity.mInterfaceList.loadingBar_API.hideLoadingBar();
					}
					if(statusCode == HttpStatus.SC_OK){
						// Skips reapplying a fetched layout whose attribute text equals the cached
						// copy already shown.
						if(itemLocal == null || !uiAttribute.getAttribute().equals(itemLocal.getAttribute())){
							Log.i(TAG, "uiAttribute:"+uiAttribute.getAttribute());
							setNodeLayoutStyle(uiAttribute);
						}
						
					}else if(statusCode == DataLoad.TASK_CANCELED){
						Log.i(TAG, "canceled:"+(nodeString == null ? "null" : nodeString));
						if(itemLocal == null){
							mNodeLoadFailed = true;
						}
					}else{
						// A failure with no cached copy still applies a null style, so the layout
						// is not left from the previous node.
						if(itemLocal == null){
							mNodeLoadFailed = true;
							setNodeLayoutStyle(itemLocal);
						}
					}
				}
			}
		});
		String[] params = new String[2];
		params[0] = getNodeAttrUrl();
		Log.i(TAG, "Params:"+params[0]);
		mNodeDataLoad.execute(params);
		
		if(!shouldSet || itemLocal == null){
			mActivity.mInterfaceList.loadingBar_API.showLoadingBar();
		}
		
		mActivity.mInterfaceList.sideMenuAPI.hideSidebar();
		
	}
	
	/**
	 * Compares the two last-modified values as strings; when the cache list's value sorts after
	 * the node's, the cached node data is dropped.
	 */
	public void dealWithOutdateNode(){
		String cacheLastModified = CacheManifest.getInstance().getResLastModified(LocalConfig.getInstance(mActivity).getCacheListUrl());
		String nodeLastModified = CacheManifest.getInstance().getResLastModified(getNodeAttrUrl());
		Log.i(TAG, "cacheLast:"+cacheLastModified+" nodeLast:"+nodeLastModified+" 节点："+getNodeString());
		if(cacheLastModified.compareTo(nodeLastModified) > 0){ //缓存的时间更大
			UiAttrCacheUtil.getInstance(mActivity).removeItemByUrl(getNodeAttrUrl(), getNodeString());
			Log.i(TAG, "delete local node data:"+getNodeString());
		}else{
			Log.i(TAG, "reserve local node data:"+getNodeString());
		}
	}

	private NodeState parseNodeStrFromUrl(String url) {
		NodeState retValue = NodeState.STATE_USE_NULL;

		if (LocalNodeWrapper.isLocalNode(url)) {
			return NodeState.STATE_USE_LOCAL;
		}

		String tempStr = url;
		// Nulls, strings under four characters and the asset error page map to USE_NULL.
		if (tempStr == null || tempStr.trim().length() < 4 || tempStr.contains("file:///android_asset/error.html")) {
			return retValue;
		}

		try {
			String urlSrc = tempStr;
			
			int index = tempStr.lastIndexOf('?');
			String remain = "";
			if (index >= 0) {
				remain = tempStr.substring(index + 1);
				tempStr = tempStr.substring(0, index);
			}
			int indexHttp = tempStr.indexOf("://");
			if (indexHttp < 0) {
				return retValue;
			}
			tempStr = tempStr.substring(indexHttp + 4);

			int index1 = tempStr.lastIndexOf('/');
			if (index1 < 0) {
				return retValue;
			}
			tempStr = tempStr.substring(index1 + 1);
			mLastNodeStr = mNodeStr;
			mNodeStr = tempStr;
			mPramStr = remain;
			ActionStatistics.parseNodeStatistics(mActivity, mNodeStr, 0, null);
			dealWithSpecUrl(urlSrc);
			retValue = NodeState.STATE_NEED_LOAD;
		} catch (Exception e) {
			// 解析失败时交由下面的站点判断处理
		} finally {
			// 不是本站点url，直接连接
			String domainString = UrlParser.getMainDomainUrl(url);
			if(domainString == null || !domainString.equalsIgnoreCase(LocalConfig.getInstance(mActivity).getDomainStr())){
				// On the first switch to the external-link node, the app id is appended to the
				// parameters. A load happens only if no layout has been set yet.
				if(mLastNodeStr == null || !mLastNodeStr.equalsIgnoreCase(mActivity.getString(R.string.external_link_node))){
					mNodeStr = mActivity.getString(R.string.external_link_node);
					mLastNodeStr = mNodeStr;
					if(mPramStr == null){
						mPramStr = "";
					}
					mPramStr += "&appid="+LocalConfig.getInstance(mActivity).getAppId();
					ActionStatistics.parseNodeStatistics(mActivity, mNodeStr, 0, null);
					retValue = NodeState.STATE_NEED_LOAD;
					if(mLayoutSetCount > 0){ //已经加载过第一个节点 不在出现外链加载
						retValue = NodeState.STATE_NOT_LOAD;
					}
				}else{
					// If the previous node was already the external-link node, it stays, and
					// nothing is reloaded.
					mNodeStr = mLastNodeStr;
					retValue = NodeState.STATE_NOT_LOAD;
				}
				return retValue;
			}
		}

		return retValue;
	}

	/**
	 * Example: the root path, then CONFIG_NODE, "id=3" and "&node=news", joined in that order. Any
	 * exception is swallowed and leaves "".
	 */
	public String getNodeAttrUrl() {
		String retString = "";
		if(mPramStr == null){
			mPramStr="";
		}
		try{
			retString = LocalConfig.getInstance(mActivity).getRootPath() + GlobalConst.CONFIG_NODE + mPramStr
					+ "&node=" + getNodeString();
		}catch(Exception e){
			
		}
		return retString;
	}
	
	/**
	 * For the photo node, the text from four characters past the single-picture field up to the
	 * next '&' is read as the picture id. An empty id sets 0 and adds no flag. A non-numeric id
	 * throws, and the parse's catch absorbs it.
	 */
	public void dealWithSpecUrl(String urlSrc){
		if(mNodeStr.equalsIgnoreCase("photo") && urlSrc.contains(GlobalConst.URL_SINGLE_PIC_FIELD))
		{
			mActivity.mInterfaceList.gallery_API.setViewSinglePicFlag(true);
			int indexStart = urlSrc.indexOf(GlobalConst.URL_SINGLE_PIC_FIELD);
			String remainString = urlSrc.substring(indexStart+4);
			String cidStr;
			if(remainString.contains("&")){ 
				int indexEnd = remainString.indexOf("&");
				cidStr = remainString.substring(0, indexEnd);
			}else{
				cidStr = remainString;
			}
			if(cidStr == null || cidStr.length() == 0){
				mActivity.mInterfaceList.gallery_API.setViewPicCid(0);
				return;
			}
			int cid = Integer.valueOf(cidStr);
			mActivity.mInterfaceList.gallery_API.setViewPicCid(cid);
			mPramStr += GlobalConst.SINGLE_PIC_FLAG;
		}
	}

	public LayoutStyle getLayoutStyle() {
		return mLayoutStyle;
	}

	public String getNodeString() {
		return mNodeStr;
	}

	public void setGlobalLayoutStyle(UIAttribute uiAttribute) {
		getLayoutStyle().initGlobalLayoutStyle(uiAttribute);
		mActivity.mInterfaceList.splash_API.setProgress(90);
	}

	public void setNodeLayoutStyle(UIAttribute uiAttribute) {
		mLayoutSetCount++;
		getLayoutStyle().setLayoutStyle(uiAttribute);
	}

	/**
	 * Fetches without first applying the cached copy, so the loading bar is always shown.
	 */
	public void reloadLayoutStyle() {
		getNodeLayoutStyle(false);
	}

	public void reDisplayLayoutStyle() {
		getNodeLayoutStyle(true);
	}

	public void loadLayoutStyle(String url, LoadUrlListener loadUrlListener) {
		mLoadUrlListener = loadUrlListener;
		NodeState state = parseNodeStrFromUrl(url);
		if (state == NodeState.STATE_USE_LOCAL) {
			setNodeLayoutStyle(LocalNodeWrapper.wrapNodeAttri(mActivity, url));
		} else if (state == NodeState.STATE_NEED_LOAD) {
			getNodeLayoutStyle(true);
		} else if (state == NodeState.STATE_NOT_LOAD) {

		}else if(state == NodeState.STATE_USE_NULL){
			setNodeLayoutStyle(LocalNodeWrapper.wrapNodeAttri(mActivity, "default_layout"));
		}
		
		// With a fetch pending, the listener is not run here; it stays stored in mLoadUrlListener.
		if(state != NodeState.STATE_NEED_LOAD){
			excuteUrlListener();
		}
	}
	
	public void excuteUrlListener(){
		if(mLoadUrlListener != null){
			mLoadUrlListener.run();
			// Cleared after running, so each registered listener runs at most once.
			mLoadUrlListener = null;
		}
	}

	public interface LoadUrlListener {
		public void run();
	}
}
