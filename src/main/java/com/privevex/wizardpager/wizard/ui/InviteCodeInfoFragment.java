/*
 * Requests an invite code for a mobile number on one wizard page and mirrors the field's text into
 * the page data and UserBasicInfo. The host activity supplies the page through
 * PageFragmentCallbacks in onAttach, and onCreate reads it. The button checks the number with
 * Utils.isMobileNO, shows a progress dialog and calls HttpUtil.acquireInviteCode. A reply with
 * err_code 0 and a data object puts the returned code into the field, disables the button and sets
 * clearOnNextClick. onResume re-enables the button, so a later click clears the field instead of
 * sending a request.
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
import android.widget.Button;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.elvono.commonUtil.MyLog;
import com.elvono.commonUtil.ProgressDiaglog;
import com.elvono.commonUtil.Utils;
import com.elvono.httputil.HttpUtil;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ixnonia.app.R;
import com.privevex.wizardpager.wizard.model.InviteCodeInfoPage;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteCodeInfoFragment extends Fragment {
    private static final String ARG_KEY = "key";
    private static final String TAG = "InviteCodeInfoFragment";

    private PageFragmentCallbacks mCallbacks;
    private String mKey;
    private InviteCodeInfoPage mPage;

    private TextView mInvitecodeView;
    /**
     * Set after a code is received; the next click only empties the field, restores the mobile
     * hint and resets this flag.
     */
    private boolean clearOnNextClick = false;
    /**
     * Assigned in onCreateView and read in onResume, which the framework calls after the view
     * exists.
     */
    Button require;
    public static InviteCodeInfoFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        InviteCodeInfoFragment fragment = new InviteCodeInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mCallbacks comes from onAttach, which runs before onCreate; without it this line throws.
        mKey = getArguments().getString(ARG_KEY);
        mPage = (InviteCodeInfoPage) mCallbacks.onGetPage(mKey);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume and undoes the disabled, grey state that a successful request
        // leaves on the button.
        require.setClickable(true);
        require.setEnabled(true);
        require.setBackground(getActivity().getResources().getDrawable(R.drawable.flat_button_style));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.reg_invitecode_fragment_page_customer_info, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());

        mInvitecodeView = ((TextView)rootView.findViewById(R.id.your_invite_code));

        // The bundle key "invite_date" holds the field text: the typed mobile number while
        // editing, and the returned code after a success.
        mInvitecodeView.setText(mPage.getData().getString("invite_date"));
        mInvitecodeView.setHint(R.string.register_invite_need_mobile_tip);


        final TextView tipDesc = ((TextView)rootView.findViewById(R.id.indicator_tip_text));

        require = ((Button)rootView.findViewById(R.id.require_button));
        require.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(clearOnNextClick)
                {
                    clearOnNextClick = false;
                    mInvitecodeView.setText("");
                    mInvitecodeView.setHint(R.string.register_invite_need_mobile_tip);
                }
                else if(!Utils.isMobileNO(mInvitecodeView.getText().toString())){
                    showError(R.string.message_tip, getString(R.string.register_invite_need_mobile_failed));
                }
                else {
                    ProgressDiaglog.startProgressDialog(getActivity());
                    HttpUtil.acquireInviteCode(mInvitecodeView.getText().toString(),
                            new TextHttpResponseHandler() {
                                @Override
                                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                    // The progress dialog is stopped before the isAdded check so
                                    // that it is closed even if the fragment has left; the code
                                    // after the check needs an attached activity.
                                    ProgressDiaglog.stopProgressDialog();
                                    // The screen may have been closed while the request ran.
                                    if (!isAdded()) {
                                        return;
                                    }
                                    showError(R.string.require_failed, getString(R.string.server_failed));
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                                    ProgressDiaglog.stopProgressDialog();
                                    if (!isAdded()) {
                                        return;
                                    }
                                    // A non-200 status, a nonzero err_code and unparseable JSON
                                    // all show the same server failure message. A zero err_code
                                    // with a missing or null "data" shows nothing and leaves the
                                    // button active.
                                    if (statusCode != 200) {
                                        MyLog.v(TAG, "[analyticJson] statusCode=" + statusCode);
                                        showError(R.string.require_failed, getString(R.string.server_failed));
                                    } else {
                                        try {
                                            MyLog.v(TAG, "[analyticJson] responseString=" + responseString);
                                            JSONObject rootObject = new JSONObject(responseString);
                                            if (rootObject.getInt("err_code") != 0) {
                                                MyLog.v(TAG, "[analyticJson] errorcode:" + rootObject.getInt("err_code") + ",message:" + rootObject.getString("err_msg"));
                                                showError(R.string.require_failed, getString(R.string.server_failed));

                                            } else {
                                                if (!rootObject.isNull("data")) {
                                                    JSONObject dataObject = rootObject.getJSONObject("data");
                                                    // Keeps the returned code and the mobile number that
                                                    // was sent in the singleton before the UI is
                                                    // updated.
                                                    UserBasicInfo.getInstance().userInviteCode = dataObject.getString("code");
                                                    UserBasicInfo.getInstance().mobile = mInvitecodeView.getText().toString();
                                                    showSuccess(R.string.require_success);
                                                    tipDesc.setText(getActivity().getResources().getText(R.string.get_invite_code_quesstion_success));
                                                    require.setClickable(false);
                                                    require.setEnabled(false);
                                                    require.setBackgroundColor(getActivity().getResources().getColor(R.color.txt_gray));
                                                    // Setting the field to the code fires the
                                                    // TextWatcher, which writes the code into
                                                    // userInviteCode and "invite_date" again and calls
                                                    // notifyDataChanged.
                                                    mPage.getData().putString("invite_date", dataObject.getString("code"));
                                                    mInvitecodeView.setText(mPage.getData().getString("invite_date"));
                                                    // Set last, so the next click clears the field
                                                    // rather than sending another request.
                                                    clearOnNextClick = true;
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            showError(R.string.require_failed, getString(R.string.server_failed));
                                        }
                                    }
                                }
                            });
                }
            }
        });

        return rootView;
    }

    /**
     * Error dialog with a string-resource title and a plain message; getActivity and getString
     * need the fragment to be attached.
     */
    protected void showError(int title_id, String message){
        new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                .setTitleText(getString(title_id))
                .setContentText(message).show();
    }

    protected void showSuccess(int title_id){
        new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText(getString(title_id))
                .show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast unless the host implements PageFragmentCallbacks, since onCreate needs it to
        // fetch the page.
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

        mInvitecodeView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit copies the text into userInviteCode and "invite_date", so while the
                // user types, both hold the mobile number rather than a code.
                UserBasicInfo.getInstance().userInviteCode = editable != null ? editable.toString() : null;
                mPage.getData().putString("invite_date",
                        (editable != null) ? editable.toString() : null);
                mPage.notifyDataChanged();

            }
        });

    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (mInvitecodeView != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if(!menuVisible) {
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        }
    }
}
