/*
 * ListView that leaves sideways swipes to a ViewPager in its header. onInterceptTouchEvent records
 * where a gesture starts and whether that point lies on the pager, through isOnPager; on a move it
 * declines to intercept while the drag is more sideways than vertical, so the events go on to the
 * pager. setViewPager must be called for this; without a pager the list behaves as a plain
 * ListView.
 */
package com.ixnonia.app.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView whose header holds a ViewPager: a mostly sideways drag that starts on the pager is
 * left to the pager instead of scrolling the list.
 */
public class ListViewWithHeader extends ListView {
	private ViewPager mViewPager;
	private float mDownX;
	private float mDownY;
	private boolean mDownOnPager;

	public ListViewWithHeader(Context context) {
		super(context);
	}

	public ListViewWithHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListViewWithHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			// Decided once at the down event; the gesture counts as on the pager even after the
			// finger leaves it.
			mDownOnPager = isOnPager(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			// Uses the total distance from the down point: 30px right and 10px down is not
			// intercepted. A later move that turns more vertical reaches the ListView's own
			// handling again.
			if (mDownOnPager && Math.abs(ev.getX() - mDownX) > Math.abs(ev.getY() - mDownY)) {
				return false;
			}
			break;
		default:
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	private boolean isOnPager(MotionEvent ev) {
		if (mViewPager == null || !mViewPager.isShown()) {
			return false;
		}
		int[] pager = new int[2];
		int[] list = new int[2];
		mViewPager.getLocationOnScreen(pager);
		getLocationOnScreen(list);
		// Event coordinates are relative to the list; adding the list's screen position puts them
		// in screen coordinates, the same ones as the pager's rectangle.
		float x = ev.getX() + list[0];
		float y = ev.getY() + list[1];
		return x >= pager[0] && x < pager[0] + mViewPager.getWidth() && y >= pager[1]
				&& y < pager[1] + mViewPager.getHeight();
	}
}
