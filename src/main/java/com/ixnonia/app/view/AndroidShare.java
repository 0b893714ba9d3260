package com.ixnonia.app.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Shares a profile as text through the system chooser (ACTION_SEND, text/plain): the text, the
 * user's id when set, and the picture address when there is one.
 */
public class AndroidShare {
	private final Context mContext;
	private final String mText;
	private final String mImageUrl;
	private String mUserId;

	public AndroidShare(Context context, String text, String imageUrl) {
		mContext = context;
		mText = text;
		mImageUrl = imageUrl;
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public void show() {
		StringBuilder text = new StringBuilder(mText == null ? "" : mText);
		if (mUserId != null && mUserId.length() > 0) {
			text.append(" ID:").append(mUserId);
		}
		if (mImageUrl != null && mImageUrl.length() > 0) {
			text.append('\n').append(mImageUrl);
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, mText);
		send.putExtra(Intent.EXTRA_TEXT, text.toString());
		Intent chooser = Intent.createChooser(send, "分享");
		if (!(mContext instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		mContext.startActivity(chooser);
	}
}
