/*
 * Supplies GridImage's cells, sized mBmpW by mBmpH, and fills each from a two-level bitmap cache
 * or a placeholder while downloads run. The first getView call captures the parent GridView,
 * installs a scroll listener and queues downloads for the first screen. After that, downloads
 * start only when scrolling comes to rest on a changed range. Each finished download is clipped
 * from the top to the cell size, saved under a size-specific cache key and placed into the cell
 * that still carries that item's JSONObject tag. The queue of running loads lives in ImageAdapter
 * and is capped at the visible item count.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.net.AsyncImgLoadExt;
import com.obvanex.appcloud.util.GraphicsUtil;
import com.obvanex.appcloud.util.ImageCache;
import com.obvanex.appcloud.util.JSONUtil;

import org.json.JSONObject;

public class GridImageAdapter extends ImageAdapter {
	private static final String TAG = "GridImageAdapter";
	/** 控件首次初始化标识 */
	private boolean mFirstInit;
	private LayoutInflater mLayoutInflater = null;
	private GridView mParentView;
	// 当前屏幕显示区域的保留图片数
	private int mStartItem, mVisibleItemCount;
	/** 滚动状态变化标识 */
	private boolean mStateChanged;

	public GridImageAdapter(AppcloudActivity ctx) {
		super(ctx);
		// Default cell size, kept when GridImage has no positive column count.
		mBmpW = 120;
		mBmpH = 120;
		this.mLayoutInflater = ctx.getLayoutInflater();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A true first-init flag forces this block again after new content, since GridImage calls
		// setFirstInit(true) before setContent.
		if (mParentView == null || isFirstInit()) {// 首次初始化，从GridView取得相关参数
			setFirstInit(false);
			this.mParentView = (GridView) parent;
			// 添加滚动侦听,下载或删除图片
			addDownloadListenter();
			// 计算第一屏显示的图片数
			mStartItem = 0;
			// With a 800 px height, a 480 px width and 153x156 cells, this gives
			// (800/156)*(480/153) = 5*3 = 15. This count also limits the download queue.
			mVisibleItemCount = (GraphicsUtil.DISPLAY_HEIGHT / mBmpH) * (GraphicsUtil.SCREEN_WIDTH / mBmpW);
			Log.i(TAG, "mVisibleItemCount:"+mVisibleItemCount);
			downloadImages(mStartItem, mVisibleItemCount);
		}

		RelativeLayout itemContainer;
		if (convertView == null) {
			itemContainer = (RelativeLayout) mLayoutInflater.inflate(R.layout.grid_image_item, null);
			// Only freshly inflated cells get this size; a recycled cell keeps the layout
			// parameters it was created with.
			itemContainer.setLayoutParams(new AbsListView.LayoutParams(mBmpW, mBmpH));
		} else {
			itemContainer = (RelativeLayout) convertView;
		}
		ImageView imageView = (ImageView) itemContainer.findViewById(R.id.imageview);
		ImageView imageViewBadge = (ImageView) itemContainer.findViewById(R.id.imageview_badge);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		JSONObject obj = JSONUtil.getJSONObject(mContentArray, position);
		// The tag links the cell to its item, both for tap handling in GridImage and for finding
		// the cell when its download completes.
		itemContainer.setTag(obj);
		String targetUrl = JSONUtil.getJSONString(obj, "small_photo", null);
		
		// A positive infos.vip value shows the badge; a missing value counts as 0 and hides it.
		int userLevel = JSONUtil.getJSONInt(JSONUtil.getJSonObject(obj, "infos"), "vip", 0);
		imageViewBadge.setVisibility(userLevel > 0?View.VISIBLE:View.GONE);
		// 首先，从缓存中查找所需bitmap并设置到image中
		Bitmap pic = ImageCache.getInstance(mCtx).getBitmap(ImageCache.getTokenString(targetUrl, mBmpW, mBmpH));
		if (pic != null) {
			imageView.setImageBitmap(pic);
		} else {
			// 其次，查找原始图片缓存
			pic = ImageCache.getInstance(mCtx).getBitmap(targetUrl);
			if (pic != null) {
				Bitmap clipedBmp = GraphicsUtil.clipBitmapFromTop(pic, mBmpW, mBmpH);
				// The clipped copy is cached only when clipping made a new bitmap, so the next
				// call hits the token key.
				if (clipedBmp != pic) {
					ImageCache.getInstance(mCtx).putAndSaveBitmap(ImageCache.getTokenString(targetUrl, mBmpW, mBmpH), clipedBmp);
				}
				imageView.setImageBitmap(clipedBmp);
			}else {
				imageView.setImageResource(R.drawable.default_load_grid);
			}
		}
		mParentView.clearChildFocus(itemContainer);
		return itemContainer;
	}

	public void downloadImages(int startIndex, int numDownloads) {
		if (mContentArray != null && numDownloads > 0 && mParentView != null) {
			// The loop stops at the array end, so a range running past the last item just
			// downloads fewer.
			for (int i = 0; i < numDownloads && (i + startIndex) < mContentArray.length(); i++) {
				JSONObject obj = JSONUtil.getJSONObject(mContentArray, i + startIndex);
				final String targetUrl = JSONUtil.getJSONString(obj, "small_photo", null);

				boolean isExistAtLeastOne = ImageCache.getInstance(mCtx).isExist(targetUrl) 
						|| ImageCache.getInstance(mCtx).isExist(ImageCache.getTokenString(targetUrl, mBmpW, mBmpH));
				// isLoading also moves an already queued load to the front of the queue, which
				// keeps it from being trimmed.
				if (!isExistAtLeastOne && !isLoading(targetUrl)) {// 如果既不存在本地图片又没有在下载
					// Inside this branch existed is false, so a callback with status 0 and no
					// bitmap shows the load-failed image in the matching cell.
					final boolean existed = isExistAtLeastOne;
					AsyncImgLoadExt asyncImgLoad = new AsyncImgLoadExt(mCtx, obj, !existed, mBmpW, mBmpH, false, new AsyncImgLoadExt.OnImgLoadedCallback() {
								@Override
								public void onImgLoaded(int statusCode, Object bmp, Object params) {
									JSONObject obj = (JSONObject) params;
									String url = JSONUtil.getJSONString(obj, "small_photo", null);
									removeLoaded(url);
									// 从parent中取得item对应的imageView
									ImageView imageView = null;
									try {
										// findViewWithTag matches the item's JSONObject. If no
										// cell carries that item any more, the lookup yields null,
										// the exception is swallowed and the callback does nothing
										// further.
										imageView = (ImageView) mParentView.findViewWithTag(params).findViewById(R.id.imageview);
									} catch (Exception e) {
									}
									if (imageView != null) {
										if (bmp == null && statusCode == 0
												&& !existed) {
											imageView.setImageResource(R.drawable.load_failed);
										} else if (bmp != null) {
											Bitmap clipedBmp = GraphicsUtil
													.clipBitmapFromTop(
															(Bitmap) bmp,
															mBmpW, mBmpH);
											if (clipedBmp != bmp) {
												ImageCache.getInstance(mCtx).putAndSaveBitmap(
																ImageCache.getTokenString(
																		targetUrl,
																		mBmpW,
																		mBmpH),
																clipedBmp);
											}
											imageView.setImageBitmap(clipedBmp);
										}
									}
								}
							});
					asyncImgLoad.execute(targetUrl);
					// The cap is the current visible item count, so older loads beyond that many
					// are cancelled.
					addLoadTask(targetUrl, asyncImgLoad, mVisibleItemCount);
				}
			}
		}
	}

	private void addDownloadListenter() {
		if (mParentView != null) {
			mParentView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// This only records the new range and marks it changed; no download starts
					// mid-scroll.
					view.clearFocus();
					if (firstVisibleItem != mStartItem || visibleItemCount != mVisibleItemCount) {
						mStateChanged = true;
						mStartItem = firstVisibleItem;
						mVisibleItemCount = visibleItemCount;
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						if (mStateChanged) {// 如果滚动状态发生改变
							// Downloads run once per rest, for the range that the last onScroll
							// reported.
							downloadImages(mStartItem, mVisibleItemCount);
							mStateChanged = false;
						}
					}
				}
			});
		}
	}

	public void setFirstInit(boolean firstInit) {
		this.mFirstInit = firstInit;
	}

	public boolean isFirstInit() {
		return mFirstInit;
	}
	
	public void resume(){
		// Restarts downloads for the last recorded range, for example after stopLoading has
		// emptied the queue.
		downloadImages(mStartItem, mVisibleItemCount);
	}

}
