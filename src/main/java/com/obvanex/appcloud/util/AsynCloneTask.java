/*
 * Runs a LayoutStyle clone on a background thread and hands the resulting map to a callback on the
 * UI thread. The style chosen at construction decides whether the global or the node layout is
 * cloned. Once the task is cancelled, the callback is given null instead of a result.
 */
package com.obvanex.appcloud.util;

import android.os.AsyncTask;

import java.util.Map;

public class AsynCloneTask  extends AsyncTask<Object,Integer,Object>{
	public static final int STYLE_GLOBAL = 0;
	public static final int STYLE_NODE = 1;
	
	private int mStyle = STYLE_GLOBAL;
	private LayoutStyle mLayoutStyle = null;
	private volatile boolean mIsCanceled = false;

	public interface onCloneCompleteCallback{
		public void onCloneComplete(Object result);
	}
	private onCloneCompleteCallback onCloneCompleteCallback;
	
	public AsynCloneTask(int style, LayoutStyle layoutStyle, onCloneCompleteCallback callback){
		this.mStyle=style;
		this.mLayoutStyle=layoutStyle;
		this.onCloneCompleteCallback = callback;
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		Map<Integer, LayoutStyleItem> dstMap = null;
		// Any style other than STYLE_GLOBAL, not just STYLE_NODE, takes the cloneFromNode path.
		if(mStyle==STYLE_GLOBAL){
			dstMap = mLayoutStyle.cloneFromGlobal();
		}else dstMap=mLayoutStyle.cloneFromNode();
		
		return dstMap;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if(mIsCanceled){result=null;}
		onCloneCompleteCallback.onCloneComplete(result);
	}
	@Override
	protected void onCancelled() {
		mIsCanceled = true;
		super.onCancelled();
	}
	
}
