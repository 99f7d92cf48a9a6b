/*
 * Manages a set of WebView popups, each in its own full-width Dialog, that are opened from JSON
 * requests and styled with a CSS-like style string. show and showHtml find a popup by key, URL or
 * HTML in a static map, or build a new one. They then load content, store an optional JavaScript
 * callback, apply the stylesheet and show the dialog. getShowing is the shared way every other
 * method finds the active popup: the loading spinner, setData, close and showPopup all act on
 * whichever dialog currently reports isShowing. The views inside each dialog are located by the
 * fixed numeric ids assigned in createContentView.
 */
package com.obvanex.appcloud.core.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.PopupWindowClient;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.layout.BrowserDiv;
import com.obvanex.appcloud.net.AsyncImgLoad;
import com.obvanex.appcloud.net.AsyncNetTask.OnCompleteCallback;
import com.obvanex.appcloud.util.DeviceUtil;
import com.obvanex.appcloud.util.GlobalConst;
import com.obvanex.appcloud.util.GraphicsUtil;
import com.obvanex.appcloud.util.ImageCache;
import com.obvanex.appcloud.util.JSONUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

public class PopWindowDialog {
	/**
	 * These ids are only looked up with findViewById under one dialog's own root, so every dialog
	 * can reuse the same values without clashing.
	 */
	private static int LINEARLAYOUTCONTENT_ID = 1;
	private static int LINEARLAYOUTWV_ID = 2;
	private static int WEBVIEW_ID = 3;
	private static int LOADINGBAR_ID = 4;
	private static int IMAGE_ID = 5;
	
	BrowserDiv mBrowserDiv;

	/**
	 * Static, so every PopWindowDialog instance shares one registry; the constructor only creates
	 * it when it is still null.
	 */
	private static Map<String,PopupWindowStylePkg> mMapPopupWindows;
	private AppcloudActivity mCtx;
	
	public static String TAG ="popwindow";
	
	/**
	 * mBrowserDiv is read from the activity layout here and later receives the JavaScript call
	 * fired on every dialog dismissal.
	 */
	public PopWindowDialog(AppcloudActivity ctx){
		if (mMapPopupWindows == null){
			mMapPopupWindows = new HashMap<String, PopupWindowStylePkg>();
		}
		init(ctx);
		mBrowserDiv = ctx.mLayout.mBrowserDiv;
	}
	public void init(AppcloudActivity ctx){
		this.mCtx = ctx;
	}
	/**
	 * One AnimationDrawable is loaded lazily and reused for every popup; startAnim stops it before
	 * attaching it to a new spinner.
	 */
	AnimationDrawable mAnimationDrawable;
	protected void startAnim() {
		if (mAnimationDrawable == null){
			mAnimationDrawable = (AnimationDrawable)mCtx.getResources().getDrawable(R.drawable.com_loading);
		}
		if ((mAnimationDrawable != null) && (mAnimationDrawable.isRunning() == true)) {
			mAnimationDrawable.stop();
		}
		PopupWindowStylePkg pkg = getShowing();
		if (pkg != null){
			RelativeLayout relativeLayoutRoot = (RelativeLayout)pkg.popupWindow.getContentView();
			ImageView imageView = (ImageView)relativeLayoutRoot.findViewById(LOADINGBAR_ID);
			imageView.setVisibility(View.VISIBLE);
			imageView.setBackgroundDrawable(mAnimationDrawable);
			mAnimationDrawable.start();
		}
	}
	/**
	 * Stops the shared animation and hides the spinner of the currently showing dialog; if no
	 * dialog is showing, only the animation is stopped.
	 */
	protected void stopAnim() {
		if ((mAnimationDrawable != null) && (mAnimationDrawable.isRunning() == true)) {
			mAnimationDrawable.stop();
		}
		PopupWindowStylePkg pkg = getShowing();
		if (pkg != null){
			RelativeLayout relativeLayoutRoot = (RelativeLayout)pkg.popupWindow.getContentView();
			ImageView imageView = (ImageView)relativeLayoutRoot.findViewById(LOADINGBAR_ID);
			imageView.setVisibility(View.GONE);
		}
	}
	/**
	 * Public wrappers used as the loading-bar API; both act only on the dialog that getShowing
	 * returns at call time.
	 */
	public void showLoadingBar() {
		startAnim();
	}
	public void hideLoadingBar() {
		stopAnim();
	}
	/**
	 * Silently ignores an empty string and, after logging the parse error, any text that is not a
	 * JSON object.
	 */
	public void show(String jsonString){
		if (jsonString == null || jsonString.length() == 0){
			return;
		}
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (jsonObject != null){
			String id = JSONUtil.getJSONString(jsonObject,"key",null);
			String url = JSONUtil.getJSONString(jsonObject,"url",null);
			String style = JSONUtil.getJSONString(jsonObject,"style",null);
			boolean cache = JSONUtil.getJSONBoolean(jsonObject, "cache", true);
			String callbackFun = JSONUtil.getJSONString(jsonObject,GlobalConst.STRING_CALLBACK_FUN,null);
			PopupWindowStylePkg pkg = null;
			// Lookup order is key first, then URL, and the URL is reused only when cache is true;
			// with cache false a new dialog is built and put overwrites any map entry under that
			// URL.
			if ((id != null)&&(id.length() > 0)
					&&(exist(id)==true)){
				pkg = mMapPopupWindows.get(id);
			}
			else if ((url != null)&&(url.length() > 0)
					&&(exist(url)==true)
					&&(cache== true)){
				pkg = mMapPopupWindows.get(url);
			}
			else{
				// The registry key is the key if given, else the URL, else the current time in
				// milliseconds, so an empty request still gets a unique entry.
				String flag = ((id == null) || (id.length() == 0))?url:id;
				if (flag == null || flag.length() == 0){
					flag = Long.toString(System.currentTimeMillis());
				}
				pkg = createPopupWindow(flag);
				createContentView(pkg.getPopupWindow());
			}
			
			// Styling runs after loading and before showPopup, so the layout params and gravity
			// are set before the dialog is posted for display.
			loadUrlInternal(pkg.getPopupWindow(),url);
			registerCallback(pkg,callbackFun);
			updateContentViewAttr(pkg,style);
			showPopup(pkg.getPopupWindow());
		}
	}
	
