/*
 * Shows an overlay fragment on the gallery as soon as it is constructed. Single-picture mode uses
 * a text overlay on the parent layer and toggles it on each tap; otherwise a tag overlay sits on
 * the middle layer. Selection changes refresh the overlay only while it is showing.
 */
package com.obvanex.appcloud.core.appui.clazz;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.fragment.MaskingFragment;
import com.obvanex.appcloud.core.fragment.MaskingTagFragment;
import com.obvanex.appcloud.core.fragment.MaskingTextFragment;
import com.obvanex.appcloud.core.layout.Layout;

import org.json.JSONObject;

public class PicMaskingHelper{
	private static final String FRAGMENTTAG = "fragment_tag_pic_masking";
	private AppcloudActivity mActivity;
	private MaskingFragment mFragment;
	private boolean mSinglePic;

	public PicMaskingHelper(AppcloudActivity activity){
		mActivity = activity;
		// The mode is read once, so the fragment type stays fixed for this helper's lifetime.
		mSinglePic = mActivity.mInterfaceList.gallery_API.isViewSinglePicFlag();
		mFragment = mSinglePic?new MaskingTextFragment(mActivity):new MaskingTagFragment(mActivity);
		showMasking();
	}
	
	public void showMasking(){
		// Middle is the default; only the text variant goes to the parent layer.
		String position = Layout.LAYOUT_MIDDLE;
		if(mFragment instanceof MaskingTagFragment){
			position = Layout.LAYOUT_MIDDLE;
		}else if(mFragment instanceof MaskingTextFragment){
			position = Layout.LAYOUT_PARENT;
		}
		mActivity.mLayout.addFragment(position, mFragment, FRAGMENTTAG);
	}
	
	public void removeMasking(){
		mActivity.mLayout.removeFragment(mFragment, FRAGMENTTAG);
	}
	
	public boolean isMaskingShowing(){
		// The destroyed flag is checked before the layout is asked about the fragment.
		return mFragment != null && !mActivity.mActDestroyed && mActivity.mLayout.isFragmentShowing(mFragment, FRAGMENTTAG);
	}
	
	public void onItemSelected(JSONObject object){
		if(isMaskingShowing()) {
			mFragment.updateDisplay(object);
		}
	}

	public void onItemSingleTapConfirmed(JSONObject object){
		// Taps do nothing in multi-picture mode. In single-picture mode the content is updated
		// before the overlay is re-added, so it reappears showing the tapped item.
		if(mSinglePic) {
			if(isMaskingShowing()) {
				removeMasking();
			}else {
				mFragment.updateDisplay(object);
				showMasking();
			}
		}
	}
	

}
