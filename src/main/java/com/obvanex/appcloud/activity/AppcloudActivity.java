/*
 * Hosts one web window. onCreate builds the Layout, takes its BrowserDiv, then creates
 * SchemaProcesser, JavascriptInterfaceList and NodeProcesser, registers two audio receivers and
 * finally calls init, which opens the intent's URL in the BrowserDiv. Lifecycle events are
 * forwarded to the BrowserDiv listener lists, and activity results and stops go to the
 * JavascriptInterfaceList. Cookie syncing runs only while the window is in the foreground. The
 * activity publishes itself in GlobalConst.m_sActivity on create and on every resume.
 */
package com.obvanex.appcloud.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;

import com.obvanex.appcloud.app_appdiy638.AppMain;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.appui.clazz.JavascriptInterfaceList;
import com.obvanex.appcloud.core.layout.BrowserDiv;
import com.obvanex.appcloud.core.layout.Layout;
import com.obvanex.appcloud.core.listeners.OnActFinishCallbackListener;
import com.obvanex.appcloud.core.listeners.OnActFinishListeners;
import com.obvanex.appcloud.multimedia.AudioControlReceiver;
import com.obvanex.appcloud.multimedia.AudioPlayer;
import com.obvanex.appcloud.util.DeviceUtil;
import com.obvanex.appcloud.util.GlobalConst;
import com.obvanex.appcloud.util.NodeProcesser;
import com.obvanex.appcloud.util.SchemaProcesser;
import com.obvanex.appcloud.util.WeixinPay;

import java.util.List;

public class AppcloudActivity extends BaseActivity {


	public AppcloudActivity mContext = this;
    public NodeProcesser mNodeProcesser;
    /** 公共layout */
    public Layout mLayout;
    public BrowserDiv mBrowserDiv;
    public SchemaProcesser mSchemaProcesser;
    
    /** 所有public方法均属于新添加的接口 */
    public JavascriptInterfaceList mInterfaceList;
    /**音频控制广播接收器*/
    AudioControlReceiver mAudioControlReceiver;
    AudioControlReceiver mAudioCtrlByPhoneStateReceiver;
    /**
     * Set as the last step of onDestroy; volatile so that other threads reading it see the change.
     */
    public volatile boolean mActDestroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {   	
    	
        super.onCreate(savedInstanceState);
        //是否从拆包数据恢复
        boolean restoredFromSaved = savedInstanceState != null && 
        		savedInstanceState.containsKey("restore") && savedInstanceState.getBoolean("restore");
        // 初始化设备信息
		DeviceUtil.initDeviceInfo(this);
        // 创建主layout
        mLayout = new Layout(this);
        // 设置内容布局
        setContentView(mLayout);

       // 设定全局的Activity上下文环境
        GlobalConst.m_sActivity = this;
        
        // The Layout must be built first, since the BrowserDiv is taken from it rather than
        // created here.
        mBrowserDiv = mLayout.mBrowserDiv;
        // 创建cookie管理实例
        CookieSyncManager.createInstance(this);
        //根据url获取node节点
        mSchemaProcesser = new SchemaProcesser(this);
        // 创建新的JS代理类实例
        mInterfaceList = new JavascriptInterfaceList(this);
        // 创建根据node获取对象工具类实例
        mNodeProcesser =  new NodeProcesser(this);
        //注册音频广播接收器
        registerAudioCtrlReceiver();
        //从拆包数据恢复基础页面样式
        if (restoredFromSaved && !(this instanceof AppMain)) {
        	// Runs only when the bundle holds the "restore" flag written in onSaveInstanceState,
        	// and never for AppMain; it must follow the NodeProcesser construction, whose layout
        	// style takes the saved state.
        	mNodeProcesser.mLayoutStyle.onRestoreInstanceState(savedInstanceState);
        }
        // init runs last, once every helper exists; AppcloudMainActivity overrides it to show a
        // splash screen instead of loading a URL directly.
        init();
    }

    /**
     * 处理特殊的Intent
     */
    private void dealWithSpecialIntent() {
        // When the extras are missing, the defaults passed here apply: false for single-picture
        // mode and -1 for the index.
        mInterfaceList.gallery_API.setViewSinglePicFlag(getIntent().getBooleanExtra(GlobalConst.INTENT_ACTION_SINGLEPIC, false));
        mInterfaceList.gallery_API.setViewPicIndex(getIntent().getIntExtra(GlobalConst.INTENT_PIC_INDEX, -1));
    }
    
    /**
     * The url extra is passed as is, so a launch without it hands null to initializeWindow.
     */
    protected void init() {
    	//处理特殊的Intent
        dealWithSpecialIntent();
    	//从Intent中取得url参数
    	String url = getIntent().getStringExtra(GlobalConst.INTENT_ACTION_URL);
    	//初始化当前Activity
		mLayout.mBrowserDiv.initializeWindow(url);
    }
    
