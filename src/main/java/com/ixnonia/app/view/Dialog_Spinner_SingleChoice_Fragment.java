/*
 * Drop-down variant: onCreateDialog puts a Spinner over mItems into the dialog, preselects the
 * entry matching mLx, and on OK sends the spinner's current entry through the inherited choose.
 * Changing the selection sends nothing until OK.
 */
package com.ixnonia.app.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

/**
 * The choices in a drop-down; OK sends the shown one as "selectIndex" and "data".
 */
public class Dialog_Spinner_SingleChoice_Fragment extends Dialog_SingleChoice_Fragment {

	public static Dialog_Spinner_SingleChoice_Fragment newInstance() {
		return new Dialog_Spinner_SingleChoice_Fragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Spinner spinner = new Spinner(getActivity());
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, mItems);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		int index = indexOf(mLx);
		// When mLx matches nothing the spinner keeps its default first entry, so OK without a
		// change sends index 0.
		if (index >= 0) {
			spinner.setSelection(index);
		}
		return new AlertDialog.Builder(getActivity()).setTitle(mTitle).setView(spinner)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int selected = spinner.getSelectedItemPosition();
						// An empty list leaves the spinner at INVALID_POSITION (-1); this check
						// keeps choose from reading mItems with it.
						if (selected >= 0) {
							choose(selected);
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).create();
	}
}
