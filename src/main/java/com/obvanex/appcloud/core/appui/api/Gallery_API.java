/*
 * Bridges script calls named "gallery" to a GalleryManager that is created on first use. setStyle
 * builds the manager and hands it content on the UI thread. Later calls read the current picture,
 * drive preview playback, open a single picture or save it to the media store, and activity
 * lifecycle events are passed on to the manager. The single-picture flag, index and cid are plain
 * state that outside callers write and read, and save only acts while the flag is true.
 * onGotNewStyle tears the manager down, so every getter treats a null manager as nothing loaded.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.appui.GalleryManager;
import com.obvanex.appcloud.util.GlobalConst;
import com.obvanex.appcloud.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Gallery_API extends Base_API{
	public static String TAG = Gallery_API.class.getSimpleName();
	public static String INTERFACE_NAME = "gallery";
	/**
	 * Gates save(): saving is refused unless a caller has set this to true.
	 */
	private boolean viewSinglePicFlag = false;
	private int viewPicIndex = -1;
	private int viewPicCid = -1;
	public GalleryManager mGalleryManager = null;
	
	public Gallery_API(AppcloudActivity context) {
		super(context);
	}
	
	/**
	 * The manager is created on the calling thread, but its content is applied on the UI thread
	 * because that touches views; a second call reuses the same manager.
	 */
	public void setStyle(final String jsonString) {
		if(mGalleryManager == null) {
			mGalleryManager = new GalleryManager(mActivity);
		}
		mActivity.runOnUiThread(new Runnable() {
            public void run() {
            	mGalleryManager.setContent(jsonString);
            }
       });
	}
	
	/**
	 * Parses the request first; if it is not valid JSON the method returns null and no callback
	 * fires.
	 */
	public String getPictures(String jsonString) {
		JSONObject jsonObject = null;
		String retStr = "";

        try {
    		jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        if (jsonObject == null) {
        	retStr = null;
            return retStr;
        }
		
		// With no manager this is null, so the callback receives the literal null, and the
		// toString below throws and is swallowed, leaving the empty string as the result.
		JSONObject jsonObjectReturn = mGalleryManager == null ? null : mGalleryManager.getCurPictureInfo();

        if (!jsonObject.isNull("onSuccess")) {
            // Builds a javascript: URL that calls the named function with the picture info, e.g.
            // onSuccess "cb" and info {"id":1} give javascript:cb({"id":1}); it is opened through
            // util_API with an empty target, and failures there are ignored.
            String href = "javascript:" + jsonObject.optString("onSuccess") + "(" + jsonObjectReturn + ")";
            JSONObject jsonObjectCall = new JSONObject();

            try {
    			jsonObjectCall.put("href", href);
    			jsonObjectCall.put("target", "");
				mActivity.mInterfaceList.util_API.open(jsonObjectCall.toString());
            } catch (Exception e) {

            }
        }
        
        try {
			retStr = jsonObjectReturn.toString();
        } catch (Exception e) {
        }

		return retStr;
	}
	
	public void preview() {
		if(mGalleryManager != null)
			mGalleryManager.preview();
	}
	
	public void pausePreview() {
		if(mGalleryManager != null && mGalleryManager.mPictureGallery != null) {
			mGalleryManager.mPictureGallery.pausePreview();
		}
	}
	
	/**
	 * Reports false whenever either the manager or its picture gallery is absent.
	 */
	public boolean isPlaying() {
		return mGalleryManager == null || mGalleryManager.mPictureGallery == null ? false:
					mGalleryManager.mPictureGallery.getisPlaying();
	}
	
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	public boolean isViewSinglePicFlag() {
		return viewSinglePicFlag;
	}

	public void setViewSinglePicFlag(boolean viewSinglePicFlag) {
		this.viewSinglePicFlag = viewSinglePicFlag;
	}

	public void setViewPicIndex(int viewPicIndex) {
		this.viewPicIndex = viewPicIndex;
	}

	public int getViewPicIndex() {
		return viewPicIndex;
	}

	public void setViewPicCid(int viewPicCid) {
		this.viewPicCid = viewPicCid;
	}

	public int getViewPicCid() {
		return viewPicCid;
	}

	/**
	 * Clears the galleries and the empty-content tip, then drops the manager so the next setStyle
	 * builds a fresh one.
	 */
	public void onGotNewStyle() {
		if (mGalleryManager != null) {
			mGalleryManager.clearAllGallery();
			mGalleryManager.removeNoContentTip();
			mGalleryManager = null;
		}
	}
	
	public String getViewPicPraiseNum() {
		if(mGalleryManager == null) {
			return "0";
		}
		return mGalleryManager.getViewPicPraiseNum();
	}
	
	/**
	 * A missing picture gallery raises inside the try and yields the empty string, just as a
	 * missing manager does.
	 */
	public String getViewPicTitle() {
		String retStr ="" ;
		if (mGalleryManager != null)
		try {
			retStr = mGalleryManager.mPictureGallery.getViewPicTitle();
		} catch(Exception e) {
			
		}

		return retStr;
	}
	
	/**
	 * Lifecycle calls run the base handler first, then the manager's; the manager's step is
	 * skipped when none exists.
	 */
	@Override
	public void onDestroy(AppcloudActivity responder) {
		super.onDestroy(responder);
		if(mGalleryManager != null) {
			mGalleryManager.onDestroy(responder);
		}
	}

	@Override
	public void onPause(AppcloudActivity responder) {
		super.onPause(responder);
		if(mGalleryManager != null) {
			mGalleryManager.onPause(responder);
		}
	}

	@Override
	public void onResume(AppcloudActivity responder) {
		super.onResume(responder);
		if(mGalleryManager != null) {
			mGalleryManager.onResume(responder);
		}
	}
	
	public void save() {
		
		if(mGalleryManager == null || !isViewSinglePicFlag()){
			return ;
		}
		
		// The URL comes from the current picture's "url" entry; without it a failure toast is
		// shown and nothing is saved.
		String url=JSONUtil.getJSONString(mGalleryManager.getCurPicture(), "url", null);
		if(url==null){
			Toast.makeText(mActivity, "保存失败.", Toast.LENGTH_SHORT).show();
			//保存失败;
			return ;
		}
		// loadImageSync blocks the calling thread until the loader returns a bitmap or null; null
		// shows a toast asking the user to wait for loading to finish.
		Bitmap pic=ImageLoader.getInstance().loadImageSync(url);
		if(pic==null){
			Toast.makeText(mActivity, "图片加载完毕才能保存.", Toast.LENGTH_SHORT).show();
			//图片还未加在完毕
		}else{
			try{
			ContentResolver cr = mActivity.getContentResolver(); 
            // The image is titled with the MD5 of its URL and described with the cache_dir_name
            // string; any exception shows the failure toast instead.
            MediaStore.Images.Media.insertImage(cr, 
            		pic, GlobalConst.Md5(url),  mActivity.getString(R.string.cache_dir_name)); 
            Toast.makeText(mActivity,  "已保存至相册.", Toast.LENGTH_SHORT).show();
			}catch(Exception e){
				e.printStackTrace();
				Log.e(TAG, "save exception: "+ e.getMessage());
				Toast.makeText(mActivity, "保存失败.", Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	/**
	 * Does nothing before setStyle has created a manager; otherwise the single-picture activity is
	 * started on the UI thread.
	 */
	public void viewSinglePic(final int index) {
        if(mGalleryManager != null){
           mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    mGalleryManager.startViewSinglePicActivity(index);
                }
           });
       }
	}
}
