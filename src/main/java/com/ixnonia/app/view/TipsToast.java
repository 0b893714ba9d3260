/*
 * Toast whose custom view is built in makeText: a horizontal panel on a translucent black rounded
 * background holding a hidden ImageView and a white TextView. setIcon sets the image and reveals
 * it; it needs a toast made by makeText, which is where mIcon is created.
 */
package com.ixnonia.app.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A centred toast on a dark rounded panel: an icon (hidden until setIcon) beside the text.
 */
public class TipsToast extends Toast {
	private ImageView mIcon;

	public TipsToast(Context context) {
		super(context);
	}

	public static TipsToast makeText(Context context, CharSequence text, int duration) {
		TipsToast toast = new TipsToast(context);
		float density = context.getResources().getDisplayMetrics().density;
		int pad = (int) (12 * density);
		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.HORIZONTAL);
		panel.setGravity(Gravity.CENTER_VERTICAL);
		panel.setPadding(pad, pad, pad, pad);
		GradientDrawable background = new GradientDrawable();
		// Alpha 0xCC is 204 of 255, about 80% opaque.
		background.setColor(0xCC000000);
		background.setCornerRadius(8 * density);
		panel.setBackgroundDrawable(background);
		toast.mIcon = new ImageView(context);
		// GONE takes no space, so without an icon the text starts at the panel padding plus its
		// own half-pad left padding.
		toast.mIcon.setVisibility(View.GONE);
		panel.addView(toast.mIcon);
		TextView message = new TextView(context);
		message.setTextColor(Color.WHITE);
		message.setPadding(pad / 2, 0, 0, 0);
		message.setText(text);
		panel.addView(message);
		toast.setView(panel);
		toast.setDuration(duration);
		// Centres the toast on screen with no offset.
		toast.setGravity(Gravity.CENTER, 0, 0);
		return toast;
	}

	public void setIcon(int resId) {
		mIcon.setImageResource(resId);
		mIcon.setVisibility(View.VISIBLE);
	}
}
