/*
 * Downloads an image over HTTP in the background, streams it into a temporary file while reporting
 * progress, then decodes it at mWidth by mHeight and stores it in ImageCache. doInBackground
 * checks the url and issues the request, and parser copies the body to the file, decodes it, clips
 * it if asked and caches the results. sendMsg posts each progress step to mHandler when one was
 * given. onCancelled sets mIsCanceled on one thread while the download reads it on another.
 * Progress runs up to 90 during the copy and reaches 100 once a bitmap exists.
 */
package com.obvanex.appcloud.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obvanex.appcloud.util.CacheUtil;
import com.obvanex.appcloud.util.GraphicsUtil;
import com.obvanex.appcloud.util.ImageCache;
import com.obvanex.appcloud.util.ImageResizer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

/**
 * @ClassName: AsyncImgLoad
 * @Description: 异步下载图片，缩放、裁剪后存入ImageCache
 * 
 */
public class AsyncImgLoad extends AsyncNetTask{
	// 图片请求结果状态
	public static final int STATE_FAILED = 0;
	public static final int STATE_OK = 1;
	/**
	 * Only the first constructor sets this; when it stays null, no progress messages are sent at
	 * all.
	 */
	private Handler mHandler;
	/**
	 * Read from the response entity before parser runs, because parser divides by it to compute
	 * percentages; an unknown length is -1.
	 */
	private int mContentLength = 0;
	int mWidth = GraphicsUtil.SCREEN_WIDTH;
	int mHeight = GraphicsUtil.DISPLAY_HEIGHT;
	boolean mNeedClip = false;
	/**
	 * Volatile because onCancelled writes it while doInBackground reads it on the worker thread.
	 */
	volatile boolean mIsCanceled = false;
	boolean mReturnOld;  //网络客户端不可用的时候，返回原来已经在缓存中的数据。
	/**
	 * Becomes STATE_OK only after a 200 response has been fully parsed, even if decoding then
	 * yields no bitmap.
	 */
	protected int mState = STATE_FAILED;
	String mInitialUrl = null;
	private static final float SCALE_LOAD = 0.9f;	//下载占总进度的分数，剩下的是在本地转换格式

	String TAG = "AsyncImgLoad";
	public AsyncImgLoad(Context contxt, Object target, Handler handler, boolean returnOld, int width, int height,
			Boolean needClip, OnCompleteCallback callback) {
		super(contxt, target, callback);
		mWidth = width;
		mHeight = height;
		mNeedClip = needClip;
		mReturnOld = returnOld;
		mHandler = handler;
	}
	
	/** @param contxt context实例
	 * @param target OnCompleteCallback回调函数的参数
	 * @param returnOld 网络客户端不可用时是否返回缓存中原来的bitmap
	 * @param width 缩放的宽
	 * @param height 缩放的高
	 * @param needClip 是否需要裁剪图片
	 * @param callback 下载完的callback
	 **/
	public AsyncImgLoad(Context contxt, Object target, boolean returnOld, int width, int height,
			Boolean needClip, OnCompleteCallback callback) {
		super(contxt, target, callback);
		mWidth = width;
		mHeight = height;
		mNeedClip = needClip;
		mReturnOld = returnOld;
	}
	
