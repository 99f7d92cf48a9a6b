/*
 * Pairs a style document's JSON text with the URL it was loaded from, as a Serializable value;
 * both are null after the no-argument constructor.
 */
package com.obvanex.appcloud.core.appui.beans;

import java.io.Serializable;

/**
 * 界面样式: a style document (JSON text) and the URL it came from.
 */
public class UIAttribute implements Serializable {
	/**
	 * Fixed, so serialized instances still read back after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;
	private String mUrl;
	private String mAttribute;

	public UIAttribute() {
	}

	public UIAttribute(String url, String attribute) {
		mUrl = url;
		mAttribute = attribute;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getAttribute() {
		return mAttribute;
	}

	public void setAttribute(String attribute) {
		mAttribute = attribute;
	}
}
