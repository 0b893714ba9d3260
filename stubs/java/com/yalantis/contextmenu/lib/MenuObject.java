// Stand-in for the yalantis context menu's MenuObject: one menu row's title and image (a drawable,
// a bitmap or a drawable resource, tried in that order).
package com.yalantis.contextmenu.lib;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class MenuObject {
	private String mTitle = "";
	private int mResource;
	private Bitmap mBitmap;
	private Drawable mDrawable;

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setResource(int resource) {
		mResource = resource;
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public void setDrawable(Drawable drawable) {
		mDrawable = drawable;
	}

	void showImage(ImageView view) {
		if (mDrawable != null) {
			view.setImageDrawable(mDrawable);
		} else if (mBitmap != null) {
			view.setImageBitmap(mBitmap);
		} else if (mResource != 0) {
			view.setImageResource(mResource);
		}
	}
}
