/*
 * Shows one picture per gallery item from the JSON entries in mContentArray, loading each entry's
 * "url" through Universal Image Loader into a reused picture_gallery_item layout. The gallery
 * itself is captured from the first getView call, so the timeout handling, loadImage,
 * doCompleteWork and updateCurView all need getView to have run once. While an item loads, the
 * shared scroll flag is false; it turns true again when the load finishes or fails. A failed load
 * falls back to an AsyncImgLoad task, whose result is written only into the currently selected
 * view, found through the entity stored as the layout's tag.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.net.AsyncImgLoad;
import com.obvanex.appcloud.net.AsyncNetTask;
import com.obvanex.appcloud.util.ImageCache;
import com.obvanex.appcloud.util.JSONUtil;

import org.json.JSONObject;

/**
 * 图片画廊展示单个图片的视图层.
 * 
 * @see ImageAdapter
 */
public class PictureGalleryAdapter extends ImageAdapter {
	/** 图片加载线程数量 */
	private static final int threadCount = 3;
	/**
	 * Written from UI callbacks and loader callbacks, read through the synchronized accessors
	 * below.
	 */
	private volatile boolean mScrollEnabled;
	private ImageView.ScaleType mScaleType = ImageView.ScaleType.CENTER;
	private PictureGallery mContainer;
	private AdapterImgTimeoutDetector mAdapterImgTimeoutDetector;
	private LayoutInflater mLayoutInflater;

	public PictureGalleryAdapter(AppcloudActivity context) {
		super(context);
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// In single-picture mode the timeout detector has no listener. Otherwise a timeout shows
		// the network error only when the timed-out position is still selected, the gallery is
		// attached, and the error is not already visible.
		if (mCtx.mInterfaceList.gallery_API.isViewSinglePicFlag()) {
			mAdapterImgTimeoutDetector = new AdapterImgTimeoutDetector() ;
			// getOptions builds the options only on its first call and returns that same instance
			// afterwards: memory and disk caching with RGB_565 bitmaps.
			options = getOptions(R.drawable.default_load_new);
		} else {
			options = getOptions(R.drawable.img_loading);
			mAdapterImgTimeoutDetector = new AdapterImgTimeoutDetector(new AdapterImgTimeoutDetector.OnTimeoutListener() {
				@Override
				public void onTimeout(final int position) {
					if(mContainer.getSelectedItemPosition()==position && mContainer.getParent()!=null && !mContainer.isNetErrorShowing()){
						mContainer.showNetError();
					}
				}
			});
		}
	}

	/**
	 * 设置图片的填充类型.
	 * 
	 * @param scaleType
	 *            {@link android.widget.ImageView.ScaleType}
	 */
	public void setScaleType(ImageView.ScaleType scaleType) {
		this.mScaleType = scaleType;
	}

	@Override
	public int getCount() {
		if (null == mContentArray || mContentArray.length() == 0) {
			return 0;
		}
		return mContentArray.length();
	}

	/**
	 * Wraps any position into the data range, e.g. with 5 entries position 12 maps to 2. An empty
	 * list returns 0 so the modulo never divides by zero.
	 */
	private int getRealPos(int position) {
		return getCount() == 0 ? 0 : position % getCount();
	}

	@Override
	public Object getItem(int position) {
		// Returns the wrapped index (boxed), not the JSON entity.
		return getCount() == 0 ? 0 : position % getCount();
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The parent is cast to PictureGallery, so this adapter must only be set on that gallery.
		if (mContainer == null) {
			mContainer = (PictureGallery) parent;
		}
		setScrollEnabled(false);

		RelativeLayout imageLayout = null;
		if (convertView == null) {
			imageLayout = (RelativeLayout) mLayoutInflater.inflate(
					R.layout.picture_gallery_item, null);
			imageLayout.setBackgroundColor(Color.TRANSPARENT);
			// Only freshly inflated layouts get the mBmpW x mBmpH size; recycled ones keep the
			// parameters they already had.
			imageLayout.setLayoutParams(new Gallery.LayoutParams(mBmpW, mBmpH));
		}else{
			imageLayout = (RelativeLayout) convertView;
		}
		final ZoomImageView imageView = (ZoomImageView) imageLayout.findViewById(R.id.imageview);
		imageView.setScaleType(mScaleType) ;
		final TextView textViewPercent = (TextView) imageLayout.findViewById(R.id.textview_percent);
		textViewPercent.setVisibility(View.GONE);

		final JSONObject entity = JSONUtil.getJSONObject(mContentArray, getRealPos(position));
		// The entity becomes the tag so that doCompleteWork can find this layout again with
		// findViewWithTag.
		imageLayout.setTag(entity);

		final String url = JSONUtil.getJSONString(entity, "url", null);
		final String urlSmall = JSONUtil.getJSONString(entity, "small_photo", null);
		// The raw position, not the wrapped one, is registered; completeLoading in
		// onLoadingComplete uses the same value.
		mAdapterImgTimeoutDetector.startLoading(position);
		ImageLoader.getInstance().displayImage(url, imageView, options, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				if(mCtx.mInterfaceList.gallery_API.isViewSinglePicFlag()){
					imageView.setImageResource(R.drawable.default_load_new);
				}else{
					imageView.setImageResource(R.drawable.img_loading);
					// Progress comes from the gallery's map keyed by entity; an entity with no
					// entry shows "0%".
					Integer percent = mContainer.getMapLoadPercent().get(entity) ;
					textViewPercent.setText(percent==null ? "0%" : percent.toString()+"%");
					textViewPercent.setVisibility(View.VISIBLE);
				}
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				if(mCtx.mInterfaceList.gallery_API.isViewSinglePicFlag()){
					imageView.setImageResource(R.drawable.default_load_new);
				}else{
					imageView.setImageResource(R.drawable.img_loading);
					Integer percent = mContainer.getMapLoadPercent().get(entity) ;
					textViewPercent.setText(percent==null ? "0%" : percent.toString()+"%");
					textViewPercent.setVisibility(View.VISIBLE);
				}
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				setScrollEnabled(true);
				// Retries the same entity with AsyncImgLoad unless ImageCache already holds its
				// url.
				beforehandLoadImg(entity);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				mAdapterImgTimeoutDetector.completeLoading(position);
				textViewPercent.setVisibility(View.GONE);
				imageView.setImageBitmap(loadedImage);
				imageView.setScaleType(mScaleType) ;
				setScrollEnabled(true);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {}

		});