	/** @param contxt context实例
	 * @param target OnCompleteCallback回调函数的参数
	 * @param returnOld 网络客户端不可用时是否返回缓存中原来的bitmap
	 * @param needClip 是否需要裁剪图片
	 * @param callback 下载完的callback
	 **/
	public AsyncImgLoad(Context contxt, Object target, boolean returnOld, Boolean needClip, OnCompleteCallback callback) {
		super(contxt, target, callback);
		mWidth = GraphicsUtil.SCREEN_WIDTH;
		mHeight = GraphicsUtil.DISPLAY_HEIGHT;
		mNeedClip = needClip;
		mReturnOld = returnOld;
	}

	
	/**
	 * @Title: doInBackground
	 * @Description: 网络请求获取图片内容
	 * @param @param params 图片的地址
	 * @return Object 图片内容的Bitmap对象
	 */
	@Override
	protected Object doInBackground(String ...params) {
		Bitmap bitmap = null;
		setUrl(params[0]);	//params[0]是图片的地址
		/*由于HttpClient不能处理"/"开头的路径，所以这里判断如果取URL的时候是不是以"/"开头，
		如果是就返回NULL，如果不是就把URL的路径作为HTTP请求路径传给HttpClient判断*/
		if (getUrl() == null || getUrl().length() == 0
				|| !getUrl().contains("://") || getUrl().startsWith("/")) {
			return null;
		}
		Log.i(TAG, "doInBackground, download:" + getUrl());
		// With no HTTP client no request is made; the bitmap cached for this url is returned only
		// when returnOld was requested and the task is not cancelled, otherwise the result is
		// null.
		if (mHttpClient == null) {
			if (mReturnOld && !mCancelled) {
				bitmap = ImageCache.getInstance(getContext()).getBitmap(
						getUrl());
				
			}
			Log.i(TAG, "网络连接有问题，返回");
		} else {
			HttpGet request = null;
			try {
				request = new HttpGet(getUrl()); 
			} catch (Exception e) {
				Log.i(TAG, e.getMessage() + "_url:" + getUrl());
			}
			// If the HttpGet constructor throws on the url, request stays null and the task ends
			// with the still-null bitmap.
			if (request == null || mIsCanceled) {//如果该任务被取消将不获取网络数据
				return bitmap;
			}

			try {
				HttpResponse response = mHttpClient.execute(request);	//下载图片
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = response.getEntity().getContent();
					mContentLength = (int) response.getEntity().getContentLength();
					if (mIsCanceled) {
						return bitmap;
					}
					bitmap = parser(is);	//将图片的InputStream转换成BitMap
					is.close();
					// Aborting after the stream has been consumed releases the connection.
					request.abort();
					mState = STATE_OK;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// 100 is sent only when a bitmap resulted, so a failed decode leaves the last reported
			// progress at 90 at most.
			if (mHandler != null && bitmap != null) {
				sendMsg(100);	//下载进度100%
			}
		}
		return bitmap;
	}

	/**
	 * @Title: parser
	 * @Description: 解析图片的InputStream，并转换成BitMap
	 * @param @param is 图片的InputStram
	 * @return Bitmap 图片的Bitmap
	 */
	@Override
	protected synchronized Bitmap parser(InputStream is) {
		// The response is copied byte by byte into a temp file named by the current time in
		// milliseconds, and the bitmap is then decoded from that file.
		BufferedOutputStream bos = null;
		File file = null;
		boolean breaked = false;
		try {
			//文件名为当前的时间
			file = new File(CacheUtil.getDirectoryPath(getContext(), CacheUtil.TEMP_FOLDER_NAME) + File.separator +
					Long.toString(System.currentTimeMillis()));
			int currentSize = 0;	//图片文件的当前大小
			int publicSize = 0;		//自上次发送进度后增长的大小，每增长百分之五发送一次进度
			bos = new BufferedOutputStream(new FileOutputStream(file), 8192);
			int len = 0;
			while ((len = is.read()) != -1) {//边下载边保存到本地
				if (mCancelled) {
					breaked = true;
					break;
				}
				currentSize++;
				publicSize++;
				bos.write(len);
				// Example: with mContentLength 1000, publicSize reaches 50, and 50*100/1000 gives
				// 5, so a message goes out and publicSize restarts at 0; at currentSize 500 the
				// value sent is 0.9*50, that is 45.
				if (mHandler != null && mContentLength >= 0 && publicSize * 100 / mContentLength >= 5) {
					//当文件每增长百分之五时就发送一次handler把进度反馈给主线程,这里乘以0.9是因为下载占总进度的90%
					publicSize = 0;
					sendMsg((int)(SCALE_LOAD * (currentSize * 100 / mContentLength)));	//更新下载进度
				}
			}
			// After a complete copy the copy phase is reported as 90, its whole share under
			// SCALE_LOAD.
			if (!breaked && mHandler != null) {
				sendMsg(90);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On any copy error the partial file is deleted and file set to null, so no decode is
			// attempted.
			if (file != null) {
				file.delete();
				file = null;
			}
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
				}
			}
		}

		Bitmap bitmap = null;
		if (file != null && !breaked)//首先根据文件Stream流，按照图片宽和高要求获取一次图片，然后根据所需的效果处理，再获取图片，然后更新到缓存中
		{
			
			// The sampled original is always cached under the plain url, even when a clipped
			// version is what gets returned.
			Bitmap srcBmp = ImageResizer.decodeSampledBitmapFromFile(file.getPath(), mWidth, mHeight);
			if (srcBmp != null)
				ImageCache.getInstance(getContext()).putAndSaveBitmap(getUrl(), srcBmp);
			file.delete();
			if (srcBmp != null && mNeedClip) {
				bitmap = GraphicsUtil.clipImage(srcBmp, mWidth, mHeight);
				// When clipImage returns the same object nothing more is stored; a distinct clip
				// goes under a key built from url, width and height, so different sizes of one url
				// don't overwrite each other.
				if (bitmap != srcBmp) {
					//是否需要裁剪并且裁剪后的新图不为原始图，则在原始Url基础上加大小参数作为Hash加入ImageCache
					ImageCache.getInstance(getContext()).putAndSaveBitmap(ImageCache.getTokenString(getUrl(), mWidth, mHeight), bitmap);
				}
			} else
				bitmap = srcBmp;
		}
		return bitmap;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// isCancelled below returns only this flag, so this class sees cancellation only after
		// onCancelled has run.
		mIsCanceled = true;
	}
	
	@Override
	public boolean isCancelled() {
		return mIsCanceled;
	}
	
	/**
	 * @Title: sendMsg
	 * @Description: 更新下载进度
	 * @param @param percent 下载百分比
	 * @return void
	 */
	private void sendMsg(int percent) {
		//发送消息(参数：what,arg1,arg2,obj）
		Message msg = mHandler.obtainMessage(14, percent, 0, getTarget());
		// The message carries what 14, the percent in arg1 and the task target as obj; mHandler
		// must be non-null, which every caller checks first.
		mHandler.sendMessage(msg);
	}
}
