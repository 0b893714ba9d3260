// Stand-in for the markupartist ActionBar widget (changed copy the app uses): a bar with a home
// button, a title and a row of action buttons; each action button is tagged with the Integer id
// addAction returns, and a tab button click listener, when set, takes the action buttons' clicks.
package com.markupartist.android.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ActionBar extends LinearLayout {
	private final ImageButton mHomeButton;
	private final TextView mUpIndicator;
	private final TextView mTitle;
	private final LinearLayout mActions;
	private View.OnClickListener mTabButtonClickListener;
	private int mLastActionId;

	public ActionBar(Context context) {
		this(context, null);
	}

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(0xFF333333);
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		mUpIndicator = new TextView(context);
		mUpIndicator.setText("<");
		mUpIndicator.setTextColor(0xFFFFFFFF);
		mUpIndicator.setPadding(pad, 0, 0, 0);
		mUpIndicator.setVisibility(GONE);
		addView(mUpIndicator);
		mHomeButton = new ImageButton(context);
		mHomeButton.setBackgroundColor(0);
		mHomeButton.setContentDescription("home");
		mHomeButton.setVisibility(GONE);
		addView(mHomeButton);
		mTitle = new TextView(context);
		mTitle.setTextColor(0xFFFFFFFF);
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mTitle.setSingleLine(true);
		mTitle.setPadding(pad, pad, pad, pad);
		addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		mActions = new LinearLayout(context);
		mActions.setGravity(Gravity.CENTER_VERTICAL);
		addView(mActions);
	}

	public void setTitle(CharSequence title) {
		mTitle.setText(title);
	}

	public void setHomeAction(final Action action) {
		mHomeButton.setImageResource(action.getDrawable());
		mHomeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				action.performAction(v);
			}
		});
		mHomeButton.setVisibility(VISIBLE);
	}

	public void setDisplayHomeAsUpEnabled(boolean show) {
		mUpIndicator.setVisibility(show ? VISIBLE : GONE);
	}

	/** Clicks on action buttons go to this listener instead of the actions themselves. */
	public void setTabButtonClickListener(View.OnClickListener listener) {
		mTabButtonClickListener = listener;
	}

	/** Adds a button for the action; returns its id, which is also the button's Integer tag. */
	public int addAction(final Action action) {
		int id = ++mLastActionId;
		ImageButton button = new ImageButton(getContext());
		button.setBackgroundColor(0);
		button.setImageResource(action.getDrawable());
		button.setTag(Integer.valueOf(id));
		button.setContentDescription("action " + id);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mTabButtonClickListener != null) {
					mTabButtonClickListener.onClick(v);
				} else {
					action.performAction(v);
				}
			}
		});
		mActions.addView(button);
		return id;
	}

	public interface Action {
		int getDrawable();

		void performAction(View view);
	}

	public static abstract class AbstractAction implements Action {
		private final int mDrawable;

		public AbstractAction(int drawable) {
			mDrawable = drawable;
		}

		public int getDrawable() {
			return mDrawable;
		}
	}

	public static class IntentAction extends AbstractAction {
		private final Context mContext;
		private final Intent mIntent;

		public IntentAction(Context context, Intent intent, int drawable) {
			super(drawable);
			mContext = context;
			mIntent = intent;
		}

		public void performAction(View view) {
			try {
				mContext.startActivity(mIntent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(mContext, "No application can handle this", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