		return imageLayout;
	}

	private void beforehandLoadImg(JSONObject entity) {
		if (entity == null) {
			return;
		}
		String url = JSONUtil.getJSONString(entity, "url", null);
		if (url == null) {
			return;
		}

		if (ImageCache.getInstance(mCtx).isExist(url)) {
			return;
		}
		loadImage(entity);
	}

	private void loadImage(JSONObject tag) {
		if (tag == null)
			return;

		String url = JSONUtil.getJSONString(tag, "url", null);
		if (url == null) {
			return;
		}

		// A url that already has a running task is not started twice.
		if (isLoading(url)) {
			return;
		}

		boolean isExist = ImageCache.getInstance(mCtx).isExistInSD(url);

		AsyncImgLoad asyncImgLoad = null;
		if (isExist) {// 加载本地
			// The third argument is !isExist, so it is false here for a copy found on the SD card
			// and true in the network branch, which also gets the gallery's Handler.
			asyncImgLoad = new AsyncImgLoad(mCtx, tag, !isExist, mBmpW, mBmpH, false,
					new AsyncNetTask.OnCompleteCallback() {
						@Override
						public void onComplete(Object arg, Object tag) {
							doCompleteWork(arg, tag);
						}
					});
		} else {// 网络加载
			asyncImgLoad = new AsyncImgLoad(mCtx, tag,
					mContainer.getHandler(), !isExist, mBmpW, mBmpH, false,
					new AsyncNetTask.OnCompleteCallback() {
						@Override
						public void onComplete(Object arg, Object tag) {
							doCompleteWork(arg, tag);
						}
					});
		}
		asyncImgLoad.execute(url);
		// Registers the task under its url with a limit of threadCount (3); doCompleteWork
		// releases it through removeLoaded.
		addLoadTask(url, asyncImgLoad, threadCount);

	}

	/**
	 * Applies the bitmap only when the view tagged with this entity is the selected view. If no
	 * view carries the tag, the exception is swallowed and newImageView stays null, so nothing is
	 * drawn.
	 */
	private void doCompleteWork(Object arg, Object tag) {
		JSONObject obj = (JSONObject) tag;
		// 当前显示的View
		ImageView oldImageView = (ImageView) mContainer.getSelectedView().findViewById(R.id.imageview);
		// 异步图片对应的View
		ImageView newImageView = null;
		try {
			newImageView = (ImageView) mContainer.findViewWithTag(tag).findViewById(R.id.imageview);
		} catch (Exception e) {
		}

		Bitmap srcBmp = (Bitmap) arg;
		if(null != arg && null !=newImageView && newImageView == oldImageView ){
			// Marks the selected position as complete so its timeout no longer fires, then stops
			// any animated placeholder before swapping in the bitmap.
			mAdapterImgTimeoutDetector.completeLoading(mContainer.getSelectedItemPosition()) ;
			Drawable db = oldImageView.getDrawable();
			if (db instanceof AnimationDrawable) {
				AnimationDrawable ad = (AnimationDrawable) db;
				ad.stop();
			}
			oldImageView.setImageBitmap(srcBmp);
			oldImageView.setScaleType(mScaleType);
		}
		// Scrolling is re-enabled for the selected view even when the task returned no bitmap.
		if(null != newImageView && newImageView == oldImageView ){
			setScrollEnabled(true);
		}
		String url = JSONUtil.getJSONString(obj, "url", null);
		// The url is released in every case, whether or not the bitmap was shown.
		removeLoaded(url);
	}


	public synchronized void setScrollEnabled(boolean enable) {
		this.mScrollEnabled = enable;
	}

	public synchronized boolean isScrollEnabled() {
		return mScrollEnabled;
	}

	/**
	 * 淡入淡出过渡效果.
	 */
	private void setTransitionImage(ImageView imgV, Bitmap bitmap) {
		// Cross-fades over 200 ms from the current drawable to the bitmap; nothing happens when
		// there is no drawable or it is already a TransitionDrawable.
		Drawable transition = imgV.getDrawable();
		if (transition != null && !(transition instanceof TransitionDrawable)) {
			TransitionDrawable td = new TransitionDrawable(new Drawable[] {
					imgV.getDrawable(),
					new BitmapDrawable(imgV.getContext().getResources(), bitmap) });
			imgV.setImageDrawable(td);
			td.startTransition(200);
		}
	}

	/** 更新当前View */
	public void updateCurView(){
		// The child index is relative to the first visible item, e.g. selected 7 with first
		// visible 6 gives child 1. Rebinding through getView restarts loading for that item.
		View curView = mContainer.getChildAt(mContainer.getSelectedItemPosition()- mContainer.getFirstVisiblePosition());
		if(curView!=null)
			mContainer.getAdapter().getView(mContainer.getSelectedItemPosition(),curView, mContainer);	
	}
	
	private DisplayImageOptions options ;
	public DisplayImageOptions getOptions(int drawable_id) {
		synchronized (this) {
			if (options == null) {
				options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
			}
		}
		return options;
	}
}
