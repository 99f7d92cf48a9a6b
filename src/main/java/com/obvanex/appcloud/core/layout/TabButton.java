/*
 * Renders one configurable tab or header button from a style sheet parsed from JSON, and turns
 * touches on it into clicks. preRenderTabButton fills mStyle. renderTabButton then applies
 * background colour, background image, icon, label text and layout, in that order. Each pass runs
 * again whenever the selected or pressed flag changes, so every image and colour is chosen afresh
 * from the current pair of flags. The frame intercepts all touches and tracks press state itself;
 * on a click it first tells the selection listener the button's view id, then runs the click
 * listeners. Images missing from ImageCache are fetched asynchronously and applied only if the
 * button's state still matches when they arrive.
 */
package com.obvanex.appcloud.core.layout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.appui.MarqueeButton;
import com.obvanex.appcloud.core.listeners.OnTabButtonClickListeners;
import com.obvanex.appcloud.core.listeners.OnWebviewSwitchListeners;
import com.obvanex.appcloud.core.listeners.TabButtonListener;
import com.obvanex.appcloud.core.style.TabButtonStyleSheet;
import com.obvanex.appcloud.net.AsyncImgLoad;
import com.obvanex.appcloud.net.AsyncNetTask;
import com.obvanex.appcloud.util.ApplicationUtils;
import com.obvanex.appcloud.util.GlobalConst;
import com.obvanex.appcloud.util.GraphicsUtil;
import com.obvanex.appcloud.util.ImageCache;
import com.obvanex.appcloud.util.UrlParser;

import org.json.JSONObject;

/**
 * The label is the only child and carries text, colours and the icon as a compound drawable; the
 * frame itself carries background, padding and layout params.
 */
public class TabButton extends FrameLayout{
	public TextView mLabel;
	/**
	 * Created in init and changed in place by preRenderTabButton and setText; the render methods
	 * and the default click listener read it at the moment they run.
	 */
	public TabButtonStyleSheet mStyle;
	private Context mCtx;
	public OnTabButtonClickListeners mOnTabButtonClickListeners;

	/**
	 * When false, touching a selected button does not enter the pressed state, so touch cannot
	 * click it again.
	 */
	private boolean mCanPressWhenSelect = false;
	private boolean mIsSelect = false;
	private boolean mIsPress = false;
	/**
	 * Raw screen coordinates of the last ACTION_DOWN, compared with the cancel position to decide
	 * whether a cancelled gesture still counts as a tap.
	 */
	private float mLastDownX;
	private float mLastDownY;

	/**
	 * Where the text sits relative to the icon. setTextAlign maps each value to a
	 * compound-drawable side; for example, TEXT_TOP puts the icon below the text. The values are
	 * not in positional order: TEXT_RIGHT is 4 and TEXT_CENTER is 5.
	 */
	public final static int TEXT_TOP = 0x00000001;
	public final static int TEXT_LEFT = 0x00000002;
	public final static int TEXT_BOTTOM = 0x00000003;
	public final static int TEXT_CENTER = 0x00000005;
	public final static int TEXT_RIGHT = 0x00000004;

	/**
	 * Placement rules for header and back buttons, applied by renderTabButtonCommon; the two ALIGN
	 * values place the button beside the views whose ids are in mLeftId and mRightId.
	 */
	public static final int LAYOUT_LEFT = 1;
	public static final int LAYOUT_RIGHT = 2;
	public static final int	LAYOUT_CENTER = 3;
	public static final int LAYOUT_ALIGN_LEFT = 4;
	public static final int LAYOUT_ALIGN_RIGHT = 5;

	public final static int BUTTON_NO_BG = 0x00000000;// 无背景
	public final static int BUTTON_NORMAL = 0x00000001;// 普通按钮
	public final static int BUTTON_BACK = 0x00000002;// 后退按钮

	/**
	 * Called before the click listeners on every click, with the style's view id.
	 */
	private TabButtonListener mSelectionChangedListener = null;

	/**
	 * -1 means no neighbour, in which case LAYOUT_ALIGN_LEFT or LAYOUT_ALIGN_RIGHT adds no
	 * horizontal rule.
	 */
	public int mLeftId = -1;
	public int mRightId = -1;

