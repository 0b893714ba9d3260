/*
 * Shows a single-choice wizard page as a checkable list and records the user's pick. onAttach
 * takes the host activity as PageFragmentCallbacks, and onCreate uses it to look up the page by
 * the key in the arguments and copies the page's options in order. onCreateView lists the options,
 * checks the stored answer and wires row clicks. A click goes through keepAnswer, which writes
 * both the page data and the shared UserBasicInfo, and then the page is notified. itemLayout,
 * showAnswer and keepAnswer are protected so that subclasses can change the row layout and how
 * answers are shown and kept.
 */
package com.privevex.wizardpager.wizard.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnonia.app.R;
import com.privevex.wizardpager.wizard.model.SingleFixedChoicePage;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Wizard page that lists a SingleFixedChoicePage's choices for one to be picked. The pick is
 * written to the page data and to the UserBasicInfo singleton, and the page is then notified.
 */
public class SingleChoiceFragment extends Fragment {
    private static final String ARG_KEY = "key";

    private PageFragmentCallbacks mCallbacks;
    private String mKey;
    protected SingleFixedChoicePage mPage;
    protected List<String> mChoices;

    public static SingleChoiceFragment create(String key) {
        return withKey(new SingleChoiceFragment(), key);
    }

    /**
     * Generic so that subclasses can be created with the same argument. The key rides in the
     * arguments bundle, which the framework keeps when it recreates the fragment.
     */
    static <T extends Fragment> T withKey(T fragment, String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mKey = getArguments().getString(ARG_KEY);
        // Relies on onAttach having set mCallbacks, which the lifecycle runs first. The cast
        // throws if the key names a page of another type.
        mPage = (SingleFixedChoicePage) mCallbacks.onGetPage(mKey);

        // Options are copied in index order, so a list position equals the option index that
        // showAnswer and keepAnswer work with.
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
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), itemLayout(), android.R.id.text1, mChoices));
        showAnswer(listView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                keepAnswer(listView, position);
                mPage.notifyDataChanged();
            }
        });
        return rootView;
    }

    protected int itemLayout() {
        return android.R.layout.simple_list_item_single_choice;
    }

    protected void showAnswer(ListView listView) {
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // indexOf gives -1 when nothing is stored yet or the stored text is not one of the
        // options, and then no row is checked.
        int selected = mChoices.indexOf(mPage.getData().getString(SingleFixedChoicePage.SIMPLE_DATA_KEY));
        if (selected >= 0) {
            listView.setItemChecked(selected, true);
        }
    }

    protected void keepAnswer(ListView listView, int position) {
        // The wizard's one single-choice page is the gender, listed as 男, 女: the
        // position is the userGender code that QestionWizardModel maps back to the label.
        UserBasicInfo.getInstance().userGender = position;
        mPage.getData().putString(SingleFixedChoicePage.SIMPLE_DATA_KEY, mChoices.get(position));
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
        // Cleared so that the detached fragment keeps no reference to the old activity; the next
        // onAttach sets it again.
        mCallbacks = null;
    }
}
