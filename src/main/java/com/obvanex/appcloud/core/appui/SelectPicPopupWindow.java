package com.obvanex.appcloud.core.appui;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obvanex.appcloud.app_appdiy638.R;

/**
 * 选择图片的弹出框：拍照、从相册选择、取消。
 * The subclass decides what the two choices do; it dismisses the window itself.
 */
public abstract class SelectPicPopupWindow extends PopupWindow {

	private View mMenuView;
	private TextView mTitle;

	public SelectPicPopupWindow(Activity context) {
		super(context);
		mMenuView = LayoutInflater.from(context).inflate(R.layout.alert_dialog, null);
		mTitle = (TextView) mMenuView.findViewById(R.id.txt_title);

		mMenuView.findViewById(R.id.btn_take_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doGoToPhone();
			}
		});
		mMenuView.findViewById(R.id.btn_pick_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doGoToImg();
			}
		});
		mMenuView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// 点击弹出框以外的区域时关闭
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int top = mMenuView.findViewById(R.id.pop_layout).getTop();
				if (event.getAction() == MotionEvent.ACTION_UP && event.getY() < top) {
					dismiss();
				}
				return true;
			}
		});

		this.setContentView(mMenuView);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setFocusable(true);
		// 半透明背景，返回键也可关闭
		this.setBackgroundDrawable(new ColorDrawable(0xb0000000));
	}

	public void setTitle(String title) {
		mTitle.setText(title);
		mTitle.setVisibility(View.VISIBLE);
	}

	/** 从相册选择 */
	public abstract void doGoToImg();

	/** 拍照 */
	public abstract void doGoToPhone();
}
