/*
 * Wizard page for a nickname and a password: each is seeded from the UserBasicInfo singleton when
 * present, edited through the fragment bound to this page's key, listed as its own review item and
 * required for completion.
 */
package com.privevex.wizardpager.wizard.model;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.privevex.wizardpager.wizard.ui.CustomerInfoFragment;

import java.util.ArrayList;

public class CustomerInfoPage extends Page {
	public static final String EMAIL_DATA_KEY = "email";
	public static final String NAME_DATA_KEY = "name";
	public static final String PASSWORD_DATA_KEY= "password";

	public CustomerInfoPage(ModelCallbacks callbacks, String title) {
		super(callbacks, title);
		// Each value is copied only when non-null, so a missing stored value leaves its key absent
		// from mData rather than set to null.
		if (UserBasicInfo.getInstance().userName != null)
			mData.putString(NAME_DATA_KEY,
					UserBasicInfo.getInstance().userName);
		if (UserBasicInfo.getInstance().userPasswd != null)
			mData.putString(PASSWORD_DATA_KEY,
					UserBasicInfo.getInstance().userPasswd);
	}

	@Override
	public Fragment createFragment() {
		return CustomerInfoFragment.create(getKey());
	}

	@Override
	public void getReviewItems(ArrayList<ReviewItem> dest) {
		dest.add(new ReviewItem("昵称", mData.getString(NAME_DATA_KEY), getKey(), -1));
		dest.add(new ReviewItem("密码", mData.getString(PASSWORD_DATA_KEY),getKey(), -1));
	}

	@Override
	public boolean isCompleted() {
		// Both strings must be non-empty; an empty password alone keeps the page incomplete.
		return !TextUtils.isEmpty(mData.getString(NAME_DATA_KEY)) && 
				!TextUtils.isEmpty(mData.getString(PASSWORD_DATA_KEY));
	}
}
