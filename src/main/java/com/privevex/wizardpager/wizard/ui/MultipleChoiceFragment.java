package com.privevex.wizardpager.wizard.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnonia.app.R;
import com.privevex.wizardpager.wizard.model.MultipleFixedChoicePage;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Wizard page that lists a MultipleFixedChoicePage's choices, any of which can be ticked. The
 * ticked choices are written to the page data and, joined with commas, to the user's keynote,
 * and the page is then notified.
 */
public class MultipleChoiceFragment extends Fragment {
    private static final String ARG_KEY = "key";

    private PageFragmentCallbacks mCallbacks;
    private String mKey;
    private MultipleFixedChoicePage mPage;
    private List<String> mChoices;

    public static MultipleChoiceFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        MultipleChoiceFragment fragment = new MultipleChoiceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mKey = getArguments().getString(ARG_KEY);
        mPage = (MultipleFixedChoicePage) mCallbacks.onGetPage(mKey);

        mChoices = new ArrayList<String>();
        for (int i = 0; i < mPage.getOptionCount(); i++) {
            mChoices.add(mPage.getOptionAt(i));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wizard_page_list, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());

        final ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, mChoices));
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

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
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
                mPage.notifyDataChanged();
            }
        });
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        mCallbacks = (PageFragmentCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }
}
