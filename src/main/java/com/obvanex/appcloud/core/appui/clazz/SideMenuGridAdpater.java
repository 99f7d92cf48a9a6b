/*
 * Supplies side-menu grid cells that are TabButtons built from a JSON array. The buttons and the
 * selection ids are static, so every instance shares them. setContent rebuilds the buttons,
 * attaches the hide-sidebar click action and mTabListener, and selects the first button when
 * nothing is selected yet. It also lets a browser URL pick a button. mTabListener keeps one button
 * selected and runs the JavaScript lose-focus callback of the button it deselects.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.layout.TabButton;
import com.obvanex.appcloud.core.layout.ToolbarPanel;
import com.obvanex.appcloud.core.listeners.OnTabButtonClickListeners;
import com.obvanex.appcloud.core.listeners.TabButtonListener;
import com.obvanex.appcloud.util.UrlParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SideMenuGridAdpater  extends BaseAdapter{
	private AppcloudActivity mCtx;
	protected JSONArray mContentArray;
	protected int mBmpW, mBmpH;//设置展示图片大小
	// 按钮
	public static List<TabButton> mButtons = new ArrayList<TabButton>();
	/**
	 * -1 means no button is selected; any other value is a button's mViewId.
	 */
	public static int mCurSelectViewId = -1;
	public static int mLastSelectViewId = -1;
	 public  TabButtonListener mTabListener;
	 
	 public SideMenuGridAdpater(AppcloudActivity context){
		 mCtx=context;	
		 
		 mTabListener = new TabButtonListener() {
				@Override
				public void onTabSelectionChanged(final int selectTabId) {
					// Choosing the button that is already selected changes nothing.
					if(mCurSelectViewId<0||mCurSelectViewId!=selectTabId){
						// Only the button deselected in this change is the last selected one.
						mLastSelectViewId = -1;
						// 遍历所有的按钮,除需要选中的元素以外，全部设为非选中
						for (TabButton btn : mButtons) {
							
							if (btn.getIsSelect()){
								btn.setIsSelect(false);
								mLastSelectViewId = btn.mStyle.mViewId;
							}
							if( !btn.getIsSelect() && selectTabId == btn.mStyle.mViewId){
								mCurSelectViewId = selectTabId;  //复赋给curSelect
								btn.setIsSelect(true);
							}
							
							// Runs this button's lose-focus script when it is the button just
							// deselected.
							if(mLastSelectViewId==btn.mStyle.mViewId){
								final String onLoseFocusCallback = btn.mStyle.mOnLoseFocusCallback;
								if(onLoseFocusCallback!=null)
									mCtx.mBrowserDiv.loadJs(onLoseFocusCallback);
							}
							
						}
						
					}
				}

			};
	 }
	@Override
	public int getCount() {
		return mContentArray == null ? 0 : mContentArray.length();
	}

	@Override
	public Object getItem(int item) {
		return item;
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Returns the shared button and ignores convertView; getCount follows mContentArray, which
		// matches mButtons after setContent.
		return mButtons.get(position);
	}
	 public void addbuttonListener(TabButton btn) {
			btn.mOnTabButtonClickListeners.add(new OnTabButtonClickListeners.OnTabButtonClickListener() {
				@Override
				public void run() {
					mCtx.mInterfaceList.sideMenuAPI.hideSidebar();
				}
			});
		}
	 
	 /**
	  * Clears the selected state of every shared button without touching the selection ids.
	  */
	 private void initBtns() {
			for (int i = 0; i < mButtons.size(); i++) {
				TabButton button = mButtons.get(i);
				if (button.getIsSelect()) {
					button.setIsSelect(false);
				}
			}
		}
	 
	public void setContent(JSONArray contentArray) {
		mContentArray = contentArray;
		// Buttons from earlier content are dropped before the new array is rendered.
		mButtons.clear();
		for (int i = 0; i < contentArray.length(); i++) {
			JSONObject obj = contentArray.optJSONObject(i);
			TabButton tab=new TabButton(mCtx);
			tab.preRenderTabButton(obj);
			tab.renderTabButton();
			addbuttonListener(tab);
			mButtons.add(tab);
			 tab.setTabSelectionChangedListener(mTabListener);
							
		}
		  // When nothing is selected yet, the first entry is selected.
		  if (mCurSelectViewId == -1) {
	            // 初始化和刷新时设置初始化选中按钮。
	            mTabListener.onTabSelectionChanged(mButtons.get(0).mStyle.mViewId);
	        }
		  // Reads the uniKey parameter from the URL, finds the button whose uniKey value matches,
		  // and selects it if it is not already selected.
		  ToolbarPanel.OnTabChangedByUrlListener onTabChangedByUrlListener = new ToolbarPanel.OnTabChangedByUrlListener() {
				
				@Override
				public void tabChangedByUrl(String url, String uniKey) {
					String targetKey = null ;
					Map<String, String> params = UrlParser.urlParams(url) ;
					if(params.containsKey(uniKey)){
						targetKey = params.get(uniKey) ;
					}
					if (targetKey != null && mTabListener != null) 
					{
						TabButton tabBtn=ToolbarPanel.findCorrespondingBtnByKey( mButtons, uniKey, targetKey) ;
						if(null != tabBtn && !tabBtn.getIsSelect()){		
         				mTabListener.onTabSelectionChanged(tabBtn.mStyle.mViewId);								
						}

					}
				}
			} ;
			mCtx.mLayout.mBrowserDiv.setOnTabChangedByUrlListener(onTabChangedByUrlListener) ;	
	}

	/**
	 * Stored for callers; the shown code of this adapter does not read these values.
	 */
	public void setPictureSize(int w, int h) {
		mBmpW = w;
		mBmpH = h;
	}
}
