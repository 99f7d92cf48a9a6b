/*
 * Gives every native panel the activity, the activity's layout and a flag recording whether its
 * attributes were set once; subclasses supply the module name.
 */
package com.obvanex.appcloud.core.appui.clazz;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.ModuleInterface;
import com.obvanex.appcloud.core.layout.Layout;

/**
 * Base of the native panels. The constructor only keeps the activity and its layout and touches no
 * view, so a module may be built off the UI thread.
 */
public abstract class UIModule implements ModuleInterface {

	protected AppcloudActivity mActivity;
	/** The activity's layout; set before the subclass constructor runs. */
	protected Layout mLayout;

	/**
	 * False until setAttributeSetOnce is called; this class only stores the flag for
	 * ModuleInterface callers.
	 */
	private boolean mAttributeSetOnce = false;

	public UIModule(AppcloudActivity activity) {
		mActivity = activity;
		mLayout = activity.mLayout;
	}

	@Override
	public abstract String getModuleName();

	@Override
	public void setAttributeSetOnce(boolean attributeSetOnce) {
		mAttributeSetOnce = attributeSetOnce;
	}

	@Override
	public boolean isAttributeSetOnce() {
		return mAttributeSetOnce;
	}
}
