package com.ixnonia.app.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the choices as a radio list; a tap closes the dialog and sends "selectIndex" (the tapped
 * index) and "data" (its text, trimmed) with the caller's "position". The entry equal to the value
 * given to setLx starts checked. The other choice dialogs extend this one.
 */
public class Dialog_SingleChoice_Fragment extends DialogFragment {
	protected String mTitle;
	protected String mLx;
	protected List<String> mItems = new ArrayList<String>();
	protected int mPosition;
	protected Dialog_String_Fragment.Fragment_Dialog_Listener mListener;

	public static Dialog_SingleChoice_Fragment newInstance() {
		return new Dialog_SingleChoice_Fragment();
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	/** The current value; a choice equal to it (ignoring outer spaces) starts selected. */
	public void setLx(String lx) {
		mLx = lx;
	}

	public void setDate(List<String> items) {
		mItems = items == null ? new ArrayList<String>() : items;
	}

	public void setPosition(int position) {
		mPosition = position;
	}

	public void setDismissListener(Dialog_String_Fragment.Fragment_Dialog_Listener listener) {
		mListener = listener;
	}

	protected String[] itemArray() {
		return mItems.toArray(new String[mItems.size()]);
	}

	/** Index of the choice matching value, or -1. */
	protected int indexOf(String value) {
		if (value == null) {
			return -1;
		}
		for (int i = 0; i < mItems.size(); i++) {
			if (mItems.get(i).trim().equals(value.trim())) {
				return i;
			}
		}
		return -1;
	}

	protected void choose(int index) {
		Dialog_String_Fragment.deliver(mListener, mPosition, index, mItems.get(index).trim());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity()).setTitle(mTitle)
				.setSingleChoiceItems(itemArray(), indexOf(mLx), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismiss();
						choose(which);
					}
				}).setNegativeButton(android.R.string.cancel, null).create();
	}
}