	public TabButton (Context context){
		super(context);
		mCtx = context;
		init(false);

	}

	public TabButton (Context context,Boolean isMarquee) {
		super(context);
		mCtx = context;
		init(isMarquee);
	}

	/**
	 * Builds the label and wires the default click action and touch handling; the style sheet
	 * starts empty and nothing is drawn from it until renderTabButton runs.
	 */
	private void init(Boolean isMarquee){
		mIsSelect = false;

		FrameLayout.LayoutParams mllp = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mllp.gravity = Gravity.CENTER;
		mStyle = new TabButtonStyleSheet(mCtx);

		// Marquee text scrolls only while the label is focused or selected, hence the focus flags;
		// a repeat limit of -1 keeps it scrolling indefinitely.
		if(isMarquee){
			mLabel = new MarqueeButton(mCtx);
			mLabel.setFocusable(true);
			mLabel.setFocusableInTouchMode(true);
			mLabel.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			mLabel.setMarqueeRepeatLimit(-1);
			if(mLabel.isFocused()){
				mLabel.requestFocus(8);
			}
		}else{
			mLabel = new Button(mCtx);
			mLabel.setEllipsize(TextUtils.TruncateAt.END);
		}
		mLabel.setSingleLine();
		// Clearing the Button's own background lets the frame's background, set by the render
		// methods, show through.
		mLabel.setBackgroundDrawable(null);
		addView(mLabel, mllp);

		// The default listener reads mStyle when the click happens, and it casts mCtx to
		// AppcloudActivity, so the button must live in that activity.
		mOnTabButtonClickListeners = new OnTabButtonClickListeners();
		mOnTabButtonClickListeners.add(new OnTabButtonClickListeners.OnTabButtonClickListener() {

			@Override
			public void run() {
				// The JavaScript callback does not run now; it is queued to run on the browser
				// after the next webview switch, which the href handling below may trigger.
				final String onClickCallback = mStyle.mOnClickCallback;
				if (null != onClickCallback) {
					((AppcloudActivity) mCtx).mBrowserDiv.onWebviewSwitchListeners
							.add(new OnWebviewSwitchListeners.OnWebviewSwitchListener() {
								@Override
								public void run() {
									((AppcloudActivity) mCtx).mBrowserDiv.loadJs(onClickCallback);
								}
							});
				}
				// Only this exact href goes to the back handler; any other value, including null,
				// goes to dealWithCommand together with the target.
				if ("internal:layout.goBackToWindow()".equals(mStyle.mHref)) {
					((AppcloudActivity) mCtx).mSchemaProcesser.back(mStyle.mHref);
				} else {
					((AppcloudActivity) mCtx).mSchemaProcesser.dealWithCommand(mStyle.mHref, mStyle.mTarget);
				}
			}
		});

		// Returning true for every event keeps the whole gesture, so UP and CANCEL arrive here
		// after a DOWN.
		this.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch( View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					mLastDownX = event.getRawX();
					mLastDownY = event.getRawY();
					// A selected button enters the pressed state only when mCanPressWhenSelect
					// allows it; setIsPress re-renders so press images show at once.
					if (!getIsSelect()) {
						setIsPress(true);
					} else if (getCanPressWhenSelect()) {
						setIsPress(true);
					}
				} else if (action == MotionEvent.ACTION_UP) {
					// A finger lifted outside the button does not click.
					if (mIsPress && new Rect(0, 0, v.getWidth(), v.getHeight())
							.contains((int) event.getX(), (int) event.getY())) {
						doClickAction();
					}
					// Reset after the click, so listeners run while the button still renders as
					// pressed.
					setIsPress(false);
				} else if (action == MotionEvent.ACTION_CANCEL) {
					// A cancelled gesture can still count as a click, under the two conditions
					// checked below.
					float x = event.getRawX();
					float y = event.getRawY();

					if (mIsPress) {
						// d0 is the cancel point's distance from the screen origin and d the
						// distance moved since DOWN. A click fires if d0 rounds down to 0, or if
						// the finger moved less than the touch slop and the point lies in the
						// view's visible screen rect. For example, DOWN at (100, 200) and CANCEL
						// at (103, 204) gives d = 5, a tap when the slop is larger and the point
						// is inside.
						int d0 = (int) Math.sqrt(Math.pow(x, 2)
								+ Math.pow(y, 2));
						float d = (float) Math.sqrt(Math.pow(x
								- mLastDownX, 2)
								+ Math.pow(y - mLastDownY, 2));
						if (d0 == 0 || (d < ViewConfiguration.getTouchSlop()
								&& pointInView(event.getRawX(), event.getRawY(), v))) {
							doClickAction();
						}
					}
					setIsPress(false);
				}

				return true;
			}
		});
	}

	/**
	 * Both the point and the rectangle are in screen coordinates, because getGlobalVisibleRect
	 * reports the view's visible area on screen.
	 */
	private boolean pointInView(float x, float y, View view) {
		Rect rect = new Rect();
		view.getGlobalVisibleRect(rect);
		return rect.contains((int) x, (int) y);
	}

	/**
	 * The selection listener sees the change before the click listeners dispatch the href.
	 */
	private void doClickAction(){
		if (null != mSelectionChangedListener) {
			mSelectionChangedListener.onTabSelectionChanged(mStyle.mViewId);
		}
		mOnTabButtonClickListeners.run();
	}

	/**
	 * Always intercepting means the label child never receives touch events; its pressed and
	 * selected looks come only from setIsPress and setIsSelect.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}

	/**
	 * Returns whatever the style sheet's setJsonStyle returns; nothing is drawn until
	 * renderTabButton is called.
	 */
	public TabButtonStyleSheet preRenderTabButton(JSONObject jsonObj){
		return mStyle.setJsonStyle(jsonObj);
	}

	/**
	 * Colour comes before the background image pass, which clears the background and so replaces
	 * the colour. renderTabButtonCommon sets id, visibility, padding and header layout params
	 * last.
	 */
	public void renderTabButton(){		
		renderTabBtnBgColor();
		preRenderTabButtonBg();
		preRenderTabButtonIcon();
		renderTabButtonText();
		renderTabButtonCommon();
	}

	/**
	 * -2 marks an unset colour. A selected button uses mForeColor and an unselected one mBgColor;
	 * BUTTON_NO_BG buttons and unset colours leave the background unchanged.
	 */
	private void renderTabBtnBgColor() {
		if (-2 != this.mStyle.mForeColor && mStyle.mButtonType != BUTTON_NO_BG && getIsSelect()) {
			this.setBackgroundColor(this.mStyle.mForeColor);

		} else if (-2 != this.mStyle.mBgColor && mStyle.mButtonType != BUTTON_NO_BG && !getIsSelect()) {
			this.setBackgroundColor(this.mStyle.mBgColor);
		}
	}

	/**
	 * Picks the background for the current selected and pressed flags. Named local drawables are
	 * applied directly, cached bitmaps are scaled through renderTabButtonBg, and bitmaps missing
	 * from the cache are loaded asynchronously.
	 */
	public void preRenderTabButtonBg(){
		Bitmap bgBmp = null;
		Bitmap foreBmp = null;

		int bgImgCacheState = GlobalConst.MANIFEST_CACHE;
		int foreImgCacheState = GlobalConst.MANIFEST_CACHE;

		// Cleared first so an image from the previous state does not linger when the new state has
		// none.
		this.setBackgroundDrawable(null);

		// An unselected button with a local drawable background uses it directly and skips the
		// fore image, the press overlay and all async loads.
		if(mStyle.mButtonType != BUTTON_NO_BG && UrlParser.urlValid(mStyle.mBgImg)
				&& mStyle.mBgImg.startsWith(GlobalConst.LOCAL_DRAWABLE_PREFIX) && !getIsSelect()){//背景图所有状态共用，用选中状态的前景图覆盖
			String identifier = mStyle.mBgImg.substring(GlobalConst.LOCAL_DRAWABLE_PREFIX.length());
			Drawable drawable = ApplicationUtils.getDrawableByName(mCtx, identifier);
			this.setBackgroundDrawable(drawable);
		}else{
			if(mStyle.mButtonType != BUTTON_NO_BG && UrlParser.urlValid(mStyle.mBgImg)){
				bgBmp = ImageCache.getInstance(mCtx).getBitmap(mStyle.mBgImg);
				if(!getIsSelect()){
					renderTabButtonBg(bgBmp);
				}
			}

			// A selected button with a local background drawable shows that drawable; only
			// otherwise are the fore image, press overlay and network loads considered.
			if (mStyle.mButtonType != BUTTON_NO_BG && mStyle.mBgImg != null
					&& mStyle.mBgImg.startsWith(GlobalConst.LOCAL_DRAWABLE_PREFIX) && getIsSelect()) {
				String identifier = mStyle.mBgImg.substring(GlobalConst.LOCAL_DRAWABLE_PREFIX.length());
				Drawable drawable = ApplicationUtils.getDrawableByName(mCtx, identifier);
				this.setBackgroundDrawable(drawable);
			} else {
				if (mStyle.mButtonType != BUTTON_NO_BG && mStyle.mForeImg != null && mStyle.mForeImg.length() > 0) {
					foreBmp = ImageCache.getInstance(mCtx).getBitmap(mStyle.mForeImg);
					if (getIsSelect()) {
						renderTabButtonBg(foreBmp);
					}
				}

				// Pressing adds the comm_btn_bg02 overlay: alone when there is no background, or
				// layered on top of the current one. A background that is already a LayerDrawable
				// is left as it is.
				if (mIsPress && mStyle.mButtonType != BUTTON_NO_BG) {
					Drawable drawable_old = this.getBackground();
					if(!(drawable_old instanceof LayerDrawable)){
						if(drawable_old == null){
							this.setBackgroundDrawable(mCtx.getResources().getDrawable(R.drawable.comm_btn_bg02));
						}else{
							Drawable drawables[] = new Drawable[2];
							drawables[0] = drawable_old;
							drawables[1] = mCtx.getResources().getDrawable(R.drawable.comm_btn_bg02);
							LayerDrawable layerDrawable = new LayerDrawable(drawables);
							this.setBackgroundDrawable(layerDrawable);
						}
					}
				}

				// 上面代码执行完毕之后，bgBmp 可能未空
				if ((mStyle.mButtonType == BUTTON_NO_BG || bgBmp != null)
						&& bgImgCacheState == GlobalConst.MANIFEST_CACHE) {
					// do nothing
				} else {
					// Both cache-state variables stay MANIFEST_CACHE, so this load starts whenever
					// the type is not BUTTON_NO_BG and bgBmp is null. The callback draws only if
					// the button is still unselected when the image arrives.
					AsyncImgLoad asyncImgLoad = new AsyncImgLoad(mCtx, null, true , 0, 0,
							false, new AsyncNetTask.OnCompleteCallback() {

								@Override
								public void onComplete(Object result, Object target) {
									Bitmap srcBmp =  (Bitmap) result;
									if(srcBmp != null && !getIsSelect()){
										renderTabButtonBg(srcBmp);
									}
								}
							});
					asyncImgLoad.execute(mStyle.mBgImg);
				}

				if ((mStyle.mButtonType == BUTTON_NO_BG || foreBmp != null)
						&& foreImgCacheState == GlobalConst.MANIFEST_CACHE) {
					// do nothing
				} else {
					// Mirrors the background load but draws only while the button is selected, so
					// a late result does not overwrite the other state's image.
					AsyncImgLoad asyncImgLoad = new AsyncImgLoad(mCtx, null, true , 0, 0,
							false, new AsyncNetTask.OnCompleteCallback() {

								@Override
								public void onComplete(Object result, Object target) {
									Bitmap srcBmp =  (Bitmap) result;
									if(srcBmp != null && getIsSelect()){
										renderTabButtonBg(srcBmp);
									}
								}
							});
					asyncImgLoad.execute(mStyle.mForeImg);
				}
			}
		}
	}

	/**
	 * Estimated width: one sample glyph's width times mMaxEms + 1 (the count renderTabButtonText
	 * passes to setMaxEms), plus horizontal padding; side-by-side layouts also add the icon width
	 * and compound padding. With padding 10 + 10, glyph width 20 and mMaxEms 3, stacked layouts
	 * give 100; with a 24 px icon and a 4 px gap, side layouts give 128.
	 */
	public int computeContentWidth(){
		int w;
		if(mStyle.mTextAlign == TEXT_TOP || mStyle.mTextAlign == TEXT_BOTTOM){
			w = mStyle.mPadding.left + mStyle.mPadding.right
					+ GraphicsUtil.getFontWidth("\u6c57", mStyle.mFont.size)*(mStyle.mMaxEms+1);
		}else{
			w = mStyle.mPadding.left + mStyle.mPadding.right + mStyle.mIconWidth
					+ GraphicsUtil.getFontWidth("\u6c57", mStyle.mFont.size)*(mStyle.mMaxEms+1) 
					+ mStyle.mCompoundPadding;
		}
		return w;
	}

	/**
	 * Stacked layouts add a full font height to padding and icon height, side layouts only half of
	 * it (integer division). With padding 5 + 5, icon 30 and font height 16, that gives 56 stacked
	 * and 48 side by side.
	 */
	public int computeContentHeight(){
		int h;
		if(mStyle.mTextAlign == TEXT_TOP || mStyle.mTextAlign == TEXT_BOTTOM){
			h = mStyle.mPadding.top + mStyle.mPadding.bottom + mStyle.mIconHeight
					+ GraphicsUtil.getFontHeight(mStyle.mFont.size);
		}else{
			h = mStyle.mPadding.top + mStyle.mPadding.bottom + mStyle.mIconHeight
					+ GraphicsUtil.getFontHeight(mStyle.mFont.size)/2;
		}
		return h;
	}

	/**
	 * Slide-menu items clip the bitmap to the computed content box. Other buttons pass width 0 and
	 * a height to getAppropriateBmp: mMinHeight, or the computed content height when mMinHeight is
	 * 0 or less.
	 */
	public void renderTabButtonBg(Bitmap bitmap){
		if(mStyle.mIdentifier == GlobalConst.UI_ITEM_SLIDEMENU){
			int bgHeight = computeContentHeight();
			int bgWidth = computeContentWidth();
			Bitmap clipBmp = GraphicsUtil.clipImage(bitmap, bgWidth , bgHeight);
			this.setBackgroundDrawable(new BitmapDrawable(mCtx.getResources(), clipBmp));
		}else{
			int bgHeight = mStyle.mMinHeight;
			if(bgHeight <= 0)
				bgHeight = computeContentHeight();
			Bitmap scaledBmp = GraphicsUtil.getAppropriateBmp(bitmap, 0, bgHeight);
			this.setBackgroundDrawable(new BitmapDrawable(mCtx.getResources(), scaledBmp));
		}
	}

	/**
	 * ColorStateList uses the first spec that matches, so the selected spec must come first; the
	 * empty spec matches any state and supplies the normal colour.
	 */
	public static ColorStateList createColorStateList(int normal, int pressed){
		int[] colors = new int[]{pressed, normal};
		int[][] states = new int[2][];
		states[0] = new int[]{android.R.attr.state_selected};
		states[1] = new int[]{};
		return new ColorStateList(states, colors);
	}

	/**
	 * Label padding is zeroed because renderTabButtonCommon puts the style padding on the frame
	 * instead.
	 */
	public void renderTabButtonText(){
		//no pressed color
		mLabel.setTextColor(createColorStateList(mStyle.mTextColor, mStyle.mTextActiveColor));
		if(mStyle.mTextShadow != null){
			mLabel.setShadowLayer(mStyle.mTextShadow.radius, mStyle.mTextShadow.dx,
					mStyle.mTextShadow.dy, mStyle.mTextShadow.color);
		}
		if(mStyle.mFont != null){
			mLabel.setTextSize(mStyle.mFont.size);
			mLabel.setTypeface(Typeface.create(mStyle.mFont.face, mStyle.mFont.style));
		}
		// One more em than mMaxEms, the same count computeContentWidth uses.
		mLabel.setMaxEms(mStyle.mMaxEms+1);
		if(mStyle.mText != null){
			mLabel.setText(mStyle.mText);
		}
		// 设置Compound padding
		mLabel.setCompoundDrawablePadding(mStyle.mCompoundPadding);
		mLabel.setPadding(0, 0, 0, 0);
		mLabel.setGravity(Gravity.CENTER);

		if (mStyle.mMinHeight > 0) {// 最小高度
			mLabel.setMinHeight(mStyle.mMinHeight);
		}
	}

	/**
	 * Chooses the icon for the current state: mIcon when idle, mToggleIcon when selected,
	 * mClickIcon when pressed and unselected. Local drawables are placed directly, cached bitmaps
	 * are scaled through renderTabButtonIcon, and missing bitmaps are loaded asynchronously.
	 */
	public void preRenderTabButtonIcon(){
		Bitmap iconNormal = null;
		Bitmap foreIcon = null;
		Bitmap pressIcon = null;

		// When mIcon is a local drawable, the toggle and click icons are not examined at all,
		// since their handling sits in the else branch.
		if (UrlParser.urlValid(mStyle.mIcon)
				&& mStyle.mIcon.startsWith(GlobalConst.LOCAL_DRAWABLE_PREFIX)) {
			String identifier = mStyle.mIcon
					.substring(GlobalConst.LOCAL_DRAWABLE_PREFIX.length());
			Drawable drawable = ApplicationUtils.getDrawableByName(mCtx,
					identifier);
			if (drawable != null && !mIsPress && !getIsSelect() ) {
				setTextAlign(drawable);
			}
		}else{
			if(UrlParser.urlValid(mStyle.mIcon)){
				iconNormal = ImageCache.getInstance(mCtx).getBitmap(mStyle.mIcon);
				if (!getIsSelect() && !mIsPress && iconNormal != null) {
					renderTabButtonIcon(iconNormal);
				}
			}else if( mStyle.mIconWidth> 0 || mStyle.mIconHeight > 0 ){
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_unpress);
				if( bitmap != null && !mIsPress && !getIsSelect()){
					renderTabButtonIcon(bitmap);
				}
			}
			// Reached only when mIcon is not a local drawable; a local toggle drawable shows only
			// while selected.
			if (UrlParser.urlValid(mStyle.mToggleIcon)
					&& mStyle.mToggleIcon.startsWith(GlobalConst.LOCAL_DRAWABLE_PREFIX)) {
				String identifier = mStyle.mToggleIcon
						.substring(GlobalConst.LOCAL_DRAWABLE_PREFIX.length());
				Drawable drawable = ApplicationUtils.getDrawableByName(mCtx,
						identifier);
				if (drawable != null && getIsSelect() ) {
					setTextAlign(drawable);
				}
			} else {
				if(UrlParser.urlValid(mStyle.mToggleIcon)){
					foreIcon = ImageCache.getInstance(mCtx).getBitmap(mStyle.mToggleIcon);
					if (getIsSelect() && foreIcon != null) {
						renderTabButtonIcon(foreIcon);
					}
				}

				// Press icons apply only to unselected buttons; the async loads below run only
				// when neither the toggle nor the click icon is a local drawable.
				if (UrlParser.urlValid(mStyle.mClickIcon)
						&& mStyle.mClickIcon.startsWith(GlobalConst.LOCAL_DRAWABLE_PREFIX)) {
					String identifier = mStyle.mClickIcon
							.substring(GlobalConst.LOCAL_DRAWABLE_PREFIX.length());
					Drawable drawable = ApplicationUtils.getDrawableByName(mCtx,
							identifier);
					if (drawable != null && mIsPress && !getIsSelect()) {
						setTextAlign(drawable);
					}
				}else{
					if(UrlParser.urlValid(mStyle.mClickIcon)){
						pressIcon = ImageCache.getInstance(mCtx).getBitmap(mStyle.mClickIcon);
						if ( !getIsSelect() && mIsPress && pressIcon != null) {
							renderTabButtonIcon(pressIcon);
						}
					}

					// Each load starts when its bitmap did not come from the cache, including when
					// the URL was invalid and no lookup ran; each callback checks the state when
					// its image arrives.
					if( iconNormal == null ){
						AsyncImgLoad asyncImgLoad = new AsyncImgLoad(mCtx, null, iconNormal == null , 0, 0,
								false, new AsyncNetTask.OnCompleteCallback() {

									@Override
									public void onComplete(Object result, Object target) {
										Bitmap srcBmp =  (Bitmap) result;
										// Checks only that the button is unselected, not whether
										// it is pressed.
										if(srcBmp != null && !getIsSelect()){
											renderTabButtonIcon(srcBmp);
										}
									}
								});

						asyncImgLoad.execute(mStyle.mIcon);

					}

					if( foreIcon == null ){
						AsyncImgLoad asyncImgLoad = new AsyncImgLoad(mCtx, null, foreIcon == null , 0, 0,
								false, new AsyncNetTask.OnCompleteCallback() {

									@Override
									public void onComplete(Object result, Object target) {
										Bitmap srcBmp =  (Bitmap) result;
										if(srcBmp != null && getIsSelect()){
											renderTabButtonIcon(srcBmp);
										}
									}
								});
						asyncImgLoad.execute(mStyle.mToggleIcon);
					}

					if( pressIcon == null ){
						AsyncImgLoad asyncImgLoad = new AsyncImgLoad(mCtx, null, pressIcon == null , 0, 0,
								false, new AsyncNetTask.OnCompleteCallback() {

									@Override
									public void onComplete(Object result, Object target) {
										Bitmap srcBmp =  (Bitmap) result;
										// Checks only the pressed flag.
										if(srcBmp != null && mIsPress){
											renderTabButtonIcon(srcBmp);
										}
									}
								});
						asyncImgLoad.execute(mStyle.mClickIcon);
					}
				}
			}
		}
	}

	/**
	 * Scales to the configured icon size, then passes the drawable to setTextAlign, which picks
	 * its side of the label.
	 */
	public void renderTabButtonIcon(Bitmap icon){
		Bitmap scaledBmp = GraphicsUtil.getAppropriateBmp(icon, mStyle.mIconWidth, mStyle.mIconHeight);
		BitmapDrawable drawable = new BitmapDrawable(mCtx.getResources(), scaledBmp);
		drawable.setAntiAlias(true);
		setTextAlign(drawable);
	}

	/**
	 * The params built here are RelativeLayout params, so header and back buttons must sit in a
	 * RelativeLayout; other buttons keep whatever params their parent gave them.
	 */
	public void renderTabButtonCommon(){
		if (mStyle.mIdentifier == GlobalConst.UI_ITEM_HEADER || mStyle.mButtonType == BUTTON_BACK) {
			RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			switch (mStyle.mLayout) {
			case LAYOUT_LEFT:
				llp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				break;
			case LAYOUT_RIGHT:
				llp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				break;
			case LAYOUT_CENTER:
				llp.addRule(RelativeLayout.CENTER_IN_PARENT);
				break;
			case LAYOUT_ALIGN_LEFT:
				if (-1 != mLeftId) {
					llp.addRule(RelativeLayout.RIGHT_OF, mLeftId);
				}
				break;
			case LAYOUT_ALIGN_RIGHT:
				if (-1 != mRightId) {
					llp.addRule(RelativeLayout.LEFT_OF, mRightId);
				}
				break;
			default:
				break;
			}
			// 设置Margin与padding在Rule添加之后
			if (mStyle.mMargin != null) {
				llp.setMargins(mStyle.mMargin.left, mStyle.mMargin.top,
						mStyle.mMargin.right, mStyle.mMargin.bottom);
			}
			// Added for every placement, so header and back buttons are always vertically centred.
			llp.addRule(RelativeLayout.CENTER_VERTICAL);
			setLayoutParams(llp);
		}

		/*******公有属性设置位置不限******/
		this.setId(mStyle.mViewId); // 按钮的id
		this.setVisibility(mStyle.mVisible ? View.VISIBLE : View.GONE); // 是否显示
		if (mStyle.mPadding != null) {// 设置Padding
			this.setPadding(mStyle.mPadding.left, mStyle.mPadding.top,
					mStyle.mPadding.right, mStyle.mPadding.bottom);
		}
	}

	/**
	 * Sizes the drawable to its intrinsic bounds, then attaches it on the side opposite the text.
	 * Gravity changes write straight into the label's existing FrameLayout params.
	 */
	public void setTextAlign(Drawable drawable) {
		if (drawable != null) {
			FrameLayout.LayoutParams fLayoutParams = (FrameLayout.LayoutParams) mLabel.getLayoutParams();
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			int hStart = 0;
			switch (this.mStyle.mTextAlign) {
			case TEXT_TOP:
				if (this.mStyle.mText == null) {
					// With no text, the icon moves up by half a font height.
					hStart = (int) (GraphicsUtil.getFontHeight(this.mStyle.mFont.size) * 0.5);
					drawable.setBounds(0, 0 - hStart, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight() - hStart);
				}
				mLabel.setCompoundDrawables(null, null, null, drawable);
				break;
			case TEXT_LEFT:
			case TEXT_CENTER:
				mLabel.setCompoundDrawables(null, null, drawable, null);
				fLayoutParams.gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
				break;
			case TEXT_BOTTOM:{
				int hSpace = 0;
				// Leftover vertical space is min height minus font height, icon height when there
				// is text, both paddings and the gap; half of it, if positive, pushes the icon
				// down. For mMinHeight 100, font 20, icon 40, padding 10 + 10 and gap 4, hSpace is
				// 16 and the icon moves down 8.
				hSpace = mStyle.mMinHeight// 最小高度
						- GraphicsUtil.getHeightDimension(mStyle.mFont.size)// 字体
						- (mStyle.mText != null ? drawable.getIntrinsicHeight() : 0) // 图片
						- mStyle.mPadding.top - mStyle.mPadding.bottom// padding
						- mStyle.mCompoundPadding;// 图文间隔
				if (hSpace > 0) {
					hStart = hSpace / 2;
				}
				drawable.setBounds(new Rect(0, hStart, drawable
						.getIntrinsicWidth(), drawable.getIntrinsicHeight()
						+ hStart));
				mLabel.setCompoundDrawables(null, drawable, null, null);
			}
			break;
			case TEXT_RIGHT:
			{
				mLabel.setCompoundDrawables(null, null, drawable, null);
				fLayoutParams.gravity = Gravity.CENTER_VERTICAL|Gravity.LEFT;
				if(mStyle.mText == null)
				{
					// Without text, the icon moves right by half a glyph width.
					hStart = (int) (GraphicsUtil.getFontWidth("\u6c57", mStyle.mFont.size) * 0.5);
					drawable.setBounds(hStart, 0, drawable.getIntrinsicWidth()+hStart, drawable.getIntrinsicHeight());
				}
				// This left-side call replaces the right-side one above, so the icon ends up left
				// of the text.
				mLabel.setCompoundDrawables(drawable, null, null, null);
			}
			break;
			default:
				break;
			}
		}
	}

	public void setLeftId(int id) {
		this.mLeftId = id;
	}

	public void setRightId(int id) {
		this.mRightId = id;
	}

	public boolean getIsSelect() {
		return mIsSelect;
	}
	/**
	 * Only a real change does work: the label's selected flag switches its text colour through the
	 * ColorStateList, and the full re-render is posted to mHandler rather than run inline.
	 */
	public void setIsSelect(boolean isSelect) {
		if (mIsSelect != isSelect) {
			mIsSelect = isSelect;
			mLabel.setSelected(mIsSelect);
			mHandler.sendEmptyMessage(0);
		}
	}
	/**
	 * Unlike setIsSelect, this re-renders synchronously, inside the touch callback.
	 */
	public void setIsPress(boolean mIsPress) {
		if (this.mIsPress != mIsPress) {
			this.mIsPress = mIsPress;
			this.mLabel.setPressed(mIsPress);
			renderTabButton();
		}
	}
	public boolean getCanPressWhenSelect() {
		return mCanPressWhenSelect;
	}
	public void setCanPressWhenSelect(boolean mCanPressWhenSelect) {
		this.mCanPressWhenSelect = mCanPressWhenSelect;
	}

	/**
	 * A full re-render runs only when the style had no text before, because setTextAlign places
	 * the icon differently with and without text; replacing existing text only updates the label.
	 */
	public void setText(String text){
		boolean reRender = false;
		if(mStyle.mText == null){
			reRender = true;
		}
		mStyle.mText = text;
		mLabel.setText(text);
		if(reRender){
			renderTabButton();
		}
	}

	/**
	 * Reads the label, which can differ from mStyle.mText when the style changes without a render.
	 */
	public String getText(){
		return mLabel.getText().toString();
	}

	public void setTabSelectionChangedListener(TabButtonListener listener) {
		mSelectionChangedListener = listener;
	}

	/**
	 * Created without a Looper argument, so it is bound to the looper of the thread that built the
	 * button; message 0 runs renderTabButton there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				renderTabButton();
				break;
			default:
				break;
			}
		}
	};
}
