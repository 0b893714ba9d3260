package com.privevex.wizardpager.wizard.model;

/**
 * One line of the review step: a title, the answer shown for it, and the key of the page that
 * asked for it. An image item carries a local file path as its value. Items are shown in the
 * order the pages add them, so the weight (-1 from every page) orders nothing.
 */
public class ReviewItem {
	private String mTitle;
	private String mDisplayValue;
	private String mPageKey;
	private boolean mImage = false;

	public ReviewItem(String title, String displayValue, String pageKey, int weight) {
		mTitle = title;
		mDisplayValue = displayValue;
		mPageKey = pageKey;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDisplayValue() {
		return mDisplayValue;
	}

	public String getPageKey() {
		return mPageKey;
	}

	public boolean isImage() {
		return mImage;
	}

	public void setImage(boolean image) {
		mImage = image;
	}
}
