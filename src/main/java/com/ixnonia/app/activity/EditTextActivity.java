/*
 * Reads its settings from the Intent in onCreate, then save checks the trimmed text in a fixed
 * order before any network call: empty, too long, bad mobile format, unchanged. Only a changed
 * value goes to HttpUtil.modifyAttr under the server field name from getAttrName. The response
 * handler alone chooses between saveLocal plus finishWith and an error message. mEventName is the
 * shared state that picks the server field, the mobile check and the local profile field.
 */
package com.ixnonia.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvono.activity.BaseActivity;
import com.elvono.commonUtil.MyLog;
import com.elvono.commonUtil.ProgressDiaglog;
import com.elvono.commonUtil.Utils;
import com.elvono.httputil.HttpUtil;
import com.ixnonia.app.R;
import com.loopj.android.http.TextHttpResponseHandler;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Edits one profile text. Extras: TITLE_KEY (title), CONTENT (current text), EVENT_NAME (the
 * field: "name", "mobile" or "intro"), MAX_LENGTH_KEY, CAN_EMPTY and, optionally, InputType. Save
 * sends the new value to the server; once it is accepted the local profile is updated and the
 * result (RESULT_OK with CONTENT and EVENT_NAME) is set before the screen closes.
 */
public class EditTextActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "EditTextActivity";
	public static final String TITLE_KEY = "TITLE_KEY";
	public static final String CONTENT = "CONTENT";
	public static final String EVENT_NAME = "EVENT_NAME";
	public static final String MAX_LENGTH_KEY = "MAX_LENGTH_KEY";
	public static final String CAN_EMPTY = "CAN_EMPTY";
	public static final String INPUT_TYPE = "InputType";

	private EditText mEditText;
	private TextView mCountView;
	private String mEventName;
	private String mOldContent;
	private int mMaxLength;
	private boolean mCanEmpty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_text);
		Intent intent = getIntent();
		mEventName = intent.getStringExtra(EVENT_NAME);
		mOldContent = intent.getStringExtra(CONTENT);
		// The literal text "null" is treated like a missing extra, so the box starts empty instead
		// of showing that word.
		if (mOldContent == null || mOldContent.equals("null")) {
			mOldContent = "";
		}
		// 0 (the default) means no limit: no length filter, no counter text and no length check in
		// save.
		mMaxLength = intent.getIntExtra(MAX_LENGTH_KEY, 0);
		mCanEmpty = intent.getBooleanExtra(CAN_EMPTY, false);

		((TextView) findViewById(R.id.edit_title)).setText(intent.getStringExtra(TITLE_KEY));
		mCountView = (TextView) findViewById(R.id.edit_count);
		mEditText = (EditText) findViewById(R.id.edit_content);
		// An explicit InputType extra wins. Otherwise a limit above 20 gives a multi-line box of
		// at least four lines, and a limit of 20 or less (or none) gives a single line. For
		// example, MAX_LENGTH_KEY 140 with no InputType gives the multi-line box.
		if (intent.hasExtra(INPUT_TYPE)) {
			mEditText.setInputType(intent.getIntExtra(INPUT_TYPE, InputType.TYPE_CLASS_TEXT));
		} else if (mMaxLength > 20) {
			mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			mEditText.setMinLines(4);
		} else {
			mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			mEditText.setSingleLine(true);
		}
		if (mMaxLength > 0) {
			mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(mMaxLength) });
		}
		// Keeps the counter in step with every edit, including the setText below.
		mEditText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				updateCount();
			}
		});
		mEditText.setText(mOldContent);
		mEditText.setSelection(mEditText.getText().length());
		updateCount();

		findViewById(R.id.edit_cancel).setOnClickListener(this);
		findViewById(R.id.edit_save).setOnClickListener(this);
	}

	private void updateCount() {
		if (mMaxLength > 0) {
			// The string resource receives the current length and the limit as its two arguments.
			mCountView.setText(getString(R.string.util_edit_count, mEditText.getText().length(), mMaxLength));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// No result is set, so the caller receives RESULT_CANCELED.
		case R.id.edit_cancel:
			hideKeyboard();
			finish();
			break;
		case R.id.edit_save:
			save();
			break;
		default:
			break;
		}
	}

	/**
	 * The server's name for the edited field.
	 */
	private String getAttrName() {
		if ("name".equals(mEventName)) {
			return "realname";
		} else if ("intro".equals(mEventName)) {
			return "signnote";
		}
		// Any other event name, such as "mobile", is sent unchanged.
		return mEventName;
	}

	private void save() {
		// The checks run on the trimmed text in this order. The first one that fails shows a toast
		// and keeps the screen open.
		final String value = mEditText.getText().toString().trim();
		if (value.length() == 0 && !mCanEmpty) {
			showErrorToast(getString(R.string.util_edit_empty));
			return;
		}
		if (mMaxLength > 0 && value.length() > mMaxLength) {
			showErrorToast(getString(R.string.util_edit_too_long, mMaxLength));
			return;
		}
		// An empty mobile number can pass when CAN_EMPTY allows it, because the format is checked
		// only for non-empty text.
		if ("mobile".equals(mEventName) && value.length() > 0 && !Utils.isMobileNO(value)) {
			showErrorToast(getString(R.string.register_invite_need_mobile_failed));
			return;
		}
		// An unchanged value still returns RESULT_OK but skips the request.
		if (value.equals(mOldContent)) {
			finishWith(value);
			return;
		}
		// Both callbacks stop this dialog, so every response path closes it.
		ProgressDiaglog.startProgressDialog(this);
		HttpUtil.modifyAttr(getAttrName(), value, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				ProgressDiaglog.stopProgressDialog();
				try {
					JSONObject rootObject = new JSONObject(responseString);
					int errCode = rootObject.getInt("err_code");
					// Success needs both HTTP 200 and err_code 0. The local profile is written
					// before finishWith, so the stored profile already matches the returned
					// result.
					if (statusCode == 200 && errCode == 0) {
						saveLocal(value);
						showSuccessTips(getString(R.string.util_edit_saved));
						finishWith(value);
						return;
					}
					MyLog.v(TAG, "[modifyAttr] errorcode:" + errCode);
					// 10001 gets its own message. Every other code, and a body without a readable
					// err_code, falls through to load_failed below.
					if (errCode == 10001) {
						showError(R.string.token_error, "");
						return;
					}
				} catch (Exception e) {
					MyLog.v(TAG, "[modifyAttr] bad response:" + e);
				}
				// The screen stays open after any error, so the text can be saved again.
				showError(R.string.load_failed, "");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				ProgressDiaglog.stopProgressDialog();
				showError(R.string.load_failed, "");
			}
		});
	}

	private void saveLocal(String value) {
		UserBasicInfo info = UserBasicInfo.getInstance();
		// Only these three event names change a field. Any other event name still calls
		// saveUserBasicInfo, with the profile unchanged.
		if ("name".equals(mEventName)) {
			info.userRealName = value;
		} else if ("intro".equals(mEventName)) {
			info.userSignname = value;
		} else if ("mobile".equals(mEventName)) {
			info.mobile = value;
		}
		info.saveUserBasicInfo();
	}

	private void finishWith(String value) {
		Intent data = new Intent();
		data.putExtra(CONTENT, value);
		data.putExtra(EVENT_NAME, mEventName);
		setResult(RESULT_OK, data);
		hideKeyboard();
		finish();
	}
}
