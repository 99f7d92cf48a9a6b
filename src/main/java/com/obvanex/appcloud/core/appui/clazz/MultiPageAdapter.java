/*
 * Serves a fixed list of views to a ViewPager, one page each, in list order. The list keeps every
 * view; the pager only adds them to its container and removes them again.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager adapter over a fixed list of views, one page per view in list order.
 */
public class MultiPageAdapter extends PagerAdapter {

	private List<View> mViews;

	public MultiPageAdapter(List<View> views) {
		mViews = views;
	}

	@Override
	public int getCount() {
		return mViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity works because instantiateItem returns the view itself as the page key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mViews.get(position);
		// A view kept by its panel (the play list) may still sit in an old parent.
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The view stays in the list, so the pager can add it again later.
		container.removeView((View) object);
	}
}
