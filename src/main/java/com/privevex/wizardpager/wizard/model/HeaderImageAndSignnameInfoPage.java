/*
 * Wizard page for a header image path and a signature text, both seeded from UserBasicInfo at
 * construction; the review lists the image first, flagged as an image item, then the signature,
 * and the page completes only when both strings are non-null and non-empty.
 */
package com.privevex.wizardpager.wizard.model;

import android.support.v4.app.Fragment;

import com.privevex.wizardpager.wizard.ui.HeaderImageAndSignnameInfoFragment;

import java.util.ArrayList;

public class HeaderImageAndSignnameInfoPage extends Page{
	public static final String HEADER_IMAGE_DATA_KEY = "headerimage";
	public static final String SIGN_NAME_INFO = "signname";
	
	public HeaderImageAndSignnameInfoPage(ModelCallbacks callbacks, String title){
		super(callbacks,title);
		// This reads userHeaderImage, the local path field, not userHeaderImageUrl, so only a
		// locally stored image pre-fills the page.
		if(UserBasicInfo.getInstance().userHeaderImage!= null)
			mData.putString(HEADER_IMAGE_DATA_KEY, UserBasicInfo.getInstance().userHeaderImage);
		if(UserBasicInfo.getInstance().userSignname != null)
			mData.putString(SIGN_NAME_INFO, UserBasicInfo.getInstance().userSignname);		
	}	
	
	@Override
	public Fragment createFragment() {
		return HeaderImageAndSignnameInfoFragment.create(getKey());
	}

	@Override
	public void getReviewItems(ArrayList<ReviewItem> dest) {
		ReviewItem imageViewItem = new ReviewItem("头像", mData.getString(HEADER_IMAGE_DATA_KEY),
				getKey(), -1); 
		imageViewItem.setImage(true);
		dest.add(imageViewItem);
		dest.add(new ReviewItem("签名", mData.getString(SIGN_NAME_INFO), getKey(), -1));
	}

	@Override
	public boolean isCompleted(){
		// Same test that TextUtils.isEmpty gives the other pages, written out: a null or
		// zero-length value under either key fails.
		return ((mData.getString(HEADER_IMAGE_DATA_KEY) != null) && (mData.getString(HEADER_IMAGE_DATA_KEY).length() != 0)
				&&(mData.getString(SIGN_NAME_INFO) != null) && (mData.getString(SIGN_NAME_INFO).length() != 0));
	}
	
}
