// Stand-in for the allthelucky ViewPagerIndicatorView: a row of tab titles over a ViewPager of the
// given views. Tapping a title shows its page; on every page change the handler, if set, gets a
// message with what 0 and arg1 the new page index.
package com.allthelucky.common.view;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ViewPagerIndicatorView extends LinearLayout {
	public static class TabInfo {
		public final String title;
		public final View view;

		public TabInfo(String title, View view) {
			this.title = title;
			this.view = view;
		}
	}

	private final LinearLayout mTitles;
	private final ViewPager mPager;
	private final List<TabInfo> mTabs = new ArrayList<TabInfo>();
	private Handler mHandler;
	private int mCurrSelected;

	public ViewPagerIndicatorView(Context context) {
		this(context, null);
	}

	public ViewPagerIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTitles = new LinearLayout(context);
		addView(mTitles, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mPager = new ViewPager(context);
		addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		mPager.setAdapter(new PagerAdapter() {
			public int getCount() {
				return mTabs.size();
			}

			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			public Object instantiateItem(ViewGroup container, int position) {
				View page = mTabs.get(position).view;
				container.addView(page);
				return page;
			}

			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			public void onPageSelected(int position) {
				select(position);
			}
		});
	}

	/** Same as the list form, with the map's entries in its iteration order. */
	public void setupLayout(Map<String, View> views) {
		List<TabInfo> tabs = new ArrayList<TabInfo>();
		for (Map.Entry<String, View> e : views.entrySet()) {
			tabs.add(new TabInfo(e.getKey(), e.getValue()));
		}
		setupLayout(tabs);
	}

	public void setupLayout(List<TabInfo> tabs) {
		mTabs.clear();
		mTabs.addAll(tabs);
		mTitles.removeAllViews();
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		for (int i = 0; i < tabs.size(); i++) {
			final int index = i;
			TextView title = new TextView(getContext());
			title.setText(tabs.get(i).title);
			title.setGravity(Gravity.CENTER);
			title.setPadding(0, pad, 0, pad);
			title.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					mPager.setCurrentItem(index);
				}
			});
			mTitles.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		mPager.getAdapter().notifyDataSetChanged();
		mCurrSelected = -1;
		mPager.setCurrentItem(0, false);
		select(0);
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public int getCurrSelected() {
		return mCurrSelected;
	}

	private void select(int position) {
		if (position == mCurrSelected) {
			return;
		}
		mCurrSelected = position;
		for (int i = 0; i < mTitles.getChildCount(); i++) {
			TextView title = (TextView) mTitles.getChildAt(i);
			title.setTextColor(i == position ? 0xFFFF5A5F : 0xFF666666);
			title.setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
		}
		if (mHandler != null) {
			mHandler.obtainMessage(0, position, 0).sendToTarget();
		}
	}
}
