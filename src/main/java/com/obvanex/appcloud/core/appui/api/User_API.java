/*
 * Registers the page interface "userapi" with login and pay calls whose bodies are empty, so
 * calling them has no effect and triggers no callback.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.Intent;

import com.obvanex.appcloud.activity.AppcloudActivity;

public class User_API extends Base_API{
    public static String TAG = "UserApi";
    public static String INTERFACE_NAME = "userapi";
    
    private String mCallbackFunString = null;
    
    private User_API mUser_API = this;
    private boolean mPreparing = false;

    public User_API(AppcloudActivity context) {
		super(context);
	}
	
	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}
	
	public void login(String sessionId, String srcSysId, String digitalSign, String jsCallbackFun){
		
	}
	
	public void pay(String subProduct, String productQuantity, String consumedAmount,
            String operate, String mobileNum, String businessId, String productDesc,
            String productId, String productType, String orderId, String timestamp, String sig,
            boolean useBestPay, String jsCallbackFun){
		
	}
	
	/**
	 * Ignores every activity result and, unlike UmengShare_API, does not pass it on to Base_API.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

}
