package com.ixnonia.app.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

/**
 * Edits one line of text. On OK the listener gets a Bundle with "result" true, the "position" the
 * caller set, "selectIndex" -1 and the typed text in "data". Cancel sends nothing.
 */
public class Dialog_String_Fragment extends DialogFragment {

	/**
	 * Receives the result Bundle of every dialog in this package (keys "result", "position",
	 * "selectIndex", "data").
	 */
	public interface Fragment_Dialog_Listener {
		public void onFragment_Dialog_Listener(Bundle args);
	}

	private String mTitle;
	private String mData;
	private int mPosition;
	private Fragment_Dialog_Listener mListener;

	public static Dialog_String_Fragment newInstance() {
		return new Dialog_String_Fragment();
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	/** The text the field starts with. */
	public void setData(String data) {
		mData = data;
	}

	public void setPosition(int position) {
		mPosition = position;
	}

	public void setDismissListener(Fragment_Dialog_Listener listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final EditText input = new EditText(getActivity());
		if (mData != null) {
			input.setText(mData);
			input.setSelection(mData.length());
		}
		return new AlertDialog.Builder(getActivity()).setTitle(mTitle).setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deliver(mListener, mPosition, -1, input.getText().toString());
					}
				}).setNegativeButton(android.R.string.cancel, null).create();
	}

	/**
	 * Builds the result Bundle the listeners read and hands it over; a null listener gets nothing.
	 */
	static void deliver(Fragment_Dialog_Listener listener, int position, int selectIndex, String data) {
		if (listener == null) {
			return;
		}
		Bundle args = new Bundle();
		args.putBoolean("result", true);
		args.putInt("position", position);
		args.putInt("selectIndex", selectIndex);
		args.putString("data", data);
		listener.onFragment_Dialog_Listener(args);
	}
}
