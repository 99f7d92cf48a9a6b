/*
 * Builds the gallery area of the page from a JSON description and keeps one gallery view in the
 * middle layout at a time. setContent or setAttrAndContent loads the style sheet and picks a grid,
 * a paged picture gallery or a cover-flow view by style number. It removes what was shown before,
 * adds the new view, then moves the browser area to line up with it or sit below it. Later calls
 * such as getViewIndex, getCurPicture and updatePraseNum read the selected position from the live
 * view and index into the content array held by the style sheet. The pause, resume and destroy
 * hooks pass stop or resume calls on to the views that exist.
 */
package com.obvanex.appcloud.core.appui;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.appui.api.Gallery_API;
import com.obvanex.appcloud.core.appui.clazz.CoverFlowGallery;
import com.obvanex.appcloud.core.appui.clazz.GridImage;
import com.obvanex.appcloud.core.appui.clazz.PictureGallery;
import com.obvanex.appcloud.core.layout.Layout;
import com.obvanex.appcloud.core.style.GalleryManagerStyleSheet;
import com.obvanex.appcloud.util.GraphicsUtil;
import com.obvanex.appcloud.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryManager {

	/**
	 * Created on demand by showNoContentTip and dropped by removeNoContentTip; null means no tip
	 * is on screen.
	 */
	private ImageView mTipImageView;// 无内容提示
	public static final String TAG = "GalleryManager";
	
	public static final String MANAGER_NAME = "gallery"; 
	
	private AppcloudActivity mActivity;

	/**
	 * 三种图集展现形式
	 */
	public GridImage mGridView = null;
	public PictureGallery mPictureGallery = null;
	public CoverFlowGallery mCoverFlowGallery = null;
	
	private View mCurrent;

	/**
	 * Style numbers read into mStyle.mStyle; a value outside 1 to 3 hits the default branch, which
	 * adds no view and leaves mCurrent as it was.
	 */
	private final int STYLE_GRID = 1;
	private final int STYLE_COMMON_GALLERY = 2;
	private final int STYLE_OVERFLOW = 3;

	/**
	 * Values of mStyle.mLayout that setLayout checks: 1 gives the browser the gallery's top
	 * margin, 2 places it below the gallery; other values leave the browser untouched.
	 */
	private final int LAYOUT_OVER_WEB = 1;
	private final int LAYOUT_TOP_WEB = 2;
	
	public GalleryManagerStyleSheet mStyle;
	
	private Gallery_API mGallery_API;
	/**
	 * Static, so one indicator layout is shared by every instance; clearAllGallery detaches it
	 * from the cover layout before a new one is stored.
	 */
	private static LinearLayout indicatorLayout = null;

	public GalleryManager(AppcloudActivity context) {
		mActivity = context;
		// The API object carries the single-picture flag and the requested index or cid used to
		// choose the first picture shown.
		mGallery_API = mActivity.mInterfaceList.gallery_API;
		mStyle = new GalleryManagerStyleSheet(context);
	}

	/**
	 * A string that fails to parse leaves obj null, which setAttrAndContent ignores, so the
	 * current gallery stays on screen.
	 */
	public void setContent(String str) {
		JSONObject obj = null;
		try {
			obj = new JSONObject(str);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setAttrAndContent(obj);
	}

	public void setAttrAndContent(JSONObject obj) {
		if (obj == null)
			return;
		mStyle.setJsonStyle(obj);
		// This method only ever sets the flag to true; once it is set, the paged gallery is forced
		// below even if the new style omits the single-picture option.
		if (mStyle.mSinglePic) {
			mGallery_API.setViewSinglePicFlag(true);
		}
		if (mGallery_API.isViewSinglePicFlag()) {
			// Single-picture viewing overrides the configured style and sizes each picture to the
			// full screen width and display height.
			mStyle.mStyle = STYLE_COMMON_GALLERY;
			mStyle.mImageWidth = GraphicsUtil.SCREEN_WIDTH;
			mStyle.mImageHeight = GraphicsUtil.DISPLAY_HEIGHT;
		}
		switch (mStyle.mStyle) {
		case STYLE_GRID:
			// Each case clears the previous views first so only one gallery type is attached to
			// the middle layout.
			clearAllGallery();
			mGridView = new GridImage(mActivity, mStyle);
			mGridView.setPadding(3, 3, 3, 3);
			mCurrent = mGridView;
			mActivity.mLayout.addChild(Layout.LAYOUT_MIDDLE, 0, mCurrent);
			break;
		case STYLE_COMMON_GALLERY:
			if (mGallery_API.isViewSinglePicFlag()) {
				// 从本应用内 相册模块查看   指定查看
				mStyle.mSelection = mGallery_API.getViewPicIndex();
				if(mStyle.mSelection < 0){
					int cid = mGallery_API.getViewPicCid();
					for (int i = 0; i < mStyle.mContent.length(); i++) {
						String picInfos = JSONUtil.getJSONString(JSONUtil.getJSonObject(
								JSONUtil.getJSONObject(mStyle.mContent, i), "infos"), "cid", "0");
						int cidTemp = Integer.valueOf(picInfos);
						if (cidTemp == cid) {
							mStyle.mSelection = i;
							break;
						}
					}
				}
				// 如果尚未找到 则 显示第一张。
				if(mStyle.mSelection < 0){
					mStyle.mSelection = 0;
				}
			}
			clearAllGallery();
			mPictureGallery = new PictureGallery(mActivity, mStyle);
			mPictureGallery.setBackgroundDrawable(null);
			mCurrent = mPictureGallery;
			mActivity.mLayout.addChild(Layout.LAYOUT_MIDDLE, 0, mCurrent);
			// The gallery may return an indicator row; it is placed over the whole cover layout
			// and remembered so clearAllGallery can take it off again.
			indicatorLayout = mPictureGallery.showGalleryViewPage();
			if(indicatorLayout != null){
				Log.i(TAG, "add indicator layout");
				mActivity.mLayout.mCoverLayout.addView(indicatorLayout,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
			}
			break;
		case STYLE_OVERFLOW:
			clearAllGallery();
			mCoverFlowGallery = new CoverFlowGallery(mActivity, mStyle);
			mCurrent = mCoverFlowGallery;
			mActivity.mLayout.addChild(Layout.LAYOUT_MIDDLE, 0, mCurrent);
			// Cover flow also puts its album name and time labels in the middle layout;
			// clearAllGallery removes all three.
			mActivity.mLayout.addChild(Layout.LAYOUT_MIDDLE, -1, mCoverFlowGallery.mAlbumName);
			mActivity.mLayout.addChild(Layout.LAYOUT_MIDDLE, -1, mCoverFlowGallery.mAlbumTime);
			break;

		default:
			break;

		}
		// Browser placement is adjusted only after the new view is attached, since setLayout reads
		// mCurrent.
		setLayout();
		// The empty tip appears only when the gallery is visible and the content array is missing
		// or has no items; any other result removes a tip left by an earlier call.
		if(mStyle.mVisible &&(mStyle.mContent == null || mStyle.mContent.length() == 0 )){
			showNoContentTip();
		}else{
			removeNoContentTip();
		}
	}

	private void showNoContentTip(){
		// The guard keeps repeated empty results from stacking more than one tip image.
		if(this.mTipImageView == null){
			mTipImageView = new ImageView(mActivity);
			mTipImageView.setBackgroundResource(R.drawable.no_content1);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			mActivity.mLayout.addChild(Layout.LAYOUT_MIDDLE, 0,mTipImageView,params);
		}
	}
	
	public void removeNoContentTip(){
		if(this.mTipImageView != null){
			mActivity.mLayout.removeChild(Layout.LAYOUT_MIDDLE, mTipImageView);
			mTipImageView = null;
		}
	}
	
	/**
	 * Runs before each new gallery is built; the picture gallery gets clear() before it is taken
	 * out of the layout.
	 */
	public void clearAllGallery() {

		if (mGridView != null) {
			mActivity.mLayout.removeChild(Layout.LAYOUT_MIDDLE, mGridView);
			mGridView = null;
		}
		if(indicatorLayout != null){
			Log.i(TAG, "remove");
			mActivity.mLayout.mCoverLayout.removeView(indicatorLayout);
			indicatorLayout = null;
		}
		if (mPictureGallery != null) {
			mPictureGallery.clear();
			mActivity.mLayout.removeChild(Layout.LAYOUT_MIDDLE, mPictureGallery);
			mPictureGallery = null;
		}
		if (mCoverFlowGallery != null) {
			mActivity.mLayout.removeChild(Layout.LAYOUT_MIDDLE, mCoverFlowGallery);
			mActivity.mLayout.removeChild(Layout.LAYOUT_MIDDLE, mCoverFlowGallery.mAlbumName);
			mActivity.mLayout.removeChild(Layout.LAYOUT_MIDDLE, mCoverFlowGallery.mAlbumTime);
			mCoverFlowGallery = null;
		}

	}

	/**
	 * Both branches post to the view so the runnable runs after the view has been laid out, when
	 * its layout params and height are final.
	 */
	private void setLayout() { // 调整webview位置
		if (mCurrent != null) {
			// Over mode: the browser gets the same top margin as the gallery, so both start at the
			// same height and overlap.
			if (mStyle.mLayout == LAYOUT_OVER_WEB) {
				mCurrent.post(new Runnable() {
					@Override
					public void run() {
						if (mActivity.mBrowserDiv != null) {
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mActivity.mBrowserDiv
									.getLayoutParams();
							params.topMargin = ((RelativeLayout.LayoutParams) mCurrent
									.getLayoutParams()).topMargin;
							mActivity.mBrowserDiv.setLayoutParams(params);
							Log.i(TAG, "in LocGallery1,over, set webview topMargin:" + params.topMargin);
						}

					}
				});
			} else if (mStyle.mLayout == LAYOUT_TOP_WEB) {
				mCurrent.post(new Runnable() {
					@Override
					public void run() {
						if (mActivity.mBrowserDiv != null) {
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mActivity.mBrowserDiv
									.getLayoutParams();
							// Top mode pushes the browser below the gallery. Example: a gallery
							// top margin of 50 and height of 300 give a browser top margin of 350;
							// a hidden gallery adds no height, giving 50.
							int gap = 0;
							if (mStyle.mVisible)
								gap = mCurrent.getHeight();
							params.topMargin = gap
									+ ((RelativeLayout.LayoutParams) mCurrent
											.getLayoutParams()).topMargin;
							mActivity.mBrowserDiv.setLayoutParams(params);
							Log.i(TAG, "in LocGallery2, top, set webview topMargin:" + params.topMargin);
						}

					}
				});
			}
		}

	}
	
	public void preview(){
		// Only the paged gallery supports preview; other styles ignore the call.
		if(mStyle.mStyle == STYLE_COMMON_GALLERY && mPictureGallery != null){
			mPictureGallery.preview();
		}
	}

	/**
	 * Position of the current picture in mStyle.mContent; the grid has none and reports 0, as does
	 * a style whose view is not built.
	 */
	public int getViewIndex() {
		int curIndex = 0;
		if (mStyle.mStyle == STYLE_GRID) {
			// 九宫格样式没有当前选中项，保持 0
		} else if (mStyle.mStyle == STYLE_COMMON_GALLERY && mPictureGallery != null) {
			curIndex = mPictureGallery.getRealSelectedItemPosition();
			
		} else if (mStyle.mStyle == STYLE_OVERFLOW && mCoverFlowGallery != null) {
			curIndex = mCoverFlowGallery.getSelectedItemPosition();
		}
		return curIndex;
	}
	
	/**
	 * Returns the infos object of the current item, or null when the item or its infos cannot be
	 * read, since errors are swallowed.
	 */
	public JSONObject getCurPictureInfo(){
		JSONObject result = null;
		int curIndex = getViewIndex();
		if(curIndex >= 0){
			try {
				result = JSONUtil.getJSONObject(mStyle.mContent, curIndex);
				result = JSONUtil.getJSonObject(result, "infos");
			} catch (Exception e) {
			}
		}
		return result;
	}
	
	/**
	 * Same lookup as getCurPictureInfo, but returns the whole item.
	 */
	public JSONObject getCurPicture(){
		JSONObject result = null;
		int curIndex = getViewIndex();
		if(curIndex >= 0){
			try {
				result = JSONUtil.getJSONObject(mStyle.mContent, curIndex);
			} catch (Exception e) {
			}
		}
		return result;
	}
	
	/**
	 * Writes the new praise count into the current item's infos in place, then asks the node
	 * processer to reload styles so bound views show it; a missing item or infos changes nothing.
	 */
	public void updatePraseNum(String num){
		JSONObject result = null;
		int curIndex = getViewIndex();
		if(curIndex >= 0){
			result = JSONUtil.getJSONObject(mStyle.mContent, curIndex);
			if(result != null){
				result = JSONUtil.getJSonObject(result, "infos");
				if(result != null){
					try {
						result.putOpt("praise_num", num);
						// 更新
						mActivity.mNodeProcesser.reloadLayoutStyle();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Stays "0" when the lookup throws, for example when the item has no infos; an infos without
	 * praise_num yields an empty string from optString.
	 */
	public String getViewPicPraiseNum(){
		String result = "0";
		int curIndex = getViewIndex();
		if(curIndex >= 0){
			try {
				result = JSONUtil.getJSONObject(mStyle.mContent, curIndex).optJSONObject("infos").optString("praise_num");
			} catch (Exception e) {
			}
		}
		return result;
	}

	public void onDestroy(AppcloudActivity activity) {
		if (mPictureGallery != null)
			mPictureGallery.stop();
		if (mGridView != null) {
			mGridView.stop();
		}
		if (mCoverFlowGallery != null)
			mCoverFlowGallery.stop();
	}

	/**
	 * Only the grid is paused and resumed with the activity; the other views are stopped only in
	 * onDestroy.
	 */
	public void onPause(AppcloudActivity context) {
		if (mGridView != null) {
			mGridView.stop();
		}

	}

	public void onResume(AppcloudActivity context) {
		if (mGridView != null) {
			mGridView.resume();
		}
	}

	public String getModuleName() {
		return MANAGER_NAME;
	}
	
	/**
	 * Forwarded to the grid; does nothing when no grid is shown.
	 */
	public void startViewSinglePicActivity(int index){
		if(mGridView != null){
			mGridView.startViewSinglePicActivity(index);
		}
	}
}
