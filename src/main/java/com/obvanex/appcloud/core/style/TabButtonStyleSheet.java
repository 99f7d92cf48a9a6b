/*
 * Parses a JSON style object into the public fields that describe one tab or toolbar button:
 * identity and target data, callbacks, colors, images, text, icons, and box metrics such as
 * padding, margin, shadows, font, border and minimum height. setJsonStyle passes lengths through
 * GraphicsUtil.getDimension and color strings through GlobalConst.parseHexStr, and uses most
 * fields' current values as fallbacks, so repeated calls can layer one style over another. clone
 * copies the public fields by reflection into a new sheet bound to the same context.
 */
package com.obvanex.appcloud.core.style;

import android.content.Context;

import com.obvanex.appcloud.util.GlobalConst;
import com.obvanex.appcloud.util.GraphicsUtil;
import com.obvanex.appcloud.util.JSONUtil;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabButtonStyleSheet {
	public boolean mSingleton = false;
	public int mIdentifier = -1;
	public int mType = -1;
	public int mContext = -1;
	public String mHref = null;
	public String mTarget = null;
	public String mDefault_target = null;
	public String mOnClickCallback = null;
	public String mOnLoseFocusCallback = null;
	public int mButtonType = 0;
	/**
	 * Color fields start at -2; mBgColor and mForeColor change only when their key is present.
	 */
	public int mBgColor = -2;
	public int mForeColor = -2;
	public String mBgImg = null;
	public String mText = null;
	public int mTextColor = -1;
	public int mTextActiveColor = -1;
	public int mTextAlign = 5;
	public int mLayout = 1;
	public int mViewId = -1;
	public boolean mVisible = false;

	public String mIcon = null;
	public String mClickIcon = null;
	public String mToggleIcon = null;

	public String mForeImg = null;

	// for text view
	public int mMaxEms = 9;
	private final Context mCtx;

	public Boundary mPadding = null;

	public Boundary mMargin = null;

	public TextShadow mTextShadow = null;

	public BoxShadow mBoxShadow = null;

	public int mIconHeight = 0;

	public int mIconWidth = 0;

	public FontBase mFont = null;

	public Border mBorder = null;

	public int mMinHeight = -1;

	public static final int COMPOUNDPADDING_FOOTER_DEFAULT = 2;
	public static final int COMPOUNDPADDING_SIDE_DEFAULT = 6;
	public int mCompoundPadding;

	public static class Boundary {
		public int top;
		public int right;
		public int bottom;
		public int left;
	}

	/**
	 * Not static, unlike the other nested types, so each instance belongs to an enclosing sheet;
	 * radius starts at -1 until a textShadow array is parsed.
	 */
	public class TextShadow {
		public float radius = -1f;
		public float dx;
		public float dy;
		public int color;
	}

	public static class BoxShadow {
		public float radius;
		public float dx;
		public float dy;
		public int color;
	}

	public static class Border {
		public int radius;
		public int width;
		// border-color
		public Boundary color = null;
	}

	public static class FontBase {
		public String face;
		public int size = 12;
		public int style;
	}

	public TabButtonStyleSheet(Context context) {
		mCtx = context;
	}

	/**
	 * A null argument leaves every field unchanged; the sheet itself is returned so calls can be
	 * chained.
	 */
	public TabButtonStyleSheet setJsonStyle(JSONObject jsonObj) {
		if (jsonObj != null) {
			mSingleton = JSONUtil.getJSONBoolean(jsonObj, "singleton",
					mSingleton);
			mIdentifier = JSONUtil
					.getJSONInt(jsonObj, "identifier", mIdentifier);
			mType = JSONUtil.getJSONInt(jsonObj, "type", mType);
			mContext = JSONUtil.getJSONInt(jsonObj, "context", mContext);
			mViewId = JSONUtil.getJSONInt(jsonObj, "viewId", mViewId);
			// Without an identifier, type is used if it is non-negative, otherwise context:
			// identifier absent, type -1 and context 2 give 2.
			if (mIdentifier < 0) {
				if (mType >= 0)
					mIdentifier = mType;
				else
					mIdentifier = mContext;
			}

			mHref = JSONUtil.getJSONString(jsonObj, "href", mHref);
			mOnLoseFocusCallback = JSONUtil.getJSONString(jsonObj,
					"onLeaveCallback", mOnLoseFocusCallback);
			mTarget = JSONUtil.getJSONString(jsonObj, "target", mTarget);
			mDefault_target = JSONUtil.getJSONString(jsonObj,
					"default_target", mDefault_target);

			mOnClickCallback = JSONUtil.getJSONString(jsonObj,
					"onClickCallback", mOnClickCallback);
			mButtonType = JSONUtil.getJSONInt(jsonObj, "buttonType",
					mButtonType);

			if (jsonObj.has("bgColor"))
				mBgColor = GlobalConst.parseHexStr(JSONUtil.getJSONString(
						jsonObj, "bgColor", null));
			if (jsonObj.has("foreColor"))
				mForeColor = GlobalConst.parseHexStr(JSONUtil.getJSONString(
						jsonObj, "foreColor", null));

			mBgImg = JSONUtil.getJSONString(jsonObj, "bgImg", mBgImg);

			mText = JSONUtil.getJSONString(jsonObj, "text", mText);
			if (mText != null)
				mText = mText.trim();

			if (jsonObj.has("textColor"))
				mTextColor = GlobalConst.parseHexStr(JSONUtil.getJSONString(
						jsonObj, "textColor", null));

			if (jsonObj.has("textActiveColor")) {
				mTextActiveColor = GlobalConst.parseHexStr(JSONUtil
						.getJSONString(jsonObj, "textActiveColor", null));
			}

			// When the parsed active text color equals -2, the normal text color is reused.
			if (mTextActiveColor == -2)
				mTextActiveColor = mTextColor;
			mTextAlign = JSONUtil.getJSONInt(jsonObj, "textAlign", mTextAlign);

			mLayout = JSONUtil.getJSONInt(jsonObj, "layout", mLayout);

			mVisible = JSONUtil.getJSONBoolean(jsonObj, "visible", mVisible);

			mIcon = JSONUtil.getJSONString(jsonObj, "icon", mIcon);
			mToggleIcon = JSONUtil.getJSONString(jsonObj, "toggleIcon",
					mToggleIcon);
			// A missing clickIcon falls back to the toggle icon value.
			mClickIcon = JSONUtil.getJSONString(jsonObj, "clickIcon",
					mToggleIcon);
			mForeImg = JSONUtil.getJSONString(jsonObj, "foreImg", mBgImg);
			// A foreground image that is absent or shorter than four characters after trimming,
			// such as "a.p", is replaced by the background image.
			if (mForeImg == null || mForeImg.trim().length() < 4)
				mForeImg = mBgImg;

			// for text view
			mMaxEms = JSONUtil.getJSONInt(jsonObj, "maxEms", mMaxEms);
			// The icon-to-text gap defaults to 2 for footer items and 6 otherwise, before being
			// converted by getDimension.
			mCompoundPadding = GraphicsUtil.getDimension(JSONUtil.getJSONInt(jsonObj, "iconTextPadding",
					(mIdentifier == GlobalConst.UI_ITEM_FOOTER) ? COMPOUNDPADDING_FOOTER_DEFAULT
							: COMPOUNDPADDING_SIDE_DEFAULT));

			// The padding array is read as top, right, bottom, left, so it needs at least four
			// entries; header items get 5 extra on each side after conversion.
			if (jsonObj.has("padding")) {
				JSONArray jsonPadding = jsonObj.optJSONArray("padding");
				int[] padding = JSONUtil.getJSONIntArray(jsonPadding);
				if (padding != null) {
					mPadding = new Boundary();
					mPadding.top = GraphicsUtil.getDimension(padding[0]);
					mPadding.right = GraphicsUtil.getDimension(padding[1]);
					mPadding.bottom = GraphicsUtil.getDimension(padding[2]);
					mPadding.left = GraphicsUtil.getDimension(padding[3]);
					if (mContext == GlobalConst.UI_ITEM_HEADER) {
						mPadding.right += 5;
						mPadding.left += 5;
					}
				}
			}

			// Same top, right, bottom, left order and four-entry need as padding, without the
			// header adjustment.
			if (jsonObj.has("margin")) {
				JSONArray jsonMargin = jsonObj.optJSONArray("margin");
				int[] margin = JSONUtil.getJSONIntArray(jsonMargin);
				if (margin != null) {
					mMargin = new Boundary();
					mMargin.top = GraphicsUtil.getDimension(margin[0]);
					mMargin.right = GraphicsUtil.getDimension(margin[1]);
					mMargin.bottom = GraphicsUtil.getDimension(margin[2]);
					mMargin.left = GraphicsUtil.getDimension(margin[3]);
				}
			}

			// Shadow arrays are ordered color, dx, dy, radius; missing numbers fall back to 0.
			if (jsonObj.has("textShadow")) {
				JSONArray jsonTextShadow = JSONUtil.getJSONArray(jsonObj,
						"textShadow", null);
				if (jsonTextShadow != null) {
					mTextShadow = new TextShadow();
					mTextShadow.radius = JSONUtil.getJSONFloat(jsonTextShadow,
							3, 0f);
					mTextShadow.dx = JSONUtil
							.getJSONFloat(jsonTextShadow, 1, 0f);
					mTextShadow.dy = JSONUtil
							.getJSONFloat(jsonTextShadow, 2, 0f);
					mTextShadow.color = GlobalConst.parseHexStr(JSONUtil
							.getJSONString(jsonTextShadow, 0, null));
				}
			}

			if (jsonObj.has("boxShadow")) {
				JSONArray jsonboxShadow = JSONUtil.getJSONArray(jsonObj,
						"boxShadow", null);
				if (jsonboxShadow != null) {
					mBoxShadow = new BoxShadow();
					mBoxShadow.radius = JSONUtil.getJSONFloat(jsonboxShadow, 3,
							0f);
					mBoxShadow.dx = JSONUtil.getJSONFloat(jsonboxShadow, 1, 0f);
					mBoxShadow.dy = JSONUtil.getJSONFloat(jsonboxShadow, 2, 0f);
					mBoxShadow.color = GlobalConst.parseHexStr(JSONUtil
							.getJSONString(jsonboxShadow, 0, null));
				}
			}

			// Icon sizes are reset on every call, to 0 when their keys are absent.
			mIconHeight = GraphicsUtil.getDimension(JSONUtil.getJSONInt(jsonObj,
					"iconHeight", 0));
			mIconWidth = GraphicsUtil.getDimension(JSONUtil.getJSONInt(jsonObj,
					"iconWidth", 0));

			// Font array is face, size, style, with size defaulting to 12 and style to 0.
			if (jsonObj.has("font")) {
				JSONArray jsonFont = JSONUtil.getJSONArray(jsonObj, "font",
						null);
				if (jsonFont != null) {
					mFont = new FontBase();
					mFont.face = JSONUtil.getJSONString(jsonFont, 0, null);
					mFont.size = JSONUtil.getJSONInt(jsonFont, 1, 12);
					mFont.style = JSONUtil.getJSONInt(jsonFont, 2, 0);
				}
			}

			if (jsonObj.has("border")) {
				JSONArray jsonBorder = JSONUtil.getJSONArray(jsonObj, "border",
						null);
				if (jsonBorder != null) {
					// Array order is width, radius (default 12), then an object holding a
					// four-entry color array; without that array the color stays null.
					mBorder = new Border();
					mBorder.width = GraphicsUtil.getDimension(JSONUtil.getJSONInt(jsonBorder, 0, 0));
					mBorder.radius = GraphicsUtil.getDimension(JSONUtil.getJSONInt(jsonBorder, 1, 12));
					JSONArray array = JSONUtil.getJSONArray(jsonBorder.optJSONObject(2),
							"color", null);
					int[] colors = JSONUtil.getJSONIntArray(array);
					if (colors != null) {
						mBorder.color = new Boundary();
						mBorder.color.top = GraphicsUtil.getDimension(colors[0]);
						mBorder.color.right = GraphicsUtil.getDimension(colors[1]);
						mBorder.color.bottom = GraphicsUtil.getDimension(colors[2]);
						mBorder.color.left = GraphicsUtil.getDimension(colors[3]);
					}
				}
			}

			// Only overwritten when the key is present, so the -1 default or an earlier value
			// survives otherwise.
			if (jsonObj.has("minHeight")) {
				mMinHeight = GraphicsUtil.getDimension(JSONUtil.getJSONInt(jsonObj, "minHeight", -1));
			}
		}

		return this;
	}

	/**
	 * Field.set copies references, so the Boundary, shadow, font and border objects are shared
	 * with the copy. The two public static final constants are also in getFields; setting them
	 * throws, and the empty catch skips them.
	 */
	@Override
	public TabButtonStyleSheet clone() {
		TabButtonStyleSheet rtn = new TabButtonStyleSheet(mCtx);
		Field[] fields = this.getClass().getFields();
		for (int i = 0; i < fields.length; i++) {
			try {
				fields[i].set(rtn, fields[i].get(this));
			} catch (Exception e) {
			}
		}
		return rtn;
	}
}
