// Stand-in for the yalantis ContextMenuDialogFragment: a dialog under the action bar listing the
// menu objects top to bottom; tapping row i calls the host activity's
// OnMenuItemClickListener.onMenuItemClick(row, i) and closes the menu.
package com.yalantis.contextmenu.lib;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yalantis.contextmenu.lib.interfaces.OnMenuItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class ContextMenuDialogFragment extends DialogFragment {
	public static final String TAG = ContextMenuDialogFragment.class.getSimpleName();
	private static final String ACTION_BAR_SIZE = "action_bar_size";
	private List<MenuObject> mMenuObjects = new ArrayList<MenuObject>();

	public static ContextMenuDialogFragment newInstance(int actionBarHeight, List<MenuObject> menuObjects) {
		ContextMenuDialogFragment fragment = new ContextMenuDialogFragment();
		Bundle args = new Bundle();
		args.putInt(ACTION_BAR_SIZE, actionBarHeight);
		fragment.setArguments(args);
		fragment.mMenuObjects = new ArrayList<MenuObject>(menuObjects);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The rows appear at once and the menu closes without animation, unlike the library, which
		// animates its items in and out.
		LinearLayout list = new LinearLayout(getActivity());
		list.setOrientation(LinearLayout.VERTICAL);
		list.setBackgroundColor(0xFFFFFFFF);
		int size = getArguments().getInt(ACTION_BAR_SIZE);
		for (int i = 0; i < mMenuObjects.size(); i++) {
			final int position = i;
			MenuObject item = mMenuObjects.get(i);
			LinearLayout row = new LinearLayout(getActivity());
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setContentDescription(item.getTitle());
			TextView title = new TextView(getActivity());
			title.setText(item.getTitle());
			title.setPadding(size / 4, 0, size / 4, 0);
			row.addView(title);
			ImageView image = new ImageView(getActivity());
			image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			item.showImage(image);
			row.addView(image, new LinearLayout.LayoutParams(size, size));
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (getActivity() instanceof OnMenuItemClickListener) {
						((OnMenuItemClickListener) getActivity()).onMenuItemClick(v, position);
					}
					dismiss();
				}
			});
			list.addView(row);
		}
		return list;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (getDialog() != null) {
			WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
			lp.gravity = Gravity.TOP | Gravity.RIGHT;
			lp.y = getArguments().getInt(ACTION_BAR_SIZE);
			getDialog().getWindow().setAttributes(lp);
		}
	}
}
