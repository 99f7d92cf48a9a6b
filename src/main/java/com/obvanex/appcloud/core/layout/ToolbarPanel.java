/*
 * Base of the toolbar panels. It keeps the activity, its layout and a style sheet built up from
 * JSON, and provides the static helpers the panels share. findColumn and findCorrespondingBtnByKey
 * map a URL to a button, either by the same URL or by a key parameter in the button's href.
 * applyBarStyle and applyBackground turn the style into visibility, height and background on a
 * view. Subclasses call setAttribute and then style their root; setContent rebuilds the buttons.
 */
package com.obvanex.appcloud.core.layout;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.style.ToolbarPannelStyleSheet;
import com.obvanex.appcloud.net.AsyncImgLoad;
import com.obvanex.appcloud.net.AsyncNetTask;
import com.obvanex.appcloud.util.ApplicationUtils;
import com.obvanex.appcloud.util.GlobalConst;
import com.obvanex.appcloud.util.ImageCache;
import com.obvanex.appcloud.util.UrlParser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the toolbar panels (header, footer, share bar, menu popup). It is not a view itself: it
 * holds a root view that its API attaches to the layout, and the toolbar style read from JSON.
 */
public abstract class ToolbarPanel {

	/**
	 * Told by the browser which URL it is about to show, so a panel can select the matching tab.
	 * uniKey names the URL parameter that identifies a column.
	 */
	public interface OnTabChangedByUrlListener {
		void tabChangedByUrl(String url, String uniKey);
	}

	protected AppcloudActivity mCtx;
	// the activity's layout, used as the anchor of popups
	protected Layout mLayout;
	protected ToolbarPannelStyleSheet mStyle;
	private View mRootView;

	public ToolbarPanel(AppcloudActivity ctx) {
		mCtx = ctx;
		// Read once here, so later changes to the activity's field are not seen.
		mLayout = ctx.mLayout;
		mStyle = new ToolbarPannelStyleSheet(ctx);
	}

	public void setRootView(View v) {
		mRootView = v;
	}

	/**
	 * Null until the subclass constructor calls setRootView.
	 */
	public View getRootView() {
		return mRootView;
	}

	/**
	 * Layers the given toolbar keys over the current style. Subclasses call this first and then
	 * apply mStyle.
	 */
	public void setAttribute(JSONObject attrs) {
		if (attrs != null) {
			mStyle.setJsonStyle(attrs);
		}
	}

	/**
	 * Builds the panel's buttons from the full button list. Called again with the whole list
	 * whenever a page restyles a button, so it must rebuild, not append.
	 */
	public abstract void setContent(JSONArray content);

	/**
	 * Does nothing by default, so operations sent to a panel that does not override it are
	 * ignored.
	 */
	public void receiveOpt(JSONObject jsObj) {

	}

	public abstract String getModuleName();

	/**
	 * The first button whose href carries the URL parameter uniKey with the value targetKey, or
	 * null.
	 */
	public static TabButton findCorrespondingBtnByKey(List<TabButton> buttons, String uniKey, String targetKey) {
		// A null key matches nothing, so URLs without the parameter never pick a button.
		if (targetKey != null) {
			for (TabButton btn : buttons) {
				String href = btn.mStyle.mHref;
				// Calling equals on targetKey also copes with an href that lacks the parameter,
				// whose value is null.
				if (href != null && targetKey.equals(UrlParser.urlParams(href).get(uniKey))) {
					return btn;
				}
			}
		}
		return null;
	}

	/**
	 * The viewId of the button that opens url: the same URL, or failing that the same node name
	 * (BrowserDiv.URL_NODE_KEY). -1 when no button matches.
	 */
	static int findColumn(List<TabButton> buttons, String url) {
		if (url == null) {
			return -1;
		}
		// Every button is tried for the same URL before any key match, so an exact match on a
		// later button beats a key match on an earlier one.
		for (TabButton btn : buttons) {
			if (UrlParser.judgeUrlTheSame(url, btn.mStyle.mHref)) {
				return btn.mStyle.mViewId;
			}
		}
		String key = UrlParser.urlParams(url).get(BrowserDiv.URL_NODE_KEY);
		TabButton btn = findCorrespondingBtnByKey(buttons, BrowserDiv.URL_NODE_KEY, key);
		return btn == null ? -1 : btn.mStyle.mViewId;
	}

	/**
	 * Applies visibility, height and background of mStyle to a bar added to the top or bottom of
	 * the layout.
	 */
	protected void applyBarStyle(View root) {
		root.setVisibility(mStyle.mVisible ? View.VISIBLE : View.GONE);
		// A positive height is used as given; 0 or less lets the bar wrap its content.
		root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				mStyle.mHeight > 0 ? mStyle.mHeight : ViewGroup.LayoutParams.WRAP_CONTENT));
		applyBackground(mCtx, root, mStyle);
	}

	/**
	 * Background colour (-2 means none), then the background image: a bundled drawable named after
	 * GlobalConst.LOCAL_DRAWABLE_PREFIX, or a picture URL taken from the cache or loaded.
	 */
	@SuppressWarnings("deprecation")
	static void applyBackground(AppcloudActivity ctx, final View v, ToolbarPannelStyleSheet style) {
		// Any other value, including 0, is applied as the colour.
		if (style.mBgColor != -2) {
			v.setBackgroundColor(style.mBgColor);
		}
		// When urlValid rejects the image, only the colour is applied.
		if (!UrlParser.urlValid(style.mBgImg)) {
			return;
		}
		if (style.mBgImg.startsWith(GlobalConst.LOCAL_DRAWABLE_PREFIX)) {
			String identifier = style.mBgImg.substring(GlobalConst.LOCAL_DRAWABLE_PREFIX.length());
			v.setBackgroundDrawable(ApplicationUtils.getDrawableByName(ctx, identifier));
			return;
		}
		Bitmap bmp = ImageCache.getInstance(ctx).getBitmap(style.mBgImg);
		if (bmp != null) {
			v.setBackgroundDrawable(new BitmapDrawable(ctx.getResources(), bmp));
		} else {
			// The view is captured as final so the loader's callback, which runs later, sets the
			// background on it; a null result leaves only the colour.
			new AsyncImgLoad(ctx, null, true, 0, 0, false, new AsyncNetTask.OnCompleteCallback() {

				@Override
				public void onComplete(Object result, Object target) {
					if (result != null) {
						v.setBackgroundDrawable(new BitmapDrawable(v.getResources(), (Bitmap) result));
					}
				}
			}).execute(style.mBgImg);
		}
	}
}
