/*
 * Shows a checkout bar aligned to the bottom of the browser, with a price and a settle button that
 * shows the item count. Each setStyle call replaces any earlier bar with a new one. When the count
 * is non-zero, a click runs the given JavaScript callback in the browser; when it is zero, a toast
 * appears instead.
 */
package com.obvanex.appcloud.core.appui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.layout.BrowserDiv;
import com.obvanex.appcloud.core.layout.Layout;
import com.obvanex.appcloud.util.GlobalConst;

public class TotalPanel implements ModuleInterface {
	
	private AppcloudActivity mActivity;
	private ViewGroup mPanel;
	private TextView mPrice;
	public Button mCount;
	
	private BrowserDiv mBrowserDiv;
	
	public TotalPanel(AppcloudActivity context,BrowserDiv browserDiv) {
		mActivity = context;
		mBrowserDiv = browserDiv;
	}

	@Override
	public String getModuleName() {
		return null;
	}

	@Override
	public void setAttributeSetOnce(boolean attributeSetOnce) {
		
	}

	@Override
	public boolean isAttributeSetOnce() {
		return false;
	}
	
	/**
	 * num and callback are captured by the click listener, so each bar acts on the values it was
	 * built with.
	 */
	public void setStyle(String price,final int num,final String callback){
		if(mPanel != null){
			mActivity.mLayout.removeChild(Layout.LAYOUT_MIDDLE_ALIGN_BOTTOM_OF_BROWSER, mPanel);
		}
		mPanel = (RelativeLayout)LayoutInflater.from(mActivity).inflate(R.layout.total_price, null);
		mActivity.mLayout.addChild(Layout.LAYOUT_MIDDLE_ALIGN_BOTTOM_OF_BROWSER, -1, mPanel);
		
		mPrice = (TextView)mPanel.findViewById(R.id.price);
		mCount = (Button)mPanel.findViewById(R.id.count);
		
		// Cuts the decimal part to at most two digits without rounding, for example "12.345"
		// becomes "12.34", while "7.5" stays as it is.
		if(price.contains(".")){
			int positon = price.replace(".", "~").indexOf("~");
			String preStr = price.substring(0, positon);
			String surStr = price.substring(positon + 1, price.length());
			if(surStr.length() > 2){
				surStr = surStr.substring(0, 2);
			}
			price = preStr+ "." +surStr;
		}
		
		mPrice.setText("￥" + price);
		mCount.setText("结算(" + num + ")");
		mCount.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(num != 0){
					mBrowserDiv.loadJs(GlobalConst.SCHEMA_COMMAND_JAVASCRIPT + callback + "()");
				} else {
					Toast.makeText(mActivity, "当前没有选择需要支付的商品", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	public void removeTotalPanel(){
		if(mPanel != null){
			mActivity.mLayout.removeChild(Layout.LAYOUT_MIDDLE_ALIGN_BOTTOM_OF_BROWSER, mPanel);
		}
	}

}
