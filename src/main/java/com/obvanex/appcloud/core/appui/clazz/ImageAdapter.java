/*
 * Base adapter for image lists backed by a JSONArray. It holds the target bitmap size and a queue
 * of running image loads that subclasses feed. The queue keeps the newest or most recently checked
 * load at index 0 and trims from the tail, so older requests are cancelled first when the cap is
 * exceeded.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.net.AsyncImgLoad;
import com.obvanex.appcloud.util.GraphicsUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;

/**
 * 
 * 图集适配器
 * 
 */
public class ImageAdapter extends BaseAdapter {
	private static final String TAG = "ImageAdapter";
	protected JSONArray mContentArray;
	protected AppcloudActivity mCtx;
	protected int mBmpW,mBmpH;
	public int getmBmpW() {
		return mBmpW;
	}

	public int getmBmpH() {
		return mBmpH;
	}

	protected int screenWidth;  
	protected int screenHeight;  

	public ImageAdapter(AppcloudActivity ctx) {
		super();
		this.mCtx = ctx;
		this.screenWidth = GraphicsUtil.SCREEN_WIDTH;
		this.screenHeight = GraphicsUtil.DISPLAY_HEIGHT;
	}

	/** 设置图片缩放大小 */
	public void setPictureSize(int w, int h){
		// A non-positive size falls back to the screen width or display height, so
		// setPictureSize(0, 0) gives full-screen pictures.
		if (w > 0) {
			mBmpW = w;
		} else {
			mBmpW = GraphicsUtil.SCREEN_WIDTH;
		}
		if (h > 0) {
			mBmpH = h;
		} else {
			mBmpH = GraphicsUtil.DISPLAY_HEIGHT;
		}
		notifyDataSetChanged();
	}
	
	public void setContent(JSONArray content) {
		this.mContentArray = content;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mContentArray == null ? 0 : mContentArray.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the JSON item; subclasses read the item from
		// mContentArray by position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	public boolean isLoading(String url) {
		boolean value = false;
		for (int i = 0; i < mLoadTaskQueue.size(); i++) {
			if (mLoadTaskQueue.get(i).url.equals(url)) {
				// Moving the match to the front keeps it from being among the first trimmed by
				// addLoadTask.
				LoadTask loadTask = mLoadTaskQueue.remove(i);
				mLoadTaskQueue.add(0, loadTask);// 并将其移动到最前端
				value = true;
				break;
			}
		}
		return value;
	}
	
	protected ArrayList<LoadTask> mLoadTaskQueue = new ArrayList<LoadTask>();

	// 添加任务到队列(超出队尾多余的任务将被取消,以保证新的任务顺利执行)
	public void addLoadTask(String url, AsyncImgLoad task, int numItems) {
		LoadTask loadTask = new LoadTask(url, task);
		mLoadTaskQueue.add(0, loadTask);// 添加到前端
		Log.i(TAG, "addUrl:" + url);

		// With numItems 15 and 16 tasks queued, the oldest one at the tail is cancelled and
		// dropped. A numItems of 0 or less cancels the new task too.
		while (mLoadTaskQueue.size() > numItems) {
			loadTask = mLoadTaskQueue.get(mLoadTaskQueue.size() - 1);
			if (!loadTask.asyncImgLoad.isCancelled()) {
				loadTask.asyncImgLoad.cancel(true);// 取消任务
				Log.i(TAG, "Cancel Url:" + loadTask.url);
			}
			mLoadTaskQueue.remove(loadTask);// 从任务队列删除
			Log.i(TAG, "remove Url:" + loadTask.url);
		}
	}

	/**
	 * 停止队列中的异步任务
	 */
	public void stopLoading() {
		// Cancels and removes every queued load, using the iterator's remove so the list can
		// shrink during the walk.
		Iterator<LoadTask> itr = mLoadTaskQueue.iterator();
		while (itr.hasNext()) {
			LoadTask loadTask = itr.next();
			loadTask.asyncImgLoad.cancel(true);
			loadTask.asyncImgLoad = null;
			itr.remove();
		}
	}

	public void removeLoaded(String url) {
		for (int i = 0; i < mLoadTaskQueue.size(); i++) {
			// Only the first matching entry is removed, just as isLoading stops at the first
			// match.
			if (mLoadTaskQueue.get(i).url.equals(url)) {
				mLoadTaskQueue.remove(i);
				Log.i(TAG, "removeLoaded:" + url);
				break;
			}
		}
	}

	class LoadTask {
		String url;
		AsyncImgLoad asyncImgLoad;

		public LoadTask(String url, AsyncImgLoad asyncImgLoad) {
			this.url = url;
			this.asyncImgLoad = asyncImgLoad;
		}
	}

}
