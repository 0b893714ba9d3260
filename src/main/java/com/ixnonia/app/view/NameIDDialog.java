package com.ixnonia.app.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.List;

/**
 * A radio list of NameIDBean names; the entry whose id equals selectId starts checked. A tap
 * closes the dialog and hands the tapped bean to the AnswerListener.
 */
public class NameIDDialog {

	public interface AnswerListener {
		public void onAnswer(NameIDBean selectBean);
	}

	private final AlertDialog mDialog;

	public NameIDDialog(Context context, final List<NameIDBean> list, String title, String selectId,
			final AnswerListener listener) {
		String[] names = new String[list.size()];
		int checked = -1;
		for (int i = 0; i < names.length; i++) {
			names[i] = list.get(i).getName();
			if (list.get(i).getId() != null && list.get(i).getId().equals(selectId)) {
				checked = i;
			}
		}
		mDialog = new AlertDialog.Builder(context).setTitle(title)
				.setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (listener != null) {
							listener.onAnswer(list.get(which));
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).create();
	}

	public void show() {
		mDialog.show();
	}

	public void dismiss() {
		mDialog.dismiss();
	}
}
