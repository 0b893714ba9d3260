/*
 * Wizard page for a single invite code: seeded from UserBasicInfo when one is stored, edited
 * through the fragment keyed by this page, shown as one review item and complete once the code is
 * non-empty.
 */
package com.privevex.wizardpager.wizard.model;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.privevex.wizardpager.wizard.ui.InviteCodeInfoFragment;

import java.util.ArrayList;

public class InviteCodeInfoPage extends Page {
	public static final String INVITE_CODE_DATA = "invite_date";

	public InviteCodeInfoPage(ModelCallbacks callbacks, String title) {
		super(callbacks, title);
		if (UserBasicInfo.getInstance().userInviteCode != null)
			mData.putString(INVITE_CODE_DATA,
					UserBasicInfo.getInstance().userInviteCode);
	}

	@Override
	public Fragment createFragment() { 
		return InviteCodeInfoFragment.create(getKey());
	}

	@Override
	public void getReviewItems(ArrayList<ReviewItem> dest) {
		dest.add(new ReviewItem("邀请码",
				mData.getString(INVITE_CODE_DATA), getKey(), -1));
	}

	@Override
	public boolean isCompleted() {
		// Null and empty both count as missing.
		return !TextUtils.isEmpty(mData.getString(INVITE_CODE_DATA));
	}
}
