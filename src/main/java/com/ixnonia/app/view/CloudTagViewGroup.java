/*
 * Arranges children as wrapping rows of tags. onMeasure and onLayout walk the visible children in
 * the same order with the same test: a child joins the current row unless the row already holds
 * something and spacing plus the child would pass the limit. GONE children are skipped in both
 * passes. The spacing is converted from dp to pixels once in the constructor.
 */
package com.ixnonia.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children (tags) out left to right, starting a new row when the next one does not fit,
 * with 8dp between tags and between rows.
 */
public class CloudTagViewGroup extends ViewGroup {
	private int mSpacing;

	public CloudTagViewGroup(Context context) {
		this(context, null);
	}

	public CloudTagViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		// At density 2.0 this gives 16px.
		mSpacing = (int) (8 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An UNSPECIFIED width means no limit, so every child stays on one row.
		int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int rowWidth = 0, rowHeight = 0, widest = 0, height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			// The rowWidth > 0 test keeps a child wider than the limit alone on its row instead of
			// leaving an empty row. With maxWidth 300, spacing 16 and a row at 200, a 90px child
			// gives 200 + 16 + 90 = 306 > 300 and wraps.
			if (rowWidth > 0 && rowWidth + mSpacing + w > maxWidth) {
				widest = Math.max(widest, rowWidth);
				height += rowHeight + mSpacing;
				rowWidth = w;
				rowHeight = h;
			} else {
				rowWidth += (rowWidth > 0 ? mSpacing : 0) + w;
				rowHeight = Math.max(rowHeight, h);
			}
		}
		// The loop never closes the last row, so its width and height are added here, with no
		// trailing spacing.
		widest = Math.max(widest, rowWidth);
		height += rowHeight;
		setMeasuredDimension(resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int right = r - l - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			// x already includes the spacing after the previous tag, so x + w > right is the same
			// test as rowWidth + mSpacing + w > maxWidth in onMeasure.
			if (x > getPaddingLeft() && x + w > right) {
				x = getPaddingLeft();
				y += rowHeight + mSpacing;
				rowHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w + mSpacing;
			rowHeight = Math.max(rowHeight, h);
		}
	}
}
