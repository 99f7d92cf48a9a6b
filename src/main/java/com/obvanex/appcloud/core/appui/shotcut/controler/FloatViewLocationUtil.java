/*
 * Holds device metrics and the detail overlay's geometry in static fields, and builds that overlay
 * from a JSON array. initDevice fills screen width, height, density and status bar height;
 * getDetailLayout then sets the button count from the array, places the buttons evenly on a circle
 * around the screen centre via calcChildXY, and returns a hidden RelativeLayout with a centred
 * background and a wrapper holding one InOutImageButton per entry plus a close button in the
 * middle. Without initDevice the 320x480, scale 1 defaults are used. getInstance lazily creates
 * one shared instance, though all the state is static.
 */
package com.obvanex.appcloud.core.appui.shotcut.controler;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.appui.shotcut.view.InOutAbsoluteLayout;
import com.obvanex.appcloud.core.appui.shotcut.view.InOutImageButton;
import com.obvanex.appcloud.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class FloatViewLocationUtil {
	
	/**
	 * 父按钮的半径
	 */
	public static int initialParentRadius = 110;
	/**
	 * 子按钮的半径
	 */
	public static int initialChildRadius = 22;
	/**
	 * 关闭按钮的半径
	 */
	public static int initialCloseRadius = 32;
	/**
	 * 中心点
	 */
	public static int centerX = 0, centerY = 0;
	/**
	 * 全局单例
	 */
	private static FloatViewLocationUtil m_sShotcutDetailViewLocation;
	/**
	 * 父按钮、子按钮和关闭按钮的半径
	 */
	private static int parentRadius = 0, childRadius = 0, closeRadius = 0;
	/**
	 * 子按钮的总数
	 */
	private static int childCount = 5;
	/**
	 * 存放子按钮的坐标
	 */
	private static int childX[], childY[];
	/**
	 * 屏幕的一些属性
	 */
	public static int SCREEN_WIDTH = 320, SCREEN_HEIGHT = 480, DISPLAY_HEIGHT = 480, BAR_HEIGHT = 36;
	/**
	 * Density factor that multiplies the initial radii in calcChildXY.
	 */
	public static float SCALE = 1;
	public static int DENSITY;
	/**
	 * 图片放大的倍数
	 */
	public static final float BMP_SCALE = 1.5f;

	/**
	 * 获取本类唯一的一个实例,有单例的作用
	 * 
	 * @param context
	 * @return
	 */
	public static FloatViewLocationUtil getInstance(Context context) {
		// Created lazily on first call; the constructor does not keep the context.
		if (m_sShotcutDetailViewLocation == null) {
			m_sShotcutDetailViewLocation = new FloatViewLocationUtil(context);
		}
		return m_sShotcutDetailViewLocation;
	}

	private FloatViewLocationUtil(Context context) {
		
	}

	/**
	 * 获取所有和设备有关的数据
	 * 
	 * @param activity
	 */
	public void initDevice(Activity activity) {
		Display display = activity.getWindow().getWindowManager().getDefaultDisplay();
		DisplayMetrics dm= new DisplayMetrics();
		display.getMetrics(dm);
		SCALE = dm.density;
		DENSITY = dm.densityDpi;
		SCREEN_WIDTH = display.getWidth();
		SCREEN_HEIGHT = display.getHeight();
		BAR_HEIGHT = getStatusBarHeight(activity);
		// Status bar excluded; for example a height of 800 with a 50-pixel bar gives 750.
		DISPLAY_HEIGHT = SCREEN_HEIGHT - BAR_HEIGHT;
	}

	/**
	 * 计算出所有子按钮的坐标
	 */
	private void calcChildXY() {
		//根据屏幕密度，计算出真正的半径大小
		parentRadius = (int) (initialParentRadius * SCALE);
		childRadius =(int) (initialChildRadius * SCALE);
		closeRadius = (int) (initialCloseRadius * SCALE);
		//重新计算父按钮的半径
		int r = (int) (parentRadius- 0.5*(parentRadius - childRadius) + 0.5*childRadius);
		centerX = SCREEN_WIDTH / 2;
		centerY = (int) (0.5 * DISPLAY_HEIGHT);
		//计算出所有子按钮的间距
		float gapAngle = (360f / childCount);
		childX = new int[childCount];
		childY = new int[childCount];
		//以固定角度循环计算子按钮的坐标
		for (int i = 0; i < childCount; ++i) {
			int angle = (int) (i * gapAngle);
			int x = (int) (centerX + r * Math.cos(angle * 3.14 / 180));
			// Screen y grows downward, so increasing angles go clockwise from the right of the
			// centre.
			int y = (int) (centerY + r * Math.sin(angle * 3.14 / 180));
			// Stored as top-left corners, since AbsoluteLayout positions by corner, not centre.
			childX[i] = x - childRadius;
			childY[i] = y - childRadius;
		}
	}
	
	/**
	 * 获取手机状态栏高度
	 * @param aty
	 * @return
	 */
	private static int getStatusBarHeight(Activity aty) {
		int height = 0;
		try {
			// Reads the platform's internal status_bar_height resource by reflection; on any
			// failure it logs and returns 0, which makes DISPLAY_HEIGHT equal SCREEN_HEIGHT.
			Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
			Object dimenInstance = dimenClass.newInstance();
			int resId = Integer.parseInt(dimenClass.getField("status_bar_height").get(dimenInstance).toString());
			height = aty.getResources().getDimensionPixelSize(resId);
		} catch (Exception e) {
			Log.i("AppcloudAndroidActivity", "get status bar height fail");
		}
		return height;
	}

	/**
	 * 获取整个Group背景和所有子按钮的布局
	 * 
	 * @param context
	 * @param content
	 * @return
	 */
	public View getDetailLayout(Context context, JSONArray content) {
		// Overrides the default count of 5 for this and every later layout.
		childCount = content.length();
		//计算出所有的子按钮坐标
		calcChildXY();
		//创建一个relativelayout，用于放背景和子按钮
		RelativeLayout rl = new RelativeLayout(context);
		rl.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,	WindowManager.LayoutParams.WRAP_CONTENT));
		
		rl.setVisibility(View.GONE);
		//创建背景图
		InOutAbsoluteLayout aal = new InOutAbsoluteLayout(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(parentRadius * 2,parentRadius * 2);
		aal.setBackgroundResource(R.drawable.shotcut_detail_bg);
		// FloatView looks up the background and the wrapper by these two ids.
		aal.setId(R.id.buttons_bg);
		//居中
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		rl.addView(aal, lp);
		
		aal.setVisibility(View.GONE);	
		
		//创建子按钮的wrapper
		aal = new InOutAbsoluteLayout(context);
		// The wrapper fills its parent, and child positions are absolute within it, computed
		// around the screen centre.
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		rl.addView(aal, lp);
		aal.setId(R.id.buttons_wrapper);
				
		//根据子按钮的数量，循环创建子按钮并设置背景
		for (int i = 0; i < childCount; ++i) {
			InOutImageButton item = new InOutImageButton(context);
			AbsoluteLayout.LayoutParams lp1 = new AbsoluteLayout.LayoutParams(childRadius * 2, childRadius * 2, childX[i], childY[i]);
			aal.addView(item, lp1);
			item.setVisibility(View.GONE);
			// Ids run 0 to count - 1 for the entries, and the close button takes the count, which
			// FloatView compares to tell the tapped button apart.
			item.setId(i);
			item.setBackgroundDrawable(null);

			JSONObject jbtn = JSONUtil.getJSONObject(content, i);
			// 设置背景
			String sIcon = JSONUtil.getJSONString(jbtn, "icon", null);
			String sTag = JSONUtil.getJSONString(jbtn, "href", null);
			// The icon is sized to the button's diameter, twice childRadius.
			item.setImage(sIcon, childRadius * 2, childRadius * 2);
			item.setTag(sTag);
		}
		//创建关闭按钮
		InOutImageButton close = new InOutImageButton(context);
		// Centred on the screen centre; at scale 1 with centre (160, 240) and close radius 32 its
		// top-left corner is (128, 208).
		AbsoluteLayout.LayoutParams lp1 = new AbsoluteLayout.LayoutParams(closeRadius * 2, closeRadius * 2, centerX - closeRadius, centerY - closeRadius);
		aal.addView(close, lp1);
		close.setVisibility(View.GONE);
		close.setId(childCount);
		close.setBackgroundDrawable(null);
		
		//设置关闭按钮的背景和tag
		String sTag = "close";
		close.setImageResource(R.drawable.shotcut_close);
		// This tag makes FloatView's click action skip opening a link.
		close.setTag(sTag);
		return rl;
	}

}
