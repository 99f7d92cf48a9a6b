/*
 * Shows a grid of image cells built from a style sheet's column count, visibility and content
 * array, with a GridImageAdapter supplying the cells. A tap reads the cell's tagged JSON item to
 * choose the action. A non-empty href becomes a JavaScript call that passes the tapped position.
 * Otherwise a new AppcloudActivity opens in single-picture mode at that index. stop and resume
 * forward to the adapter to cancel or restart image downloads.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.style.GalleryManagerStyleSheet;
import com.obvanex.appcloud.util.GlobalConst;
import com.obvanex.appcloud.util.GraphicsUtil;
import com.obvanex.appcloud.util.JSONUtil;

import org.json.JSONObject;

/**
 * 
 * 网格图片预览
 * 
 */
public class GridImage extends GridView {
	private static final String TAG = "GridImage";
	public GalleryManagerStyleSheet mStyle;
	private AppcloudActivity mActivity;
 
	private GridImageAdapter mGridAdapter;

	public GridImage(Context context, GalleryManagerStyleSheet style) {
		super(context);
		this.mStyle = style;
		// The context must be an AppcloudActivity, or this cast throws a ClassCastException.
		this.mActivity = (AppcloudActivity) context;
		addListener();
		mGridAdapter = new GridImageAdapter((AppcloudActivity) context);
		setAdapter(mGridAdapter);
		// This must run after the adapter is created, because the style setup calls into
		// mGridAdapter.
		initGridStyle();
	}

	private void addListener() {
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				parent.setSelection(position);
				mGridAdapter.notifyDataSetChanged();
				//处理href
				JSONObject dataObj = (JSONObject) view.getTag();
				if(dataObj != null){
					String href = JSONUtil.getJSONString(dataObj, "href", null);
					String target = JSONUtil.getJSONString(dataObj, "target", null);
					if(href != null && href.length() > 0){
						Log.i(TAG, "href:"+href);
						// 去掉参数部分,以点击位置作为参数调用
						int start = href.indexOf("(");
						// The string is cut only when the parenthesis comes after index 0. So for
						// href "showPic(3)" tapped at position 7, the command becomes
						// "javascript:showPic(7)".
						if(start > 0){
							href = href.substring(0, start);
						}
						mActivity.mSchemaProcesser.dealWithCommand("javascript:"+href+"("+position+")", target);
					}else{
						startViewSinglePicActivity(position);
					}
				}
			}
		});
	}

	public void startViewSinglePicActivity(int position) {
		Intent intent = new Intent();
		intent.setClass(mActivity, AppcloudActivity.class);
		String url = mActivity.mLayout.mBrowserDiv.mCurrentPtrWebView
				.getRefreshableView().getUrl();
		// Falls back to getCurUrl when the web view reports no URL.
		if(url == null){
			url = mActivity.mLayout.mBrowserDiv.mCurrentPtrWebView.getRefreshableView().getCurUrl();
		}
		intent.putExtra(GlobalConst.INTENT_ACTION_SINGLEPIC, true);
		intent.putExtra(GlobalConst.INTENT_ACTION_URL, url
				+ GlobalConst.SINGLE_PIC_FLAG);
		intent.putExtra(GlobalConst.INTENT_PIC_INDEX, position);
		mActivity.startActivity(intent);
		mActivity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	private void initGridStyle() {
		setVisibility(mStyle.mVisible ? View.VISIBLE : View.GONE);
		setBackgroundDrawable(null);
		setSelector(R.drawable.sharder);
		setNumColumns(mStyle.mColumn);
		setVerticalSpacing(5);
		setHorizontalSpacing(5);
		// With no positive column count, the adapter keeps its 120x120 default. For a 480 px
		// screen and 3 columns, the cell is (480-4*5)/3=153 wide and (480-4*3)/3=156 high.
		if (mStyle.mColumn > 0) {
			mGridAdapter.setPictureSize((GraphicsUtil.SCREEN_WIDTH - (mStyle.mColumn+1)*5)/mStyle.mColumn, (GraphicsUtil.SCREEN_WIDTH - (mStyle.mColumn+1)*3)/mStyle.mColumn);
		}
		// Set before setContent so the next getView reads the parent grid again and restarts the
		// first-screen downloads.
		mGridAdapter.setFirstInit(true);
		mGridAdapter.setContent(mStyle.mContent);
		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(	LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		llp.addRule(RelativeLayout.CENTER_VERTICAL);
		setLayoutParams(llp);
	}
	
	public void stop(){
		if(mGridAdapter != null) {
			mGridAdapter.stopLoading();
		}
	}
	
	public void resume(){
		if(mGridAdapter != null) {
			mGridAdapter.notifyDataSetChanged();
			mGridAdapter.resume();
		}
	}

 
}
