package com.privevex.wizardpager.wizard.ui;

import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.widget.ListView;

import com.privevex.wizardpager.wizard.model.MultipleFixedChoicePage;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import java.util.ArrayList;

/**
 * Wizard page that lists a MultipleFixedChoicePage's choices, any of which can be ticked. The
 * ticked choices are written to the page data and, joined with commas, to the user's keynote,
 * and the page is then notified.
 */
public class MultipleChoiceFragment extends SingleChoiceFragment {
    public static MultipleChoiceFragment create(String key) {
        return withKey(new MultipleChoiceFragment(), key);
    }

    @Override
    protected int itemLayout() {
        return android.R.layout.simple_list_item_multiple_choice;
    }

    @Override
    protected void showAnswer(ListView listView) {
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        ArrayList<String> selections = mPage.getData().getStringArrayList(MultipleFixedChoicePage.SIMPLE_DATA_KEY);
        if (selections != null) {
            for (String selection : selections) {
                int index = mChoices.indexOf(selection);
                if (index >= 0) {
                    listView.setItemChecked(index, true);
                }
            }
        }
    }

    @Override
    protected void keepAnswer(ListView listView, int position) {
        // Collected in the order of the choices, whatever order they were ticked in.
        ArrayList<String> selections = new ArrayList<String>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < mChoices.size(); i++) {
            if (checked.get(i)) {
                selections.add(mChoices.get(i));
            }
        }
        // QestionWizardModel splits the keynote on commas to preselect the tags again.
        UserBasicInfo.getInstance().userKeynote = TextUtils.join(",", selections);
        mPage.getData().putStringArrayList(MultipleFixedChoicePage.SIMPLE_DATA_KEY, selections);
    }
}