	public void showHtml(String jsonString){
		if (jsonString == null || jsonString.length() == 0){
			return;
		}
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (jsonObject != null){
			String id = JSONUtil.getJSONString(jsonObject,"key",null);
			String html = JSONUtil.getJSONString(jsonObject,"html",null);
			String style = JSONUtil.getJSONString(jsonObject,"style",null);
			String callbackFun = JSONUtil.getJSONString(jsonObject,GlobalConst.STRING_CALLBACK_FUN,null);
			PopupWindowStylePkg pkg = null;
			// Same flow as show, except the raw HTML text itself can serve as the registry key,
			// and a matching HTML entry is always reused because there is no cache flag.
			if ((id != null)&&(id.length() > 0)
					&&(exist(id)==true)){
				pkg = mMapPopupWindows.get(id);
			}
			else if ((html != null)&&(html.length() > 0)
					&&(exist(html)==true)){
				pkg = mMapPopupWindows.get(html);
			}
			else{
				String flag = ((id == null) || (id.length() == 0))?html:id;
				if (flag == null || flag.length() == 0){
					flag = Long.toString(System.currentTimeMillis());
				}
				pkg = createPopupWindow(flag);
				createContentView(pkg.getPopupWindow());
			}
			
			loadHtmlInternal(pkg.getPopupWindow(),html);
			registerCallback(pkg,callbackFun);
			updateContentViewAttr(pkg,style);
			showPopup(pkg.getPopupWindow());
		}
	}
	
	/**
	 * Calls the stored callback once with data pasted in unquoted, e.g. callback cb and data
	 * {"a":1} give the href javascript:cb({"a":1}), which is then routed through util_API.open
	 * with an empty target.
	 */
	public void setData(String data){
		PopupWindowStylePkg pkg = getShowing();
		if ((pkg != null) && (pkg.getCallback()!=null) && (pkg.getCallback().length() > 0)){
			String callback = pkg.getCallback();
			String href = "javascript:"+callback+"("+data+")";
			JSONObject jsonObjectCall = new JSONObject();
			try {
				jsonObjectCall.put("href", href);
				jsonObjectCall.put("target", "");
				mCtx.mInterfaceList.util_API.open(jsonObjectCall.toString());
			} catch (Exception e) {
			}
			// Cleared even when open threw, so each registered callback fires at most once until
			// registerCallback sets a new one.
			pkg.setCallback(null);
		}
	}
	
	/**
	 * The callback is sent before close posts the dismissal, so it runs while the popup is still
	 * the one getShowing finds.
	 */
	public void setReturnData(String data){
		setData(data);
		close();
	}
	
	/**
	 * Unknown ids are ignored; a known id has its dialog dismissed if showing and its entry
	 * dropped from the registry.
	 */
	public void clear(String id){
		if (exist(id) == true){
			PopupWindowStylePkg pkg = mMapPopupWindows.get(id);
			clearPopPkg(pkg);
		}
	}
	
	private void clearPopPkg(PopupWindowStylePkg pkg){
		LikeDialog popupWindow = pkg.getPopupWindow();
		if (popupWindow.isShowing() == true){
			stopAnim();
			popupWindow.dismiss();
		}
		// Removes by value because only the package is known here; createPopupWindow puts each
		// package under exactly one key.
		mMapPopupWindows.values().remove(pkg);
	}
	
	/**
	 * Dismisses every showing dialog before emptying the registry; because the map is static, this
	 * also drops popups created by other instances.
	 */
	public void clearAll(){
		Iterator iter = mMapPopupWindows.entrySet().iterator();
		while(iter.hasNext()){
			Entry entry = (Entry)iter.next();
			PopupWindowStylePkg val = (PopupWindowStylePkg)entry.getValue();
			LikeDialog popupWindow = val.getPopupWindow();
			if (popupWindow.isShowing() == true){
				stopAnim();
				popupWindow.dismiss();
			}
		}
		mMapPopupWindows.clear();
	}
	
	/**
	 * getShowing is evaluated now, but the dismissal and registry removal run later on the
	 * activity layout's message queue.
	 */
	public void close(){
		final PopupWindowStylePkg pkg = getShowing();
		if (pkg != null){
			View parentView = mCtx.mLayout;
			parentView.post(new Runnable(){
				@Override
				public void run(){
					stopAnim();
					pkg.getPopupWindow().dismiss();
					clearPopPkg(pkg);
				}
			});
		}
	}
	
