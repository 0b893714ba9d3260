/*
 * The activity creates this fragment through create(key). onAttach takes the activity as
 * PageFragmentCallbacks, onCreate uses it to look the page up by that key, and onCreateView seeds
 * the date picker from the page's stored text. Each step relies on the field the step before it
 * set, so the attach, create, view order is required.
 */
package com.privevex.wizardpager.wizard.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.ixnonia.app.R;
import com.privevex.wizardpager.wizard.model.BirthdayInfoPage;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Wizard page for the birthday, picked on a date picker and kept as yyyy-MM-dd. Each pick is
 * written both to the page data and to the UserBasicInfo singleton, and the page is then
 * notified. The picker starts on the stored birthday, or on 1990-01-01 while none is chosen; the
 * line above it shows the chosen date, or a hint while none is.
 */
public class BirthdayInfoFragment extends Fragment {
    /**
     * Name under which create() stores the page key in the fragment arguments; onCreate reads it
     * back from there, and the arguments are kept when the fragment is recreated.
     */
    private static final String ARG_KEY = "key";

    private PageFragmentCallbacks mCallbacks;
    private String mKey;
    private BirthdayInfoPage mPage;

    /**
     * Locale.US keeps the digits and layout fixed whatever the device language, so a stored value
     * parses back with this same pattern.
     */
    private final SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public static BirthdayInfoFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        BirthdayInfoFragment fragment = new BirthdayInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mKey = getArguments().getString(ARG_KEY);
        // mCallbacks was set in onAttach; the cast assumes the key belongs to a BirthdayInfoPage.
        mPage = (BirthdayInfoPage) mCallbacks.onGetPage(mKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wizard_page_birthday, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());

        Calendar calendar = Calendar.getInstance();
        // Only year, month and day are set, so the time of day stays the current one; only the
        // date fields are read below.
        calendar.set(1990, Calendar.JANUARY, 1);
        String birthday = mPage.getData().getString(BirthdayInfoPage.BIRTHDAY_DATA_KEY);
        if (birthday != null) {
            // A stored value that does not parse is logged, and the picker keeps 1990-01-01.
            try {
                calendar.setTime(mFormat.parse(birthday));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        final TextView valueView = (TextView) rootView.findViewById(R.id.wizard_birthday_value);
        valueView.setHint(R.string.wizard_birthday_hint);
        // A null birthday leaves the text empty, so the hint set above shows.
        valueView.setText(birthday);

        DatePicker picker = (DatePicker) rootView.findViewById(R.id.wizard_birthday_picker);
        // Dates after the current moment cannot be picked.
        picker.setMaxDate(System.currentTimeMillis());
        picker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar picked = Calendar.getInstance();
                        // The picker's month is zero-based, as Calendar's is; for example year
                        // 2001, month 2, day 5 is formatted as 2001-03-05.
                        picked.set(year, monthOfYear, dayOfMonth);
                        String value = mFormat.format(picked.getTime());
                        valueView.setText(value);
                        UserBasicInfo.getInstance().userBirthday = value;
                        mPage.getData().putString(BirthdayInfoPage.BIRTHDAY_DATA_KEY, value);
                        // The page passes the change to its ModelCallbacks, so listeners such as
                        // the review step pick up the new date.
                        mPage.notifyDataChanged();
                    }
                });
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Failing here, at attach time, gives a clear message instead of a null mCallbacks in
        // onCreate.
        if (!(activity instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        mCallbacks = (PageFragmentCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment holds no reference to the activity.
        mCallbacks = null;
    }
}
