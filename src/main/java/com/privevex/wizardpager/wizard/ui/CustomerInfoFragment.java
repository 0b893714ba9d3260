/*
 * Shows the user name and password fields, filled from the page data in onCreateView. The text
 * watchers are attached only afterwards, in onViewCreated, so that initial setText does not fire
 * them. The page is looked up by key in onCreate through the activity that onAttach checked and
 * stored. setMenuVisibility closes the soft keyboard when the pager moves off this page.
 */
package com.privevex.wizardpager.wizard.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnonia.app.R;
import com.privevex.wizardpager.wizard.model.CustomerInfoPage;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

/**
 * Wizard page for the user name and password. Each change is written both to the page data and
 * to the UserBasicInfo singleton, and the page is then notified.
 */
public class CustomerInfoFragment extends Fragment {
    /**
     * Name under which create() stores the page key in the fragment arguments; onCreate reads it
     * back.
     */
    private static final String ARG_KEY = "key";

    private PageFragmentCallbacks mCallbacks;
    private String mKey;
    private CustomerInfoPage mPage;

    /**
     * Kept as fields: onViewCreated attaches watchers to both, and setMenuVisibility tests
     * mNameView to learn whether a view was built.
     */
    private EditText mNameView;
    private EditText mPasswordView;

    public static CustomerInfoFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        CustomerInfoFragment fragment = new CustomerInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mKey = getArguments().getString(ARG_KEY);
        // mCallbacks was set in onAttach; the cast assumes the key belongs to a CustomerInfoPage.
        mPage = (CustomerInfoPage) mCallbacks.onGetPage(mKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wizard_page_customer_info, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());

        mNameView = (EditText) rootView.findViewById(R.id.wizard_user_name);
        // Missing page data gives an empty field. Values restored into the page by the model come
        // back here when the view is rebuilt.
        mNameView.setText(mPage.getData().getString(CustomerInfoPage.NAME_DATA_KEY));

        mPasswordView = (EditText) rootView.findViewById(R.id.wizard_password);
        // Filled from the page data in the same way as the name.
        mPasswordView.setText(mPage.getData().getString(CustomerInfoPage.PASSWORD_DATA_KEY));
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

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Names and passwords are used in the login URL path, so surrounding blanks are dropped.
        mNameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit is stored trimmed: for example "  ab " becomes "ab" in the page and
                // the singleton, while the field itself keeps the blanks the user typed.
                String value = editable != null ? editable.toString().trim() : null;
                UserBasicInfo.getInstance().userName = value;
                // Written to the page data as well, so the page's completeness check and the
                // review step see the same value the singleton holds.
                mPage.getData().putString(CustomerInfoPage.NAME_DATA_KEY, value);
                // Notifies the model after both writes, so listeners read the new value.
                mPage.notifyDataChanged();
            }
        });

        mPasswordView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The password is trimmed in the same way, so a trailing blank typed in the field
                // is neither sent nor stored.
                String value = editable != null ? editable.toString().trim() : null;
                UserBasicInfo.getInstance().userPasswd = value;
                mPage.getData().putString(CustomerInfoPage.PASSWORD_DATA_KEY, value);
                // As with the name, listeners are told only after both copies are updated.
                mPage.notifyDataChanged();
            }
        });
    }

    /**
     * A false value means this page is no longer the visible one, so the keyboard is hidden. The
     * null check skips calls made before onCreateView.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // getView is tested too, because once the view is destroyed mNameView can still point at
        // the old field while getView returns null.
        if (mNameView != null && !menuVisible && getView() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // Any view of this window supplies the token the input method needs; flag 0 asks for
            // no special behaviour.
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }
}
