package com.obvanex.appcloud.core.appui;

/**
 * A native UI module: it is known by its module name, and its attributes may be set only once.
 */
public interface ModuleInterface {

	String getModuleName();

	void setAttributeSetOnce(boolean attributeSetOnce);

	boolean isAttributeSetOnce();
}