    /*
     * 注册处理音频播放广播接收器（AudioPlayer通过发广播来停止播放或者设置播放状态）
     */
    private void registerAudioCtrlReceiver() {
        // Both receivers are separate AudioControlReceiver instances for this activity, and each
        // is unregistered in onDestroy.
        mAudioControlReceiver = new AudioControlReceiver(this);
        IntentFilter initFilterAudio = new IntentFilter();          
        initFilterAudio.addAction(AudioPlayer.ACTION_AUDIO);    
        initFilterAudio.addAction("android.intent.action.NEW_OUTGOING_CALL");                
        initFilterAudio.addAction(GlobalConst.ACTION_VIDEO_BACK);
        initFilterAudio.addAction(GlobalConst.ACTION_VIDEO_CREATE);
        initFilterAudio.addAction(GlobalConst.ACTION_WHISPER_PLAY);
        initFilterAudio.addAction(GlobalConst.ACTION_WHISPER_STOP);
        this.registerReceiver(mAudioControlReceiver, initFilterAudio);
        //注册PhoneState广播接收器，监听来电事件
        mAudioCtrlByPhoneStateReceiver = new AudioControlReceiver(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction ("android.intent.action.PHONE_STATE");
		intentFilter.setPriority(Integer.MAX_VALUE);
		registerReceiver(mAudioCtrlByPhoneStateReceiver, intentFilter);
    }
    
    
    @Override
    protected void onResume() {
        super.onResume();
        // Re-published on every resume, so that with several windows stacked the global refers to
        // the one in the foreground.
        GlobalConst.m_sActivity = this;
        // Cookies sync on their own in the foreground; pause flushes them and stops the syncing.
        CookieSyncManager.getInstance().startSync(); 
    	mBrowserDiv.onActResumeListeners.run(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        CookieSyncManager.getInstance().sync();  
        CookieSyncManager.getInstance().stopSync();
        mBrowserDiv.onActPauseListeners.run(this);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // The page APIs hear onStop only when this window is closing. A window that is merely
        // covered keeps its services, as ShotcutAPI.onStop unbinds the float service for good.
        if (isFinishing()) {
            mInterfaceList.onStop(this);
        }
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	//注销广播接收器 
    	if (mAudioControlReceiver != null) {
    		this.unregisterReceiver(mAudioControlReceiver);  
    		mAudioControlReceiver = null;
    	}
    	if (mAudioCtrlByPhoneStateReceiver != null) {
    		this.unregisterReceiver(mAudioCtrlByPhoneStateReceiver);
    		mAudioCtrlByPhoneStateReceiver = null;
    	}
		// Finish listeners must run here, before mBrowserDiv is set to null below.
		mBrowserDiv.onActFinishListeners.run(this);
		
		WeixinPay.addListener(null);
		//释放资源
		mLayout = null;
		mBrowserDiv = null;
		mActDestroyed = true;

		WeixinPay.addListener(null);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back and menu are always reported as handled (true); every other key goes to the
    	// framework's default handling.
    	boolean result = true;
    	switch (keyCode) {
    	//返回按钮处理
	    	case KeyEvent.KEYCODE_BACK: {
	    		// Back is handed to the webview API; the activity does not finish itself here.
	    		mInterfaceList.webview_API.goBack();
	    		break;
	    	}
    	//菜单键处理
	        case KeyEvent.KEYCODE_MENU: {
	        	mInterfaceList.menuPanelAPI.showPopup();
	        	break;
            }
            default: {
            	result = super.onKeyDown(keyCode, event);
            	break;
            }
    	}
        return result;
    }
    
    /**
     * keyCode is ignored; the call always returns true after asking the webview API to go back to
     * the window.
     */
    public boolean onBackToWindow(int keyCode) {
    	mInterfaceList.webview_API.goBackToWindow();
    	return true;
    }
    
    public void setReturnData(String data) {
    	// The data is stored before finish() in the caller's entry, the one below this window's
    	// own (top) entry of the shared finish-callback stack, so the caller's callback gets it.
    	List<OnActFinishCallbackListener> callbacks = OnActFinishListeners.m_sFinishListeners;
    	// With fewer than two entries there is no caller entry, and the data is dropped; with
    	// three entries, for example, it goes to index 1.
    	if (callbacks.size() >= 2) callbacks.get(callbacks.size() - 2).mReturnData = data;
    	finish();
    	// Applied after finish() so that the closing window slides out to the right.
    	overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
    
    /**
     * Launches through this overload always use the push-left animations; the four-argument form
     * lets callers pick their own.
     */
    public void startActivityForResult(Intent intent, int requestCode) {
    	super.startActivityForResult(intent, requestCode);
    	overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);		
	}
    
    public void startActivityForResult(Intent intent, int requestCode, int enterAnim, int exitAnim) {
    	super.startActivityForResult(intent, requestCode);
    	overridePendingTransition(enterAnim, exitAnim);		
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// The page APIs receive the result only after the framework has handled it.
		mInterfaceList.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This flag is what onCreate checks before restoring the layout style.
		outState.putBoolean("restore", true);
		mNodeProcesser.mLayoutStyle.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	private void displayMemory() {
		ActivityManager am = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
	}
}
