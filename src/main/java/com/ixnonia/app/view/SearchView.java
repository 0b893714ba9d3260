/*
 * Builds a row of an EditText, which takes the remaining width, and a button. The text watcher
 * reports every change, untrimmed, through onRefreshAutoComplete. The button and the keyboard
 * action both go through search(), which trims the text, drops an empty keyword, hides the
 * keyboard and then calls onSearch. The listener may be set or replaced at any time; while none is
 * set, events are dropped.
 */
package com.ixnonia.app.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A keyword field with a search button. Each edit reports the text through onRefreshAutoComplete;
 * the button or the keyboard's search key sends the trimmed keyword to onSearch (an empty one is
 * not sent) and hides the keyboard.
 */
public class SearchView extends LinearLayout {

	public interface SearchViewListener {
		public void onRefreshAutoComplete(String text);

		public void onSearch(String keyword);
	}

	private final EditText mInput;
	private SearchViewListener mListener;

	public SearchView(Context context) {
		this(context, null);
	}

	public SearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		mInput = new EditText(context);
		// A single-line field makes the keyboard show the action key set below rather than a
		// newline key.
		mInput.setSingleLine(true);
		mInput.setHint("输入关键字");
		mInput.setInputType(InputType.TYPE_CLASS_TEXT);
		mInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		addView(mInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		Button button = new Button(context);
		button.setText("搜索");
		addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		mInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Some keyboards send Enter as a KeyEvent instead of the search action id, so both
				// lead to search.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					search();
					// true marks the action as handled; other action ids return false and get
					// default handling.
					return true;
				}
				return false;
			}
		});
		mInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Fires for every change to the text, deletions included.
				if (mListener != null) {
					mListener.onRefreshAutoComplete(s.toString());
				}
			}
		});
	}

	public void setSearchViewListener(SearchViewListener listener) {
		mListener = listener;
	}

	private void search() {
		String keyword = mInput.getText().toString().trim();
		// Whitespace-only input trims to "" and does nothing, leaving the keyboard open.
		if (keyword.length() == 0 || mListener == null) {
			return;
		}
		// The keyboard is hidden before onSearch runs, so it is already closing while the listener
		// handles the search.
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(mInput.getWindowToken(), 0);
		}
		mListener.onSearch(keyword);
	}
}
