/*
 * Builds the own-profile content once in the constructor as a vertical stack and fills it from the
 * UserBasicInfo singleton in refresh. The constructor keeps each value view in a final field so
 * refresh rewrites them in place; only the tag views are made again on each refresh.
 * onWindowVisibilityChanged calls refresh each time the window turns visible, so callers need not
 * call it themselves.
 */
package com.ixnonia.app.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnonia.app.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

/**
 * The scrolling part of the own-profile screen, built in code: the avatar, nickname, age, gender,
 * mobile, tags and self-introduction read from UserBasicInfo. It carries no ids, so the tap rows
 * of the screen's layout stay the only ones with theirs. The values are read again whenever the
 * window becomes visible, so edits made in another screen show on return.
 */
public class InfoPersonalMineLayout extends LinearLayout {
	private final int mPad;
	private final CircleImageView mHead;
	private final TextView mName;
	private final TextView mAge;
	private final TextView mSex;
	private final TextView mMobile;
	private final CloudTagViewGroup mTags;
	private final TextView mIntroduce;

	public InfoPersonalMineLayout(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
		float density = getResources().getDisplayMetrics().density;
		// 12dp in pixels (36px at density 3), reused for row and block padding, tag padding and
		// the tag corner radius.
		mPad = (int) (12 * density);
		GradientDrawable divider = new GradientDrawable();
		divider.setColor(0xFFE0E0E0);
		// LinearLayout takes the divider's thickness from the drawable's intrinsic size, which
		// setSize gives here as 1px.
		divider.setSize(1, 1);
		setDividerDrawable(divider);
		// Dividers go between children only, none above the first row or below the last block.
		setShowDividers(SHOW_DIVIDER_MIDDLE);

		mHead = new CircleImageView(context);
		// This placeholder stays until refresh loads an avatar URL, and remains if the URL is
		// empty or ImageLoader is not set up.
		mHead.setImageResource(R.drawable.top_female_avatar);
		int headSize = (int) (56 * density);
		// row() has already added the row to this layout, so the order of these calls is the order
		// on screen.
		row("头像").addView(mHead, new LayoutParams(headSize, headSize));
		mName = value(row("昵称"));
		mAge = value(row("年龄"));
		mSex = value(row("性别"));
		mMobile = value(row("手机号"));

		// Tags and introduction are blocks with the label above the content rather than row()s,
		// since their content can wrap over several lines.
		LinearLayout tagsBlock = new LinearLayout(context);
		tagsBlock.setOrientation(VERTICAL);
		tagsBlock.setPadding(mPad, mPad, mPad, mPad);
		tagsBlock.addView(label("标签"));
		mTags = new CloudTagViewGroup(context);
		mTags.setPadding(0, mPad / 2, 0, 0);
		tagsBlock.addView(mTags);
		addView(tagsBlock);

		LinearLayout introduceBlock = new LinearLayout(context);
		introduceBlock.setOrientation(VERTICAL);
		introduceBlock.setPadding(mPad, mPad, mPad, mPad);
		introduceBlock.addView(label("自我介绍"));
		mIntroduce = new TextView(context);
		mIntroduce.setHint("介绍一下自己");
		mIntroduce.setPadding(0, mPad / 2, 0, 0);
		introduceBlock.addView(mIntroduce);
		addView(introduceBlock);
	}

	private TextView label(String text) {
		TextView label = new TextView(getContext());
		label.setText(text);
		label.setTextColor(Color.DKGRAY);
		return label;
	}

	/**
	 * The label gets width 0 and weight 1, so it takes all remaining width and pushes whatever is
	 * added after it to the right end.
	 */
	private LinearLayout row(String title) {
		LinearLayout row = new LinearLayout(getContext());
		row.setOrientation(HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(mPad, mPad, mPad, mPad);
		row.addView(label(title), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(row);
		return row;
	}

	private TextView value(LinearLayout row) {
		TextView value = new TextView(getContext());
		value.setTextColor(Color.GRAY);
		row.addView(value);
		return value;
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Only the change to VISIBLE refreshes; hiding the window does nothing.
		if (visibility == View.VISIBLE) {
			refresh();
		}
	}

	/** Shows the current values of UserBasicInfo. */
	public void refresh() {
		UserBasicInfo info = UserBasicInfo.getInstance();
		mName.setText(info.userRealName);
		// Whatever UserBasicInfo.getOld returns for the birthday is shown followed by 岁.
		mAge.setText(UserBasicInfo.getOld(info.userBirthday) + "岁");
		mSex.setText(UserBasicInfo.getGender(info));
		mMobile.setText(info.mobile);
		mIntroduce.setText(info.userSignname);
		// The isInited check keeps displayImage from running before ImageLoader has a
		// configuration.
		if (!TextUtils.isEmpty(info.userHeaderImageUrl) && ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().displayImage(info.userHeaderImageUrl, mHead);
		}
		// Clearing first stops repeated refreshes from piling up duplicate tags.
		mTags.removeAllViews();
		if (!TextUtils.isEmpty(info.userKeynote)) {
			// Pieces are trimmed and blank ones skipped: "a, ,b" gives the tags "a" and "b".
			for (String tag : info.userKeynote.split(",")) {
				if (tag.trim().length() == 0) {
					continue;
				}
				TextView tagView = new TextView(getContext());
				tagView.setText(tag.trim());
				tagView.setTextColor(Color.DKGRAY);
				GradientDrawable border = new GradientDrawable();
				border.setStroke(1, Color.GRAY);
				// The radius equals the padding, giving the tag a rounded outline.
				border.setCornerRadius(mPad);
				tagView.setBackgroundDrawable(border);
				tagView.setPadding(mPad, mPad / 3, mPad, mPad / 3);
				mTags.addView(tagView);
			}
		}
	}
}
