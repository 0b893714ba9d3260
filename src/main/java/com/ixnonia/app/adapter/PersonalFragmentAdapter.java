/*
 * Serves a three-page pager for one user's timeline, profile and talk pages. All three fragments
 * are built once in a constructor, from either a full UserBasicInfo or only a uid. getItem always
 * hands back those same instances. setUserInfo pushes new user data into all three pages at once.
 */
package com.ixnonia.app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ixnonia.app.view.PersonalProfileFragment;
import com.ixnonia.app.view.PersonalTalkUFragment;
import com.ixnonia.app.view.PersonalTimeLineFragment;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

public class PersonalFragmentAdapter extends FragmentPagerAdapter {
	PersonalTimeLineFragment fragement_timeline = null;
	PersonalProfileFragment fragement_personal = null;
	PersonalTalkUFragment fragment_talk = null;
	/**
	 * Page titles indexed by position. There are three entries, matching getCount.
	 */
	String[] tabs = new String[] { "Programming", "Computer security","Tutorial" };
	UserBasicInfo userInfo;
	/**
	 * Set only by the uid constructor. userInfo is set by the other constructor and by
	 * setUserInfo.
	 */
	String uid;
	public PersonalFragmentAdapter(FragmentManager fm, UserBasicInfo userInfo) {
		super(fm);
		this.userInfo = userInfo;
		fragement_timeline = new PersonalTimeLineFragment(this.userInfo);
		fragement_personal = new PersonalProfileFragment(this.userInfo);
		fragment_talk = new PersonalTalkUFragment(this.userInfo);
	}
	/**
	 * Creates the three pages for the user with this uid, each holding only the uid.
	 */
	public PersonalFragmentAdapter(FragmentManager fm, String uid) {
		super(fm);
		this.uid = uid;
		fragement_timeline = new PersonalTimeLineFragment(this.uid);
		fragement_personal = new PersonalProfileFragment(this.uid);
		fragment_talk = new PersonalTalkUFragment(this.uid);
	}
	/**
	 * Updates the fragments made by either constructor in place instead of replacing them.
	 */
	public void setUserInfo(UserBasicInfo userInfo){
		this.userInfo = userInfo;
		// The fragments are updated in place rather than rebuilt, so the pager keeps the same
		// three instances.
		fragement_personal.setUserInfo(userInfo);
		fragement_timeline.setUserInfo(userInfo);
		fragment_talk.setUserInfo(userInfo);
		notifyDataSetChanged();
	}
	/**
	 * Indexes 0 to 2 map to the timeline, profile and talk pages. Any other index returns null.
	 */
	@Override
	public Fragment getItem(int index) {
		Fragment fragment = null;
		switch (index) {
		case 0:
			fragment = fragement_timeline;
			break;
		case 1:
			fragment = fragement_personal;
			break;
		case 2:
			fragment = fragment_talk;
			break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return 3;
	}
	 @Override
	    public CharSequence getPageTitle(int position) {
	        return tabs[position];
	    }
}
