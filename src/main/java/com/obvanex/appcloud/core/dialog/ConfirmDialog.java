/*
 * Confirmation dialog with a title, a message and up to two buttons, whose text and look come from
 * setInfo or from a JSON style given to setStyleJson. Each button may carry the name of a
 * JavaScript function. A click dismisses the dialog and, if that name is non-empty, setCallBack
 * wraps it as a javascript: href and passes it to the activity's open API. Only the
 * single-argument constructor inflates the layout and stores the activity, and setInfo,
 * setStyleJson and onClick all need what it sets up.
 */
package com.obvanex.appcloud.core.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.util.GlobalConst;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * dialog controler
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener{
	private AppcloudActivity mActivity;
	private TextView mTxtTitle, mTxtContent, mTxtLeft, mTxtRight;
	
	private String mLeftCallback,mRightCallback;
	
	private View mViewLine;
	
	public ConfirmDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public ConfirmDialog(Context context, int theme) {
		super(context, theme);
	}
	
	public ConfirmDialog(Context activity){
		super(activity, R.style.MyDialogStyle);
		// The context must be an AppcloudActivity, or this cast throws ClassCastException.
		mActivity = (AppcloudActivity) activity;
		init();
	}
	
	private void init(){
		setContentView(R.layout.dialog_confirm);
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mTxtContent = (TextView) findViewById(R.id.txt_content);
		mTxtLeft = (TextView) findViewById(R.id.txt_left);
		mTxtRight = (TextView) findViewById(R.id.txt_right);
		mViewLine = findViewById(R.id.view_btn_line);
		
		mTxtLeft.setOnClickListener(this);
		mTxtRight.setOnClickListener(this);
	}
	
	public void setInfo(
	        String title,
            String content,
            String leftInfo,
            String leftCallback,
            String rightInfo,
            String rightCallback
            ){
	    // Callbacks are stored even when empty, and onClick then skips them. An empty title or
	    // button text leaves that view at whatever visibility the layout gives it, and the divider
	    // line appears only with the right button.
	    mLeftCallback = leftCallback;
	    mRightCallback = rightCallback;
		if (!TextUtils.isEmpty(title)) {
			mTxtTitle.setVisibility(View.VISIBLE);
			mTxtTitle.setText(title);
		}
		mTxtContent.setText(content);
		if(!TextUtils.isEmpty(leftInfo)){
			mTxtLeft.setVisibility(View.VISIBLE);
			mTxtLeft.setText(leftInfo);
		}
		if(!TextUtils.isEmpty(rightInfo)){
			mTxtRight.setVisibility(View.VISIBLE);
			mViewLine.setVisibility(View.VISIBLE);
			mTxtRight.setText(rightInfo);
		}

	}
	/**
	 * 设置confirm对话框样式(json)
	 * @param jsonStr
	 */
	public boolean setStyleJson(String jsonStr){
		try {
			// Malformed JSON throws here, before any view is touched, so the method returns false
			// with the dialog unchanged. Each section is an optional object, and parseView hides
			// the view for a missing one.
			JSONObject jsonObject = new JSONObject(jsonStr);
			
			//title
			parseView(mTxtTitle, jsonObject.optJSONObject("title"));
			
			//leftbutton
			parseView(mTxtLeft, jsonObject.optJSONObject("leftbutton"));
			
			//rightbutton
			parseView(mTxtRight, jsonObject.optJSONObject("rightbutton"));
			
			//msg
			parseView(mTxtContent, jsonObject.optJSONObject("msg"));
			
			//set callback
			JSONObject leftButton = jsonObject.optJSONObject("leftbutton");
			if (leftButton!=null){
				mLeftCallback = leftButton.optString("js");
			}
			JSONObject rightButton = jsonObject.optJSONObject("rightbutton");
			if (rightButton!=null){
				mRightCallback = rightButton.optString("js");
				mViewLine.setVisibility(View.VISIBLE);
			}
			
			return true;
		} catch (JSONException e) {
			return false;
		}
	}
	
	
	/**
	 * 解析View
	 * @param view
	 * @param viewStyle
	 */
	private void parseView(TextView view,JSONObject viewStyle){
		// A view is shown only when its style has non-empty "text". Colours are applied only when
		// given, and are parsed by GlobalConst.parseHexStr.
		if (viewStyle==null){
			view.setVisibility(View.GONE);
			return ;
		}
		
		String text = viewStyle.optString("text");
		if (TextUtils.isEmpty(text)){
			view.setVisibility(View.GONE);
			return;
		}else{
			view.setText(text);
			view.setVisibility(View.VISIBLE);
		}
		
		String bgColor = viewStyle.optString("bgcolor");
		if (!TextUtils.isEmpty(bgColor)){
			view.setBackgroundColor(GlobalConst.parseHexStr(bgColor));
		}
		
		String textColor = viewStyle.optString("textcolor");
		if (!TextUtils.isEmpty(textColor)){
			view.setTextColor(GlobalConst.parseHexStr(textColor));
		}
	}
	
	@Override
	public void onClick(View arg0) {
		switch(arg0.getId()){
		case R.id.txt_left:
			// The dialog is dismissed before the callback runs, so it closes whether or not a
			// callback is set.
			dismiss();
			if(!TextUtils.isEmpty(mLeftCallback)){
				setCallBack(mLeftCallback);
			}
			break;
			
		case R.id.txt_right:
			dismiss();
			if(!TextUtils.isEmpty(mRightCallback)){
				setCallBack(mRightCallback);
			}
			break;
		}
	}
	
	  public void setCallBack(String callBack) {
	        if (callBack == null) {
	            return;
	        }
	        // For example, a callback named onOk becomes the href javascript:onOk() with an empty
	        // target. Any failure in building or opening it is only printed.
	        String href = "javascript:" + callBack + "()";
	        JSONObject jsonObjectCall = new JSONObject();
	        try {
	            jsonObjectCall.put("href", href);
	            jsonObjectCall.put("target", "");
	            mActivity.mInterfaceList.util_API.open(jsonObjectCall.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
	        
	    }

}
