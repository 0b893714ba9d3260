package com.privevex.wizardpager.wizard.model;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.privevex.wizardpager.wizard.ui.MultipleChoiceFragment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A page that asks for any number of a fixed list of choices. The chosen texts are kept as a
 * string list under SIMPLE_DATA_KEY, in the order of the choices.
 */
public class MultipleFixedChoicePage extends SingleFixedChoicePage {
	public MultipleFixedChoicePage(ModelCallbacks callbacks, String title) {
		super(callbacks, title);
	}

	@Override
	public Fragment createFragment() {
		return MultipleChoiceFragment.create(getKey());
	}

	@Override
	public MultipleFixedChoicePage setChoices(String... choices) {
		super.setChoices(choices);
		return this;
	}

	/**
	 * Preselects these choices; null selects none.
	 */
	public MultipleFixedChoicePage setValues(String[] values) {
		if (values != null) {
			mData.putStringArrayList(SIMPLE_DATA_KEY, new ArrayList<String>(Arrays.asList(values)));
		}
		return this;
	}

	@Override
	public void getReviewItems(ArrayList<ReviewItem> dest) {
		ArrayList<String> selections = mData.getStringArrayList(SIMPLE_DATA_KEY);
		dest.add(new ReviewItem(getTitle(),
				selections != null ? TextUtils.join(",", selections) : null, getKey(), -1));
	}

	@Override
	public boolean isCompleted() {
		ArrayList<String> selections = mData.getStringArrayList(SIMPLE_DATA_KEY);
		return selections != null && selections.size() > 0;
	}
}
