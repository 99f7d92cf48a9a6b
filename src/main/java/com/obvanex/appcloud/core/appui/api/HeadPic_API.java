/*
 * Lets a page choose a head picture. getInfo stores the callback, upload path and title, then
 * shows a popup that offers the image picker or the camera. Each choice starts an activity for a
 * result. onActivityResult turns a picked or captured image into a Uri and posts it to mHandler,
 * which starts CropPictureActivity with the upload path. The crop result is then handed to the
 * page's callback as JavaScript. Request codes 7, 8 and 9 link these three steps and must match
 * between the code that launches each activity and the code that receives its result.
 */
package com.obvanex.appcloud.core.appui.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.CropPictureActivity;
import com.obvanex.appcloud.core.appui.SelectPicPopupWindow;
import com.obvanex.appcloud.util.CacheUtil;
import com.obvanex.appcloud.util.GlobalConst;
import com.obvanex.appcloud.util.JSONUtil;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class HeadPic_API extends Base_API{
	public static String TAG = HeadPic_API.class.getSimpleName();
	public static String INTERFACE_NAME = "headpic";
	private String mTitle;
	private String mCallback;
	private String mRequestUrl;
	/**
	 * Field initializers run after super(context) returns, so this resolves the temp folder from
	 * whatever mActivity the base constructor assigned.
	 */
	public String tempFilePath = CacheUtil.getDirectoryPath(mActivity, CacheUtil.TEMP_FOLDER_NAME);
	/**
	 * Name of the pending camera file; it must not change between launching the camera and
	 * receiving its result, since code 8 rebuilds the path from it.
	 */
	public String localTempImageFile = "";

	public HeadPic_API(AppcloudActivity context) {
		super(context);
	}
	
	/**
	 * Invalid JSON is printed and the popup is not shown; missing keys default to empty strings.
	 */
	public void getInfo(String jsonstring) {
		
		try {
			JSONObject object = new JSONObject(jsonstring);
			
			this.mCallback = JSONUtil.getJSONString(object, "callback", "");
			this.mRequestUrl = JSONUtil.getJSONString(object, "upload_path", "");
			this.mTitle = JSONUtil.getJSONString(object, "title", "");
			this.selectImage();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void selectImage() {
		SelectPicPopupWindow selectPicPopupWindow = new SelectPicPopupWindow(mActivity) {
			
			@Override
			public void doGoToImg() {
				this.dismiss();
				Intent intent = new Intent();  
				intent.setAction(Intent.ACTION_GET_CONTENT);  
				intent.setType("image/*");  
				mActivity.startActivityForResult(intent, 7);  
			}
			
			@Override
			public void doGoToPhone() {
				this.dismiss();
				
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					try {
						// The file is named by the current time in milliseconds plus .jpg, and the
						// temp folder is created if needed before the camera writes into it.
						localTempImageFile = String.valueOf(new Date().getTime()) + ".jpg";
						File filePath = new File(tempFilePath);
						if (!filePath.exists()) {
							filePath.mkdirs();
						}
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

						File f = new File(filePath, localTempImageFile);
						Uri u = Uri.fromFile(f);
						intent.putExtra(MediaStore.Images.ImageColumns.ORIENTATION,0);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
						mActivity.startActivityForResult(intent,8);
					
					}
					catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
				else {
					// Without mounted external storage only a toast is shown and no activity
					// starts.
					Toast.makeText(mActivity, "请插入内存卡", Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// An empty title leaves the popup's own title in place.
		if (!TextUtils.isEmpty(mTitle)) {
			selectPicPopupWindow.setTitle(mTitle);
		}
		
		selectPicPopupWindow.showAtLocation(mLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		
	}
	
	/**
	 * Built with the no-argument constructor, so it runs on the Looper of the thread that
	 * constructs this object; startPhotoZoom is therefore deferred to a later pass of that loop.
	 */
	public Handler mHandler = new Handler() {
		@Override
 		public void handleMessage(Message msg) {
			Uri uri = (Uri)msg.obj;
			startPhotoZoom(uri);
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Cancelled or failed results are ignored, so the callback is never called for them.
		if (resultCode == Activity.RESULT_OK) {
			Message msg = new Message();
			switch (requestCode) {
				case 7:
					Uri picUri = intent.getData();
					msg.obj = picUri;
					mHandler.sendMessage(msg);
					break;
				case 8:
					File tempPic = new File(tempFilePath,localTempImageFile);
					Uri cameraUri = Uri.fromFile(tempPic);
					msg.obj = cameraUri;
					mHandler.sendMessage(msg);
					break;
				case 9:
					// The crop activity's "result" extra is pasted unquoted into the call, e.g.
					// callback "onPic" and result {"ok":1} run onPic({"ok":1}) after the
					// JavaScript scheme prefix.
					String result = intent.getStringExtra("result");
					this.mBrowserDiv.loadJs(GlobalConst.SCHEMA_COMMAND_JAVASCRIPT+ mCallback+ "(" + result + ")");
					break;
			}
			
		}
		
	}
	
	public void startPhotoZoom(Uri uri) {
		
		Intent intent = new Intent(mActivity, CropPictureActivity.class);  
		
		// The crop screen receives the image Uri and the upload URL from the last getInfo call.
		intent.setDataAndType(uri, "image/jpeg");
		intent.putExtra("requesturl", mRequestUrl);
		  
		mActivity.startActivityForResult(intent, 9);
		
	}
	
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

}
