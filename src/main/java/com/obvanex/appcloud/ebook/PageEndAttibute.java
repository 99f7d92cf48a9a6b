/*
 * Plain bean with getters and setters for one end-page button's link, label and visibility flag;
 * Serializable with a fixed serialVersionUID so it can travel as an Intent extra.
 */
package com.obvanex.appcloud.ebook;

import java.io.Serializable;

/**
 * 电子书结束页上一个按钮的属性(地址、文字、是否显示), 随 Intent 传给阅读界面.
 */
public class PageEndAttibute implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mBookOptHref;
	private String mBookOptName;
	/** 1 为显示 */
	private int mVisible;

	public PageEndAttibute() {
	}

	public String getBookOptHref() {
		return mBookOptHref;
	}

	public void setBookOptHref(String href) {
		this.mBookOptHref = href;
	}

	public String getBookOptName() {
		return mBookOptName;
	}

	public void setBookOptName(String name) {
		this.mBookOptName = name;
	}

	public int getVisible() {
		return mVisible;
	}

	public void setVisible(int visible) {
		this.mVisible = visible;
	}
}
