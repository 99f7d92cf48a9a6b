/*
 * Base class for one-shot HTTP GET tasks. doInBackground fetches the url passed as the first
 * parameter and hands the body to parser; onPostExecute then passes the result and the target to
 * the callback. Subclasses override parser to turn the stream into their result, and the default
 * returns null. After completion the client, context and target are cleared, so an instance serves
 * one request, and getContext and getTarget return null afterwards.
 */
package com.obvanex.appcloud.net;

import android.content.Context;

import com.obvanex.appcloud.util.DeviceUtil;
import com.obvanex.appcloud.util.HttpUtil;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * @ClassName: AsyncNetTask
 * @Description:  异步网络任务，父类的泛型参数 参数一：传递给异步任务func(param) param参数类型
 * 										    参数二：传递进度参数类型
 * 											参数三：执行任务返回值类型
 */
public class AsyncNetTask extends AsyncTaskEx<String, Integer, Object> {
	/**
	 * Obtained from HttpUtil when the task is built; configTimeoutParams must be called before
	 * execute, since onPostExecute nulls this field.
	 */
	protected HttpClient mHttpClient = HttpUtil.getHttpClient();  //网络请求的客户端
	private Context m_context = null;								 //应用上下文
	private OnCompleteCallback mCallback = null;					 //完成网络操作执行的回调	
	private Object mTarget = null;									 //回调的第二个参数
	private String mUrl;											 //请求的路径
	public AsyncNetTask(Context contxt, Object target, OnCompleteCallback callback) {
		// Only the application context is kept, never the context object passed in.
		setContext(contxt.getApplicationContext());
		setCallback(callback);
		setTarget(target);
	}
	
	/**
	 * @Title: doInBackground
	 * @Description: 网络请求
	 * @param @param params 请求的URL（用于回调的时候区分请求）
	 * @return Object
	 */
	@Override
	protected Object doInBackground(String ...params) {
		InputStream is = null;
		Object t = null;
		setUrl(params[0]);
		if (getUrl() == null || getUrl().length() == 0) {
			return null;
		}
		HttpGet request = new HttpGet(getUrl());
		if (request != null)
		{
			request.setHeader("User-Agent",
					DeviceUtil.getUserAgent());
		}
		try {
			HttpResponse response = mHttpClient.execute(request);  //网络请求
			// A non-200 status returns null without reading the body; any exception also gives
			// null, after the stream is closed.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				is = response.getEntity().getContent();
				t = parser(is);		//解析请求的结果InputStream
				is.close();
				request.abort();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (is != null) {
				try {
					is.close();
				} catch (Exception e1) {
				}
			}
			t = null;
		}
		return t;
	}
	
	@Override
	protected void onPreExecute() {
		// checkNet always returns true, so this never stops execution.
		if (!checkNet()) {
			return;
		}
	}
	
	/**
	 * @Title: checkNet
	 * @Description: 检查网络是否可用
	 * @param @return 始终返回true
	 * @return boolean 
	 */
	protected boolean checkNet() {
		if (!NetWork.checkNetwork(getContext())) {
		}
		return true;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
	
	/**
	 * @Title: onPostExecute
	 * @Description: 在任务完成的时候执行回调mCallback
	 * @param @param result  路径请求返回的结果
	 * @return void
	 */
	@Override
	protected void onPostExecute(Object result) {
		if (getCallback() != null) {
			getCallback().onComplete(result, getTarget());
		}
		// Cleared only after the callback has run, so the callback still receives the target and
		// can call getContext.
		mHttpClient = null;
		m_context = null;
		mTarget = null;
	}

	protected void configTimeoutParams(int conTimeout, int soTimeout) {		//设置超时时间
		mHttpClient.getParams().setParameter(
				"http.connection.timeout", conTimeout);
		mHttpClient.getParams().setParameter(
				"http.socket.timeout", soTimeout);
	}

	protected Object parser(InputStream is) {	//通过请求路径获取的结果InputStream
		return null;
	}

	public interface OnCompleteCallback {
		public void onComplete(Object result, Object target);
	}

	public void setUrl(String mUrl) {
		this.mUrl = mUrl;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setContext(Context context) {
		m_context = context;
	}
	public Context getContext() {
		return m_context;
	}
	public void setTarget(Object target) {
		mTarget = target;
	}
	public Object getTarget() {
		return mTarget;
	}
	public void setCallback(OnCompleteCallback callback) {
		mCallback = callback;
	}
	public OnCompleteCallback getCallback() {
		return mCallback;
	}
}
