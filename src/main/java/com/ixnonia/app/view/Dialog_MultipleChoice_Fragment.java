/*
 * Multi-select variant of the choice dialog. onCreateDialog sets up a checked array from the
 * comma-separated mLx through the inherited indexOf, and the dialog flips entries in that same
 * array as the user taps. On OK the trimmed texts of the checked entries are joined and sent
 * through Dialog_String_Fragment.deliver with selectIndex -1.
 */
package com.ixnonia.app.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A check list; OK sends the checked choices joined by "," in "data" ("" when none) and
 * "selectIndex" -1. The choices named in setLx (comma separated) start checked.
 */
public class Dialog_MultipleChoice_Fragment extends Dialog_SingleChoice_Fragment {

	public static Dialog_MultipleChoice_Fragment newInstance() {
		return new Dialog_MultipleChoice_Fragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// This array is the only record of the checks; the tap listener and the OK handler both
		// use it.
		final boolean[] checked = new boolean[mItems.size()];
		if (mLx != null) {
			// indexOf trims both sides, so "a, b" still matches "b"; parts matching no choice are
			// ignored, and a repeated part just sets the same flag again.
			for (String value : mLx.split(",")) {
				int index = indexOf(value);
				if (index >= 0) {
					checked[index] = true;
				}
			}
		}
		return new AlertDialog.Builder(getActivity()).setTitle(mTitle)
				.setMultiChoiceItems(itemArray(), checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checked[which] = isChecked;
					}
				}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						StringBuilder data = new StringBuilder();
						for (int i = 0; i < checked.length; i++) {
							if (checked[i]) {
								if (data.length() > 0) {
									data.append(',');
								}
								// The output follows list order, not mLx order: with items x, y, z
								// and z then x checked, data is "x,z".
								data.append(mItems.get(i).trim());
							}
						}
						Dialog_String_Fragment.deliver(mListener, mPosition, -1, data.toString());
					}
				}).setNegativeButton(android.R.string.cancel, null).create();
	}
}