	public boolean isShowing(){
		boolean ret = false;
		if (getShowing() != null){
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Returns the first showing dialog in HashMap iteration order, which is unspecified; showPopup
	 * dismisses the active one before showing another, so normally at most one matches.
	 */
	public PopupWindowStylePkg getShowing(){
		PopupWindowStylePkg pkg = null;
		Iterator iter = mMapPopupWindows.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry entry = (Entry)iter.next();
			LikeDialog popupWindow = ((PopupWindowStylePkg)entry.getValue()).getPopupWindow();
			if (popupWindow.isShowing() == true){
				pkg = (PopupWindowStylePkg)entry.getValue();
				break;
			}
		}
		return pkg;
	}
	
	public boolean exist(String id){
		boolean ret = false;
		if (mMapPopupWindows.containsKey(id) == true){
			ret = true;
		}
		return ret;
	}
	
	/**
	 * An empty or null name leaves any earlier callback in place, so reopening a popup without a
	 * callback keeps the previous one.
	 */
	public void registerCallback(PopupWindowStylePkg pkg,String callbackFun){
		if (callbackFun != null && callbackFun.length() != 0){
			pkg.setCallback(callbackFun);
		}
	}
	
	/**
	 * Walks root → content layout → WebView layout → WebView, which only works after
	 * createContentView has built that hierarchy.
	 */
	private WebView getWebView(LikeDialog popupWindow){
		RelativeLayout relativeLayoutRoot = (RelativeLayout)popupWindow.getContentView();
		LinearLayout linearLayoutParent = (LinearLayout)relativeLayoutRoot.findViewById(LINEARLAYOUTCONTENT_ID);
		LinearLayout linearLayoutWv = (LinearLayout)linearLayoutParent.findViewById(LINEARLAYOUTWV_ID);
		return (WebView)linearLayoutWv.findViewById(WEBVIEW_ID);
	}
	
	private void loadUrlInternal(LikeDialog popupWindow,String url){
		if (url != null && url.length() != 0){
			WebView webView = getWebView(popupWindow);
			if (webView != null){
				webView.loadUrl(url);
				Log.i("loadurl", "popwindow:"+url);
			}
		}
	}
	
	/**
	 * A null base URL is passed, so the HTML is loaded with no page origin of its own.
	 */
	private void loadHtmlInternal(LikeDialog popupWindow,String html){
		if (html != null && html.length() != 0){
			WebView webView = getWebView(popupWindow);
			String mime = "text/html";
			String encoding = "utf-8";
			
			if (webView != null){
				webView.loadDataWithBaseURL(null, html, mime, encoding, null);
			}
		}
	}
	/**
	 * The stored stylesheet is updated in place, so attributes from earlier calls for the same key
	 * persist unless the new style overrides them.
	 */
	private void updateContentViewAttr(PopupWindowStylePkg pkg, String style){
		LikeDialog popupWindow = pkg.getPopupWindow();
		RelativeLayout relativeLayoutRoot = (RelativeLayout)popupWindow.getContentView();
		LinearLayout linearLayoutContent = (LinearLayout)relativeLayoutRoot.findViewById(LINEARLAYOUTCONTENT_ID);
		LinearLayout linearLayoutWv = (LinearLayout)linearLayoutContent.findViewById(LINEARLAYOUTWV_ID);
		ImageView imageView = (ImageView)relativeLayoutRoot.findViewById(IMAGE_ID);
		
		PopupWindowStylesheet stylesheet = pkg.getPopupWindowStylesheet().updateAttr(style);
		configAnimStyle(popupWindow,stylesheet.anim);
		configSize(linearLayoutWv,stylesheet.width,true);
		configSize(linearLayoutWv,stylesheet.height,false);
		// Any non-empty background from configBg replaces this colour immediately afterwards.
		linearLayoutContent.setBackgroundColor(0x40000000);
		configBg(linearLayoutContent,stylesheet.background);
		configImg(imageView,stylesheet);
		// configOpacity must come after configBg because it changes the alpha of whichever
		// background drawable is installed at that moment.
		configOpacity(linearLayoutContent,stylesheet);
		// configMargin assigns the margins outright and configAlign then adds pixel offsets to
		// them, so swapping these two calls would discard the offsets.
		configMargin(linearLayoutWv,stylesheet);
		configAlign(linearLayoutContent,linearLayoutWv,stylesheet);
		configVisibility(linearLayoutWv,stylesheet);
		configTouchAction(popupWindow,stylesheet);
	}
	
	private void configTouchAction(LikeDialog popupWindow,PopupWindowStylesheet stylesheet){
	}
	
	private boolean inRangeOfView(View view, MotionEvent ev){
		boolean ret = true;
		int[] location = new int[2];   
		view.getLocationOnScreen(location);   
		int x = location[0];   
		int y = location[1];
		if(ev.getX() < x ||   
				ev.getX() > (x + view.getWidth()) ||   
				ev.getY() < y ||   
				ev.getY() > (y + view.getHeight())){
			ret = false;   
		}
		return ret;   
	}  
	
	/**
	 * Only the popup value picks the other animation; slide and any unrecognised value fall back
	 * to the slide style.
	 */
	private void configAnimStyle(LikeDialog popupWindow,String anim){
		int style = R.style.anim_style_slide;
		if (anim.equalsIgnoreCase(GlobalConst.anim_style_popup)){
			style = R.style.mypopwindow_anim_style;
		}
		else if(anim.equalsIgnoreCase(GlobalConst.anim_style_slide)){
			style = R.style.anim_style_slide;
		}
		popupWindow.setAnimationStyle(style);
	}
	
	/**
	 * Prepares each popup WebView with JavaScript, DOM storage and database enabled, the app's
	 * user agent, a transparent background and the app's JavaScript interface, and routes page
	 * navigation through PopupWindowClient.
	 */
	protected void configWebview(WebView webview){
		WebView.enablePlatformNotifications();
		webview.setInitialScale(100);
		webview.setVerticalScrollBarEnabled(false);
		webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webview.setFocusable(true);
		WebSettings settings = webview.getSettings();
		
		String userAgent = DeviceUtil.getUserAgent();
		settings.setUserAgentString(userAgent);
		settings.setLightTouchEnabled(true);
		settings.setJavaScriptEnabled(true);
		settings.setAppCacheEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		settings.setAllowFileAccess(true);
		settings.setSupportZoom(false);
		settings.setDomStorageEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// The app cache limit is 8 × 1024 × 1024 = 8,388,608 bytes.
		settings.setAppCacheMaxSize(1024*1024*8);
		settings.setDatabaseEnabled(true);
		settings.setSaveFormData(true);
		settings.setSavePassword(true);
		webview.setBackgroundColor(Color.TRANSPARENT);
		settings.setBuiltInZoomControls(true);
		// The software layer is only requested on API 11 and later, because setLayerType does not
		// exist on older platforms.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		webview.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}
		});
		webview.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// reset the WebView's private default scale on focus
					Field field;
					// Failure to find or set the field is only logged, so focus handling continues
					// on platforms without it.
					try {
						field = WebView.class.getDeclaredField("mDefaultScale");
						field.setAccessible(true);
						field.setFloat(webview, 1);
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (NoSuchFieldException e) {
						e.printStackTrace();
					}

				}
			}
		});
		// Downloads with an empty MIME type are ignored; otherwise the URL is handed to an
		// external ACTION_VIEW activity, and when none resolves, a toast naming the MIME type is
		// shown for 2000 ms instead.
		webview.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				if (mimetype == null || mimetype.length() <= 0) {
				} else {
					Intent vIntent = new Intent(Intent.ACTION_VIEW);
					vIntent.setData(Uri.parse(url));
					List<ResolveInfo> list = mCtx.getPackageManager().queryIntentActivities(vIntent, PackageManager.MATCH_DEFAULT_ONLY);
					if (list.size() == 0) {
						TipDialog tipDialog = new TipDialog(mCtx);
						tipDialog.showToast("您的手机无法访问" + mimetype+ "类型的文件", 2000);
					} else {
						mCtx.startActivity(vIntent);
						mCtx.overridePendingTransition(
								android.R.anim.slide_in_left,
								android.R.anim.slide_out_right);
					}
				}
			}
		});
		webview.setWebViewClient(new PopupWindowClient(mCtx));
		mCtx.mInterfaceList.addJsToWebview(webview);
		// Cookie syncing is started for every new popup WebView, so its cookies are kept in sync
		// as the pages load.
		CookieSyncManager.createInstance(mCtx);
		CookieSyncManager.getInstance().startSync();
	}
	
	/**
	 * The opacity string is parsed as a float and scaled to 0–255, e.g. 0.5 gives (int)127.5 =
	 * 127; a non-numeric value makes Float.valueOf throw NumberFormatException.
	 */
	private void configOpacity(LinearLayout linearLayout,PopupWindowStylesheet stylesheet){
		float opacity = Float.valueOf(stylesheet.opacity);
		Drawable drawable = linearLayout.getBackground();
		if (drawable!= null){
			drawable.setAlpha((int)(opacity*255));
		}
	}
	
	/**
	 * Keyword alignments set gravity on the outer content layout, while px alignments instead add
	 * to the WebView container's margins, measured from the screen edge or centre named by xStart
	 * and yStart.
	 */
	private void configAlign(LinearLayout linearLayoutRoot,LinearLayout linearLayout,PopupWindowStylesheet stylesheet){
		LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
		boolean hasXGravity = false;
		boolean hasYGravity = false;
		int xGravity = -1;
		int yGravity = -1;
        if (stylesheet.xAlign.equals("left")){
			hasXGravity = true;
			xGravity = Gravity.LEFT;
        } else if (stylesheet.xAlign.equals("center")){
			hasXGravity = true;
			xGravity = Gravity.CENTER_HORIZONTAL;
        } else if (stylesheet.xAlign.equals("right")){
			hasXGravity = true;
			xGravity = Gravity.RIGHT;
        } else if (stylesheet.xAlign.contains("px")){
        	// Example: xAlign -300px with xStart right on a 1080-pixel-wide screen gives realX =
        	// 1080 - 300 = 780, which is added to leftMargin; an unknown xStart leaves realX at 0.
        	int xAlign = getInt(stylesheet.xAlign);
        	int realX = 0;
	        if (stylesheet.xStart.equals("left")){
	        	realX = 0 + xAlign;
	        }
	        else if (stylesheet.xStart.equals("right")){
	        	realX = GraphicsUtil.SCREEN_WIDTH + xAlign;
	        }
	        else if (stylesheet.xStart.equals("center")){
	        	realX = GraphicsUtil.SCREEN_WIDTH/2 + xAlign;
	        }
	        lParams.leftMargin += realX;
        }
        // The top and bottom checks and the center and px checks are separate if-chains, but the
        // values are mutually exclusive, so at most one of them takes effect.
        if (stylesheet.yAlign.equals("top")){
			hasYGravity = true;
			yGravity = Gravity.TOP;
        } else if (stylesheet.yAlign.equals("bottom")){
			hasYGravity = true;
			yGravity = Gravity.BOTTOM;
        }
        if (stylesheet.yAlign.equals("center")){
			hasYGravity = true;
			yGravity = Gravity.CENTER_VERTICAL;
        } else if (stylesheet.yAlign.contains("px")){
        	int yAlign = getInt(stylesheet.yAlign);
        	int realY = 0;
	        if (stylesheet.yStart.equals("top")){
	        	realY = 0 + yAlign;
	        }
	        else if (stylesheet.yStart.equals("bottom")){
	        	realY = GraphicsUtil.SCREEN_HEIGHT + yAlign;
	        }
	        else if (stylesheet.yStart.equals("center")){
	        	realY = GraphicsUtil.SCREEN_HEIGHT/2 + yAlign;
	        }
	        lParams.topMargin += realY;
        }
        // Gravity is only touched when a keyword matched, so px or unknown values leave the
        // content layout's existing gravity as it was.
        if (hasXGravity ==true){
	        linearLayoutRoot.setHorizontalGravity(xGravity);
        }
        if (hasYGravity ==true){
	        linearLayoutRoot.setVerticalGravity(yGravity);
        }
        linearLayout.setLayoutParams(lParams);
	}
	
	/**
	 * Any value other than exactly visible, including hidden, uses GONE, so the container takes no
	 * layout space.
	 */
	private void configVisibility(LinearLayout linearLayout,PopupWindowStylesheet stylesheet){
		if (stylesheet.visibility.equals("visible")){
           linearLayout.setVisibility(View.VISIBLE);
        }
        else{
           linearLayout.setVisibility(View.GONE);
        }		
	}
	/**
	 * Every margin goes through getInt, so a value without px becomes -1 rather than 0.
	 */
	private void configMargin(LinearLayout linearLayout,PopupWindowStylesheet stylesheet){
		LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
		
		lParams.topMargin = getInt(stylesheet.topMargin);
		lParams.bottomMargin = getInt(stylesheet.bottomMargin);
		lParams.leftMargin = getInt(stylesheet.leftMargin);
		lParams.rightMargin = getInt(stylesheet.rightMargin);
		linearLayout.setLayoutParams(lParams);
	}
	
	/**
	 * Parses the text before the first px and rounds it, e.g. 12.6px gives 13; strings without px
	 * return -1, and a non-numeric prefix throws NumberFormatException.
	 */
	private int getInt(String str){
		int ret = -1;
		if (str.contains("px")==true){
			int index = str.indexOf("px");
			String numStr = str.substring(0, index);
			ret = Math.round(Float.valueOf(numStr));
		}
		return ret;
	}
	
	/**
	 * Nothing happens for an empty image; otherwise the cached bitmap is used at once, or an async
	 * load sets the image later on the UI thread.
	 */
	private void configImg(ImageView imageView,PopupWindowStylesheet style){
		if (style.image != null && style.image .length() >= 1){
			if (style.scaleType.equalsIgnoreCase("center") == true){
				imageView.setScaleType(ScaleType.CENTER_INSIDE);
			}
			else{
				imageView.setScaleType(ScaleType.FIT_XY);
			}
			
			final String imageUrl = style.image;
			// A cache hit skips the network entirely; on a miss the image stays empty until
			// AsyncImgLoad completes.
			Bitmap bitmap = ImageCache.getInstance(mCtx).getBitmap(imageUrl);
			if (bitmap !=null){
				imageView.setImageBitmap(bitmap);
			}
			if (bitmap ==null){
				AsyncImgLoad asyncImgLoad = new AsyncImgLoad(mCtx,imageView,(bitmap ==null),false,new OnCompleteCallback(){
					@Override
					public void onComplete(Object result, Object target) {
						final ImageView view = (ImageView)target;
						if (result != null){
							final Bitmap srcBmp = (Bitmap)result;
							if (view != null){
								mCtx.runOnUiThread(new Runnable(){
									@Override
									public void run() {
											view.setImageDrawable(new BitmapDrawable(mCtx.getResources(),srcBmp));
									}
								});
							}
						}
					}
				});
				asyncImgLoad.execute(new String[]{imageUrl});
			}
		}
	}
	
	/**
	 * Values starting with # are colours; anything else is treated as an image URL, loaded from
	 * ImageCache or fetched asynchronously.
	 */
	private void configBg(LinearLayout linearLayout,String background){
		if (background != null && background.length() != 0){
			if (background.startsWith("#") ==true){
				int color = 0;
				try{
					// If parsing fails, color stays 0, which is ARGB all-transparent, so a bad
					// colour leaves a see-through background instead of throwing.
					color = Color.parseColor(background);
				}catch(Exception ex){}
				linearLayout.setBackgroundDrawable(new ColorDrawable(color));
			}
			else{
				final String url = background;
				Bitmap bitmap = ImageCache.getInstance(mCtx).getBitmap(url);
				if (bitmap !=null){
					linearLayout.setBackgroundDrawable(new BitmapDrawable(mCtx.getResources(),bitmap));
				}
				if (bitmap == null){
					AsyncImgLoad asyncImgLoad = new AsyncImgLoad(mCtx,linearLayout,(bitmap == null),false,new OnCompleteCallback(){
						@Override
						public void onComplete(Object result, Object target) {
							final LinearLayout view = (LinearLayout)target;
							if (result != null){
								final Bitmap srcBmp = (Bitmap)result;
								if (view != null){
									mCtx.runOnUiThread(new Runnable(){
										@Override
										public void run() {
												view.setBackgroundDrawable(new BitmapDrawable(mCtx.getResources(),srcBmp));
										}
									});
								}
							}
						}
					});
					asyncImgLoad.execute(new String[]{url});
				}
			}
		}
	}
	
	/**
	 * Size strings take three forms: auto gives 67% of the screen, px gives an absolute size
	 * capped at the screen, and a percentage scales the screen or display size.
	 */
	private void configSize(LinearLayout linearLayout,String size,boolean isWidth){
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)linearLayout.getLayoutParams();

	    Resources resources = mCtx.getResources();
	    // Looks up the platform's own boolean resource by name; when it is absent (rid 0), the
	    // navigation bar is treated as hidden.
	    int rid = resources.getIdentifier("config_showNavigationBar", "bool", "android");  
	    boolean isshow = false;
	    if (rid > 0) {    
	        isshow = resources.getBoolean(rid);   
	    } 
	
		if (size.contains("auto") ==true){
			if (isWidth == true){
				// The auto branch does not call setLayoutParams itself; the change is applied when
				// configMargin and configAlign later reapply the same params object. Example: 67 ×
				// 1080 × 0.01 = 723.6, truncated to 723.
				params.width = (int) (67l * GraphicsUtil.SCREEN_WIDTH *0.01);
			}else{
				params.height = 	(int) (67l*	GraphicsUtil.SCREEN_HEIGHT*0.01);
			}
		}else if	(size.contains("px") ==true){
			// Example: 2000px on a 1080-pixel-wide screen is capped to 1080, while an unparsable
			// unit still yields -1 from getInt.
			int sizePx = getInt(size);
			if (isWidth == true){
				if (sizePx > GraphicsUtil.SCREEN_WIDTH){
					sizePx = GraphicsUtil.SCREEN_WIDTH;
				}
				params.width = sizePx;
			}else{
				if (sizePx > GraphicsUtil.SCREEN_HEIGHT){
					sizePx = GraphicsUtil.SCREEN_HEIGHT;
				}
				params.height = sizePx;
			}
			linearLayout.setLayoutParams(params);
			
		}	
		else if	(size.contains("%") ==true){
			// Example: 50% width on a 1080-pixel screen gives 540; values below 0 or above 100
			// fall back to 67.
			int index = size.indexOf('%');
			String numStr = size.substring(0, index);
			float scale = Float.valueOf(numStr);
		
			if (scale < 0 || scale > 100){
				scale = 67;
			}
			if (isWidth == true){
				params.width = (int) (scale * GraphicsUtil.SCREEN_WIDTH *0.01);
			}else{
				// Heights below 100% are based on SCREEN_HEIGHT_STD × SCALE; exactly 100% uses
				// DISPLAY_HEIGHT, minus the navigation bar height when the platform reports that
				// bar as shown.
				if(scale < 100)
				{
					params.height = 	(int) (GraphicsUtil.SCREEN_HEIGHT_STD*GraphicsUtil.SCALE*scale*0.01);
				}
				else if(isshow)
				{
					 int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android"); 
				        if (resourceId > 0) { 
				            int h =  resources.getDimensionPixelSize(resourceId); 
				            params.height = (int) ((GraphicsUtil.DISPLAY_HEIGHT-h)*scale*0.01);
				        }
				        else {
				            params.height = (int) (GraphicsUtil.DISPLAY_HEIGHT*scale*0.01);
				        }
				}
				else
				{
					params.height = 	(int) (GraphicsUtil.DISPLAY_HEIGHT*scale*0.01);
				}
			}
			Log.i(TAG, "height:"+params.height+" width:"+params.width);
			linearLayout.setLayoutParams(params);
		}
	}
	
	/**
	 * Builds the dialog's view tree inside the root set by createPopupWindow, so it must run after
	 * that method and before any getWebView or findViewById call.
	 */
	private void createContentView(LikeDialog popupWindow){
		RelativeLayout relativeLayoutRoot = (RelativeLayout)popupWindow.getContentView();
		LinearLayout linearLayoutContent = new LinearLayout(mCtx);
		linearLayoutContent.setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		linearLayoutContent.setId(LINEARLAYOUTCONTENT_ID);
		ImageView imageView = new ImageView(mCtx);
		
		imageView.setId(IMAGE_ID);
		// The full-size image view is added after the content layout, so it draws above the
		// WebView; the spinner, added next, draws above both.
		relativeLayoutRoot.addView(linearLayoutContent,rParams);
		relativeLayoutRoot.addView(imageView,rParams);
		// The spinner is a centred square of GraphicsUtil.getDimension(14) on each side and starts
		// visible with no drawable until startAnim attaches one.
		RelativeLayout.LayoutParams rParamsLoading = new RelativeLayout.LayoutParams(GraphicsUtil.getDimension(14),GraphicsUtil.getDimension(14));
		rParamsLoading.addRule(RelativeLayout.CENTER_IN_PARENT);
		ImageView imageView2 = new ImageView(mCtx);
		imageView2.setLayoutParams(rParamsLoading);
		imageView2.setId(LOADINGBAR_ID);
		relativeLayoutRoot.addView(imageView2);
		// These plain ViewGroup params are converted to LinearLayout params when the container is
		// added, which the later casts in configSize and configMargin rely on.
		LinearLayout linearLayoutWv = new LinearLayout(mCtx);
		linearLayoutWv.setBackgroundColor(Color.TRANSPARENT);
		linearLayoutWv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		linearLayoutWv.setId(LINEARLAYOUTWV_ID);
		linearLayoutContent.addView(linearLayoutWv);
		WebView webView = new WebView(mCtx);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER;
		webView.setLayoutParams(layoutParams);
		webView.setId(WEBVIEW_ID);
		configWebview(webView);
		linearLayoutWv.addView(webView);
		popupWindow.setContentView(relativeLayoutRoot);
	}
	
	/**
	 * Dialog subclass that keeps its content view because Dialog offers no getter, and sets a
	 * window animation style on request.
	 */
	class LikeDialog extends Dialog{
		
		private View mView;
		
		public LikeDialog(Context context) {
			super(context,R.style.my_dialog);
		}
		
		@Override
		public void setContentView(View view){
			super.setContentView(view);
			mView = view;
		}
		@Override
		public void setContentView(View view,  ViewGroup.LayoutParams params){
			super.setContentView(view,params);
			mView = view;
		}
		public View getContentView(){
			return mView;
		}
		public void setAnimationStyle(int style){
			Window window = getWindow();
			window.setWindowAnimations(style);
		}
		/**
		 * The width is changed after super.show, once the window is up, so the dialog always spans
		 * the full display width whatever the theme says.
		 */
		@Override
		public void show(){
			super.show();
			WindowManager m = mCtx.getWindowManager();
		    Display d = m.getDefaultDisplay();
		    android.view.WindowManager.LayoutParams p = getWindow().getAttributes();
		    p.width = d.getWidth();
		    getWindow().setAttributes(p);
		}
	}
	
	/**
	 * Any other showing popup is dismissed first so only one is visible. If the target still
	 * reports showing, this call only dismisses it; otherwise the WebView gets focus and show is
	 * posted to the activity layout's queue. Nothing is shown when mLayout is null.
	 */
	private void showPopup(LikeDialog popupWindow){
		PopupWindowStylePkg pkg = getShowing();
		if (pkg != null){
			pkg.getPopupWindow().dismiss();
			Log.i("test","show popup:"+mCtx+" close old window.");
		}
		if (popupWindow.isShowing()==true){
			stopAnim();
			popupWindow.dismiss();
		}else{

			View parentView = mCtx.mLayout;
			if (parentView != null){
				WebView webView = getWebView(popupWindow);
				if (webView != null){
					webView.requestFocus();
				}
				parentView.post(new Runnable(){
					@Override
					public void run() {
						popupWindow.show();
					}
					
				});
			}
		}
	}
	
	/**
	 * Holds one registry entry: the dialog, its stylesheet, which accumulates across calls, and
	 * the pending JavaScript callback name consumed by setData.
	 */
	class PopupWindowStylePkg{
		LikeDialog popupWindow;
		PopupWindowStylesheet popupWindowStylesheet;
		String callback;
		public PopupWindowStylePkg(LikeDialog popupWindow,PopupWindowStylesheet popupWindowStylesheet){
			this.popupWindow = popupWindow;
			this.popupWindowStylesheet = popupWindowStylesheet;
		}
		public void setCallback(String callback){
			this.callback = callback;
		}
		public String getCallback(){
			return callback;
		}
		
		public void setPopupWindow(LikeDialog popupWindow){
			this.popupWindow = popupWindow;
		}
		public LikeDialog getPopupWindow(){
			return popupWindow;
		}
		public void setPopupWindowStylesheet(PopupWindowStylesheet popupWindowStylesheet){
			this.popupWindowStylesheet = popupWindowStylesheet;
		}
		public PopupWindowStylesheet getPopupWindowStylesheet(){
			return popupWindowStylesheet;
		}
	}
	
	/**
	 * Creates the dialog and its root, registers it under id at once, and hooks dismissal, before
	 * createContentView fills the root.
	 */
	private PopupWindowStylePkg createPopupWindow(String id){
		RelativeLayout relativeLayoutRoot = new RelativeLayout(mCtx);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		
		LikeDialog popup = new LikeDialog(mCtx);
		popup.setContentView(relativeLayoutRoot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		// Each new popup starts from the default stylesheet, e.g. auto width and height, centred
		// alignment and a #40000000 background.
		PopupWindowStylesheet popupWindowStylesheet = new PopupWindowStylesheet();
		PopupWindowStylePkg pkg = new PopupWindowStylePkg(popup,popupWindowStylesheet);
		mMapPopupWindows.put(id, pkg);
		// Runs for every dismissal, including those caused by close, clear, clearAll and showPopup
		// replacing a dialog, and calls onClickPhysicalKey in the main browser view.
		popup.setOnDismissListener(new OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface dialog) {
				mBrowserDiv.loadJs("javascript:onClickPhysicalKey()");
			}
			
		});
		return pkg;
	}
		/**
		 * String-valued style state, parsed from a CSS-like declaration list; defaults apply until
		 * updateAttr overrides them.
		 */
		class PopupWindowStylesheet{
			public String width = "auto";
			public String height = "auto";
			public String anim = GlobalConst.anim_style_slide;
			public String leftMargin = "0px";
			public String topMargin = "0px";
			public String rightMargin = "0px";
			public String bottomMargin = "0px";
			public String background = "#40000000";
			public String image = "";
			public String opacity ="1.0";
			public String xStart  = "left";
			public String yStart = "top";
			public String xAlign ="center";
			public String yAlign = "center";
			public String visibility ="visible";
			public String closeOnTouch = "false";
			public String closeOnTouchOutsideWebview ="false";
			public String scaleType = "fit_xy";
			public PopupWindowStylesheet(){
			
			}
			public PopupWindowStylesheet(String style){
				updateAttr(style);
			}
			/**
			 * Declarations are split on semicolons and the key is taken before the first colon;
			 * entries with no colon, or a colon at the start, are skipped. Unknown keys are
			 * ignored, and the object is returned for chaining.
			 */
			public PopupWindowStylesheet updateAttr(String style){
				if (style == null || style.length() == 0){
					return this;
				}
				
				String[] strings = style.split(";");
				for (int i = 0; i < strings.length; i++){
					int indexKey = strings[i].indexOf(':');
					if (indexKey > 0){
						String key = strings[i].substring(0,indexKey).trim().toLowerCase();
						String value = strings[i].substring(indexKey+1).trim();
						// Values are split on single spaces and lowercased, so a double space
						// produces an empty element, e.g. 10px  20px yields three parts.
						String[] values= value.split(" ");
						if (values.length > 0){
							for(int j = 0; j < values.length; j++){
								values[j] = values[j].trim().toLowerCase();
							}
						}
						
						if (key.equalsIgnoreCase("width")){
							width = values[0];
						}
						else if (key.equalsIgnoreCase("height")){
							height = values[0];
						}
						else if (key.equalsIgnoreCase("animation")){
							anim = values[0];
						}
						else if (key.equalsIgnoreCase("background")){
							// Quoted backgrounds keep their original case because they come from
							// value, not the lowercased parts; unquoted non-colour values are
							// ignored.
							if (values[0].startsWith("#")){
								background = values[0];
							}else if (value.startsWith("'")&&value.endsWith("'")){
								background = value.substring(1,value.length()-1);
							}
						}
						else if (key.equalsIgnoreCase("image")){
							// The first and last characters are always stripped, so the image
							// value is expected to be wrapped in quotes.
							image = value.substring(1,value.length()-1);
						}
						else if (key.equalsIgnoreCase("opacity")){
							opacity = values[0];
						}
						else if (key.equalsIgnoreCase("margin-left")){
							leftMargin = values[0];
						}
						else if (key.equalsIgnoreCase("margin-right")){
							rightMargin = values[0];
						}
						else if (key.equalsIgnoreCase("margin-top")){
							topMargin = values[0];
						}
						else if (key.equalsIgnoreCase("margin-bottom")){
							bottomMargin = values[0];
						}
						else if (key.equalsIgnoreCase("visibility")){
							visibility = values[0];
						}
						else if (key.equalsIgnoreCase("margin")){
							int valueNum = values.length;
							switch(valueNum){
							case 1:
								leftMargin = values[0];
								rightMargin = values[0];
								topMargin = values[0];
								bottomMargin = values[0];
								break;
							case 2:
								leftMargin = values[1];
								rightMargin = values[1];
								topMargin = values[0];
								bottomMargin = values[0];
								break;
							case 3:
								leftMargin = values[1];
								rightMargin = values[1];
								topMargin = values[0];
								bottomMargin = values[2];
								break;
							case 4:
								topMargin = values[0];
								rightMargin = values[1];
								bottomMargin = values[2];
								leftMargin = values[3];
								break;
							}
						}
						else if (key.equalsIgnoreCase("window-align")){
							int valueNum = values.length;
							switch(valueNum){
							case 1:
								xAlign = values[0];
								break;
							case 2:
								xAlign = values[0];
								yAlign = values[1];
								break;
							case 3:
								xAlign = values[0];
								yAlign = values[1];
								String[] pos = values[2].split("-");
								if (pos.length == 2){
									xStart = pos[0];
									yStart = pos[1];
								}
								break;
							}
						}
						else if (key.equalsIgnoreCase("closeOnTouch")){
							closeOnTouch = values[0];
						}
						else if (key.equalsIgnoreCase("closeOnTouchOutsideWebview")){
							closeOnTouchOutsideWebview = values[0];
						}
						else if (key.equalsIgnoreCase("scaleType")){
							scaleType = values[0];
						}
					}
				}
				return this;
			}
		}
		public String getModuleName() {
			return TAG;
		}
		/**
		 * Clears every registered popup, the static map shared with other instances included, when
		 * the activity is destroyed.
		 */
		public void onDestroy(AppcloudActivity appcloudActivity){
			clearAll();
		}
}
