package com.privevex.wizardpager.wizard.model;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.privevex.wizardpager.wizard.ui.SingleChoiceFragment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A page that asks for one of a fixed list of choices. The chosen text is kept under
 * SIMPLE_DATA_KEY.
 */
public class SingleFixedChoicePage extends Page {
	public static final String SIMPLE_DATA_KEY = "_";

	protected ArrayList<String> mChoices = new ArrayList<String>();

	public SingleFixedChoicePage(ModelCallbacks callbacks, String title) {
		super(callbacks, title);
	}

	@Override
	public Fragment createFragment() {
		return SingleChoiceFragment.create(getKey());
	}

	public String getOptionAt(int position) {
		return mChoices.get(position);
	}

	public int getOptionCount() {
		return mChoices.size();
	}

	@Override
	public void getReviewItems(ArrayList<ReviewItem> dest) {
		dest.add(new ReviewItem(getTitle(), mData.getString(SIMPLE_DATA_KEY), getKey(), -1));
	}

	@Override
	public boolean isCompleted() {
		return !TextUtils.isEmpty(mData.getString(SIMPLE_DATA_KEY));
	}

	public SingleFixedChoicePage setChoices(String... choices) {
		mChoices.addAll(Arrays.asList(choices));
		return this;
	}

	/**
	 * Preselects a choice; an empty value leaves the page unanswered.
	 */
	public SingleFixedChoicePage setValue(String value) {
		mData.putString(SIMPLE_DATA_KEY, value);
		return this;
	}
}
