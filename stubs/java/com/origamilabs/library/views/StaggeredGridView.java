// Stand-in for the origamilabs StaggeredGridView: shows every view of a ListAdapter in columns,
// each item placed under the shortest column, scrolls vertically by dragging, and reports taps on
// an item to its OnItemClickListener.
package com.origamilabs.library.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public class StaggeredGridView extends ViewGroup {
	public interface OnItemClickListener {
		void onItemClick(StaggeredGridView parent, View view, int position, long id);
	}

	private int mColumnCount = 2;
	private int mItemMargin;
	private ListAdapter mAdapter;
	private OnItemClickListener mOnItemClickListener;
	private int[] mTops = new int[0];
	private int mContentHeight;
	private float mLastY;
	private boolean mDragging;
	private final int mTouchSlop;
	private final DataSetObserver mObserver = new DataSetObserver() {
		public void onChanged() {
			populate();
		}

		public void onInvalidated() {
			populate();
		}
	};
	private final OnClickListener mItemClick = new OnClickListener() {
		public void onClick(View v) {
			int position = indexOfChild(v);
			if (mOnItemClickListener != null && position >= 0) {
				mOnItemClickListener.onItemClick(StaggeredGridView.this, v, position, mAdapter.getItemId(position));
			}
		}
	};

	public StaggeredGridView(Context context) {
		this(context, null);
	}

	public StaggeredGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setItemMargin(int margin) {
		mItemMargin = margin;
		requestLayout();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		populate();
	}

	/** Makes one child per adapter item, handing the old child at that place back as convertView. */
	private void populate() {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		// Every adapter item gets its child here, all at once. The library's grid instead builds
		// only the items on screen and recycles those that scroll off.
		for (int i = 0; i < count; i++) {
			View old = i < getChildCount() ? getChildAt(i) : null;
			View child = mAdapter.getView(i, old, this);
			if (child != old) {
				if (old != null) {
					removeViewAt(i);
				}
				addView(child, i, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
			child.setOnClickListener(mItemClick);
		}
		if (getChildCount() > count) {
			removeViews(count, getChildCount() - count);
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int columnWidth = Math.max(0, (width - getPaddingLeft() - getPaddingRight() - mItemMargin * (mColumnCount - 1)) / mColumnCount);
		int[] bottoms = new int[mColumnCount];
		int n = getChildCount();
		mTops = new int[n * 2];
		for (int i = 0; i < n; i++) {
			View child = getChildAt(i);
			child.measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int col = 0;
			for (int c = 1; c < mColumnCount; c++) {
				if (bottoms[c] < bottoms[col]) {
					col = c;
				}
			}
			mTops[i * 2] = getPaddingLeft() + col * (columnWidth + mItemMargin);
			mTops[i * 2 + 1] = getPaddingTop() + bottoms[col] + mItemMargin;
			bottoms[col] += mItemMargin + child.getMeasuredHeight();
		}
		int max = 0;
		for (int b : bottoms) {
			max = Math.max(max, b);
		}
		mContentHeight = max + mItemMargin + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, resolveSize(mContentHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount() && i * 2 + 1 < mTops.length; i++) {
			View child = getChildAt(i);
			child.layout(mTops[i * 2], mTops[i * 2 + 1], mTops[i * 2] + child.getMeasuredWidth(),
					mTops[i * 2 + 1] + child.getMeasuredHeight());
		}
		scrollTo(0, Math.min(getScrollY(), Math.max(0, mContentHeight - getHeight())));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mLastY = ev.getY();
			mDragging = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getY() - mLastY) > mTouchSlop) {
			mDragging = true;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Scrolling only follows the finger, and lifting it stops the scroll at once. This stub
		// has no fling, which the library's grid has.
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			int dy = (int) (mLastY - ev.getY());
			int y = Math.max(0, Math.min(getScrollY() + dy, mContentHeight - getHeight()));
			scrollTo(0, y);
			mLastY = ev.getY();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mLastY = ev.getY();
		}
		return true;
	}
}
