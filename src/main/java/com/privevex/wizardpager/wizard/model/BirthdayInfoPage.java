/*
 * Wizard page holding one birthday string: the constructor seeds it from the shared UserBasicInfo,
 * the fragment edits it under this page's key, and the review and completion checks read it back
 * from mData.
 */
package com.privevex.wizardpager.wizard.model;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.privevex.wizardpager.wizard.ui.BirthdayInfoFragment;

import java.util.ArrayList;

public class BirthdayInfoPage extends Page {
	public static final String BIRTHDAY_DATA_KEY = "birthday";

	public BirthdayInfoPage(ModelCallbacks callbacks, String title) {
		super(callbacks, title);
		if (UserBasicInfo.getInstance().userBirthday != null)
			mData.putString(BIRTHDAY_DATA_KEY,
					UserBasicInfo.getInstance().userBirthday);
	}

	@Override
	public Fragment createFragment() {
		return BirthdayInfoFragment.create(getKey());
	}

	@Override
	public void getReviewItems(ArrayList<ReviewItem> dest) {
		dest.add(new ReviewItem("生日", mData.getString(BIRTHDAY_DATA_KEY),
				getKey(), -1));
	}

	@Override
	public boolean isCompleted() {
		// TextUtils.isEmpty is true for both null and "", so an unset birthday and a cleared one
		// both leave the page incomplete.
		return !TextUtils.isEmpty(mData.getString(BIRTHDAY_DATA_KEY));
	}
}
