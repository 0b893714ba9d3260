/*
 * Feeds a two-tab pager: tab 0 is a StoryHomeFragment and tab 1 is a StoryDateFragment. Both are
 * created once in the constructor and returned on every request, and tab titles come from tabs.
 */
package com.ixnonia.app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ixnonia.app.view.StoryDateFragment;
import com.ixnonia.app.view.StoryHomeFragment;

public class StoryFragmentAdapter extends FragmentPagerAdapter{
	
	StoryHomeFragment fragement_story=null;
	StoryDateFragment fragement_date =null;
	
	/**
	 * getCount uses this array's length, so it must match the cases in getItem.
	 */
	String[] tabs = new String[]{"Story","timeline"};
	String uid;
	
	public StoryFragmentAdapter(FragmentManager fm) {
		super(fm);
		fragement_story = new StoryHomeFragment();
		fragement_date = new StoryDateFragment();
	}
	
	public StoryFragmentAdapter(FragmentManager fm,String uid) {
		super(fm);
		// Stores uid; both constructors build the fragments the same way.
		this.uid = uid;
		fragement_story = new StoryHomeFragment();
		fragement_date = new StoryDateFragment();
	}
	
	/**
	 * Returns the instances made in either constructor. Any index other than 0 or 1 yields null.
	 */
	public Fragment getItem(int index) {
		Fragment fagment = null;
	    switch(index){
	    case 0:
	    	fagment = fragement_story;
	    	break;
	    case 1:
	    	fagment = fragement_date;
	    	break;
		}
		return fagment;
	}
	@Override
	public int getCount() {
		return tabs.length;
	}
	@Override
	public CharSequence getPageTitle(int position) {

        return tabs[position];
    }
}
