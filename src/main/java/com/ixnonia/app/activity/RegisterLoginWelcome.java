/*
 * Welcome screen shown before login: a staggered grid of 18 bundled photos plus login and register
 * buttons. The grid's item count comes from urls, getView draws the image from drawbalearray, and
 * a tap opens the profile id at the same index in innnerUserId. These three parallel arrays must
 * stay the same length and order. A tap goes to registration while the shared UserBasicInfo still
 * holds the default uid, and to PersonalActivity otherwise. onCreate and onResume both give the
 * shared UserBasicInfo the application context.
 */
package com.ixnonia.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.elvono.activity.BaseActivity;
import com.ixnonia.app.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.origamilabs.library.views.ScaleImageView;
import com.origamilabs.library.views.StaggeredGridView;
import com.privevex.wizardpager.RegisterHomeActivity;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

public class RegisterLoginWelcome extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Static reference to the most recently created instance, assigned in onCreate and never
	 * cleared here.
	 */
	public static RegisterLoginWelcome mInstance = null;
	private String[] urls = {"drawable://" + R.drawable.ic_welcome_photo_1,
			"drawable://" + R.drawable.ic_welcome_photo_2,
			"drawable://" + R.drawable.ic_welcome_photo_3,
			"drawable://" + R.drawable.ic_welcome_photo_4,
			"drawable://" + R.drawable.ic_welcome_photo_5,
			"drawable://" + R.drawable.ic_welcome_photo_6,
			"drawable://" + R.drawable.ic_welcome_photo_7,
			"drawable://" + R.drawable.ic_welcome_photo_8,
			"drawable://" + R.drawable.ic_welcome_photo_9,
			"drawable://" + R.drawable.ic_welcome_photo_10,
			"drawable://" + R.drawable.ic_welcome_photo_11,
			"drawable://" + R.drawable.ic_welcome_photo_12,
			"drawable://" + R.drawable.ic_welcome_photo_13,
			"drawable://" + R.drawable.ic_welcome_photo_14,
			"drawable://" + R.drawable.ic_welcome_photo_15,
			"drawable://" + R.drawable.ic_welcome_photo_16,
			"drawable://" + R.drawable.ic_welcome_photo_17,
			"drawable://" + R.drawable.ic_welcome_photo_18};
	private int[] drawbalearray = {R.drawable.ic_welcome_photo_1,
			R.drawable.ic_welcome_photo_2, R.drawable.ic_welcome_photo_3,
			R.drawable.ic_welcome_photo_4, R.drawable.ic_welcome_photo_5,
			R.drawable.ic_welcome_photo_6, R.drawable.ic_welcome_photo_7,
			R.drawable.ic_welcome_photo_8, R.drawable.ic_welcome_photo_9,
			R.drawable.ic_welcome_photo_10, R.drawable.ic_welcome_photo_11,
			R.drawable.ic_welcome_photo_12, R.drawable.ic_welcome_photo_13,
			R.drawable.ic_welcome_photo_14, R.drawable.ic_welcome_photo_15,
			R.drawable.ic_welcome_photo_16, R.drawable.ic_welcome_photo_17,
			R.drawable.ic_welcome_photo_18};
	/**
	 * Profile ids matched to grid positions; several positions share the same id, so different
	 * photos can open the same profile.
	 */
	private String[] innnerUserId = { "39", "53", "198", "56", "198", "54",
			"198", "198", "297", "59", "48", "198", "198",
			"55", "58", "198", "198", "47" };

	public static void launch(Context context) {
		Intent intent = new Intent(context, RegisterLoginWelcome.class);
		// With CLEAR_TOP, if this screen is already in the task, the activities above it are
		// finished instead of a new copy being stacked on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_login_welcome);
		mInstance = this;

		initView();
		UserBasicInfo.getInstance();
		// This is repeated in onResume, so the shared instance holds this app's context again
		// whenever the screen comes back to the foreground.
		UserBasicInfo.getInstance().setAppContext(getApplicationContext());
	}

    @Override
    public void onResume() {
        super.onResume();
        UserBasicInfo.getInstance();
        UserBasicInfo.getInstance().setAppContext(getApplicationContext());
    }

	private void initView() {
		StaggeredGridView gridView = (StaggeredGridView) findViewById(R.id.staggeredGridView1);
		// One dimension value serves both as the gap between grid items and as the left and right
		// padding, so the outer edges match the inner gaps.
		int margin = getResources().getDimensionPixelSize(
				R.dimen.register_welcom_image_margin);

		gridView.setItemMargin(margin); // set the GridView margin

		gridView.setPadding(margin, 0, margin, 0); // have the margin on the
													// sides as well
		StaggeredAdapter adapter = new StaggeredAdapter(this,
				R.id.imageView1, urls);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new StaggeredGridView.OnItemClickListener() {
			@Override
			public void onItemClick(StaggeredGridView parent, View view,
					int position, long id) {
				// While the shared user still has the default id (nobody logged in), any photo tap
				// leads to registration instead of a profile.
				if (UserBasicInfo.getInstance().uid.equals(UserBasicInfo.DEFAULAT_ID)) {
					Intent intent = new Intent();
					intent.setClass(RegisterLoginWelcome.this,
							RegisterHomeActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else {
					// For example, a tap at position 8 opens profile "297", and a tap at position
					// 2 or 4 opens profile "198".
					PersonalActivity.launch(RegisterLoginWelcome.this,
							innnerUserId[position]);
				}
			}
		});
		adapter.notifyDataSetChanged();

		Button loginButton = (Button) findViewById(R.id.login);
		loginButton.setOnClickListener(this);

		Button registerButton = (Button) findViewById(R.id.register);
		registerButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Unlike the grid tap, these two launches set no CLEAR_TOP flag, so they stack on top of
		// this screen.
		switch (v.getId()) {
		case R.id.login:
			Intent intent = new Intent(context, LoginActivity.class);
			startActivity(intent);
			break;

		case R.id.register:
			Intent intent_register = new Intent(context, RegisterHomeActivity.class);
			startActivity(intent_register);
			break;
		}
	}

	class StaggeredAdapter extends ArrayAdapter<String> {

		/**
		 * Caches the image view found in each row, so recycled rows skip findViewById.
		 */
		class ViewHolder {
			ScaleImageView imageView;
		}

		ImageLoader mLoader;

		public StaggeredAdapter(Context context, int textViewResourceId,
				String[] objects) {
			super(context, textViewResourceId, objects);
			mLoader = ImageLoader.getInstance();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated only when the grid has no recycled view to reuse, and the holder
			// is attached to the row at that moment.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.activity_welcom_row_staggered_demo, null);
				ViewHolder holder = new ViewHolder();
				holder.imageView = (ScaleImageView) convertView
						.findViewById(R.id.imageView1);
				convertView.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();

			// The image is set on every call, not only at inflation, so a recycled row always
			// shows the photo for its current position.
			holder.imageView.setImageDrawable(getResources().getDrawable(
					drawbalearray[position]));
			// Making the row and its image non-clickable and non-focusable keeps them from
			// consuming the tap, leaving it to the grid's item-click listener.
			holder.imageView.setClickable(false);
			convertView.setFocusable(false);
			convertView.setClickable(false);
			return convertView;
		}
	}

}
