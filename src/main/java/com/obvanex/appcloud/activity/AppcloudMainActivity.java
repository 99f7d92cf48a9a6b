/*
 * Launch window that shows a splash while two startup tasks run: copying resources from assets and
 * checking the version, each posting to mHandler when done. Only after both have reported does
 * prepareDisplay check the network, load the global layout style and, unless the launch came from
 * history, act on the intent URL. A URL whose target is the window command goes straight to the
 * SchemaProcesser. Other URLs wait on a background thread for the columns, then open on the UI
 * thread. Destroying this activity ends the process.
 */
package com.obvanex.appcloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.obvanex.appcloud.core.listeners.OnWebviewSwitchListeners;
import com.obvanex.appcloud.net.NetWork;
import com.obvanex.appcloud.util.ActionStatistics;
import com.obvanex.appcloud.util.GlobalConst;
import com.obvanex.appcloud.util.ResInit;

public class AppcloudMainActivity extends AppcloudActivity {
	public static final int MSG_CACHE_UPDATE_OK = 1;
	public static final int MSG_VERSION_CHECK_OK = 0;
	protected AppcloudMainActivity context = this;
	private volatile boolean mVersionChecked = false;
	private volatile boolean mCacheUpdated = false;
	/**
	 * Created on the main thread, so both flags are set and read there. Whichever of the two
	 * messages arrives second triggers prepareDisplay, and a repeated message after that would run
	 * it again.
	 */
	public Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_VERSION_CHECK_OK:{
					mVersionChecked = true;
					if (checkContinue()) {
						prepareDisplay();
					}
					break;
				}
				case MSG_CACHE_UPDATE_OK: {
					mCacheUpdated  = true; 
					if (checkContinue()) {
						prepareDisplay();
					}			
					break;
				}
			}
		};
	};
	
	private boolean checkContinue() {
		return mVersionChecked && mCacheUpdated;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The flags are set before super.onCreate, which builds and sets the content view.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);    //设置全屏
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void init() {
		//启动节点统计
        ActionStatistics.init(this);
        ActionStatistics.parseNodeStatistics(this, "launch", 0, null);
        mInterfaceList.splash_API.initStartAnim();
		// The splash starts at 5 here, and prepareDisplay raises it to 85.
		mInterfaceList.splash_API.setProgress(5);
		new ResInit().updateResFromAssets(mContext, mHandler);
		//版本检测
		mInterfaceList.util_API.checkVersion(mHandler);
	}

	private void prepareDisplay(){
		dealWithNetState();
		
		mInterfaceList.splash_API.setProgress(85);
		mNodeProcesser.getGlobalLayoutStyle();
		
		// The check is skipped when the launch came from recent tasks, so an old intent's URL is
		// not opened again.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
			Log.i("AppcloudAndroidActivity", "app start not from history");
			// 根据不同方式启动作不同处理，从url schema还有其他方式启动
			dealWithIntent();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the new intent, which both dealWithIntent and
		// waitForColumnInit read.
		setIntent(intent);
        // 根据不同方式启动作不同处理，从url schema还有其他方式启动
        dealWithIntent();
	}


	private void dealWithIntent(){
		Intent intent = getIntent();
		String url = intent.getStringExtra(GlobalConst.INTENT_ACTION_URL);
		// When the URL is missing or blank, nothing is done.
		if(null != url && url.trim().length() > 0){
			String target = getIntent().getStringExtra("target");
			if (null != target && target.equals(GlobalConst.SCHEMA_COMMAND_WINDOW)) {
	            // 处理WINDOW指令
	            mContext.mSchemaProcesser.dealWithCommand(url, target);
	        }
			else {
				waitForColumnInit();
			}
		}
	}

	private void waitForColumnInit() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				final long start = System.currentTimeMillis();
				// 等待栏目初始化完毕
				while(System.currentTimeMillis() - start < 30000 && !mInterfaceList.footerPanelAPI.hasContentInited() && !mInterfaceList.sideMenuAPI.isInited()){
	                try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	            }
	            // A wait that ran past 30000 ms opens nothing; the URL is read again here, from
	            // whichever intent is current.
	            if (System.currentTimeMillis() - start <= 30000) {
                    final String url = getIntent().getStringExtra(GlobalConst.INTENT_ACTION_URL);
	                // 等待栏目初始化完毕后,如果是从外部app重新跳入本app,根据url组装调整
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            openUrlAuto(url);
                        }
                    });
        	    }
			}
		});
		thread.start();
	}

	/*
	 * 外部跳入或者推送信息跳入，或者回退键直接跳入后,
	 * 如果已在栏目中，那么选中并直接跳转至对应tab中
     * 否则，打开匹配窗口
	 */
	private void openUrlAuto(String url){
        int tabId = mInterfaceList.judgeUlrInColumns(url);
        // -1 means the URL matches no column, so it opens in a new window.
        if(tabId != -1){
            // If that tab is already shown, nothing happens. Otherwise the blank command switches
            // tabs, and the listener added to onWebviewSwitchListeners calls load when that list
            // runs.
            if(tabId != mInterfaceList.getCurSelectedViewId(url)){
            	mSchemaProcesser.dealWithCommand(url, GlobalConst.SCHEMA_COMMAND_BLANK);
                mBrowserDiv.onWebviewSwitchListeners.add(new OnWebviewSwitchListeners.OnWebviewSwitchListener() {
                    @Override
                    public void run() {
                        mBrowserDiv.load();
                    }
                });
            }
        }
        else{
            mSchemaProcesser.dealWithCommand(url, GlobalConst.SCHEMA_COMMAND_WINDOW);
        }
	}

	private void dealWithNetState() {
		boolean netResult = NetWork.checkNetwork(this);
		if(!netResult){
			mBrowserDiv.netDisconnectListeners.onNetDisconnect(this);
		}
	}
    
    @Override
    public void onDestroy() {
    	// Logged before super.onDestroy, and System.exit then ends the whole process.
    	ActionStatistics.parseNodeStatistics(this, "exit", 0, null);
        super.onDestroy();
        //销毁进程应用
        System.exit(0);
    }
}
