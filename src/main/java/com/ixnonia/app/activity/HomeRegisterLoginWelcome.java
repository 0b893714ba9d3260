/*
 * Shows a welcome screen with a staggered grid of 18 bundled photos, plus login and register
 * buttons. initView fills the grid through StaggeredAdapter: the number of cells comes from urls,
 * and each cell's image comes from drawbalearray at the same position. Tapping a cell opens
 * registration while the shared UserBasicInfo still holds the default uid; otherwise it opens the
 * personal page of the user id at that position in innnerUserId. The instance is kept in mInstance
 * so LoginActivity can finish this screen once login completes.
 */
package com.ixnonia.app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;

import com.elvono.activity.BaseActivity;
import com.ixnonia.app.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.origamilabs.library.views.ScaleImageView;
import com.origamilabs.library.views.StaggeredGridView;
import com.privevex.wizardpager.RegisterHomeActivity;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

public class HomeRegisterLoginWelcome extends BaseActivity implements
		View.OnClickListener {

	/**
	 * The shown code never reads these strings; they are only handed to the adapter as its items,
	 * so the array's length sets how many cells the grid shows. drawbalearray and innnerUserId are
	 * read by the same position, so all three arrays must keep the same length and order.
	 */
	private String urls[] = { "drawable://"
			+ R.drawable.ic_welcome_photo_1,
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
			"drawable://" + R.drawable.ic_welcome_photo_18 };
	/**
	 * Read in getView by grid position, so position 0 shows ic_welcome_photo_1.
	 */
	private int drawbalearray[] = {
			R.drawable.ic_welcome_photo_1, R.drawable.ic_welcome_photo_2,
			R.drawable.ic_welcome_photo_3, R.drawable.ic_welcome_photo_4,
			R.drawable.ic_welcome_photo_5, R.drawable.ic_welcome_photo_6,
			R.drawable.ic_welcome_photo_7, R.drawable.ic_welcome_photo_8,
			R.drawable.ic_welcome_photo_9, R.drawable.ic_welcome_photo_10,
			R.drawable.ic_welcome_photo_11, R.drawable.ic_welcome_photo_12,
			R.drawable.ic_welcome_photo_13, R.drawable.ic_welcome_photo_14,
			R.drawable.ic_welcome_photo_15, R.drawable.ic_welcome_photo_16,
			R.drawable.ic_welcome_photo_17, R.drawable.ic_welcome_photo_18,
			};

	// 和urls一一对应，值为对应的用户ID
	private String[] innnerUserId = { "39", "53", "198", "56", "198",
			"54", "198", "198", "297", "59" , "48", "198", "198", "55", "58", "198", "198", "47" };

	/**
	 * Set in onCreate, so it holds the most recently created instance, which LoginActivity
	 * finishes after a successful login.
	 */
	public static HomeRegisterLoginWelcome mInstance;

	/**
	 * With FLAG_ACTIVITY_CLEAR_TOP, if this screen is already in the task, the activities above it
	 * are finished rather than a copy being stacked on top.
	 */
	public static void launch(Context c) {
		Intent i = new Intent(c, HomeRegisterLoginWelcome.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		c.startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity_register_login_welcome);
		mInstance = this;

		initView();
		UserBasicInfo.getInstance();
		// The singleton gets the application context rather than this activity, so it keeps no
		// reference to a screen that may be destroyed; onResume sets it again on every return.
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

		int margin = getResources().getDimensionPixelSize(
				R.dimen.register_welcom_image_margin);

		gridView.setItemMargin(margin); // set the GridView margin

		gridView.setPadding(margin, 0, margin, 0); // have the margin on the
													// sides as well

		final StaggeredAdapter adapter = new StaggeredAdapter(this,
				R.id.imageView1, urls);
		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(new StaggeredGridView.OnItemClickListener() {

			@Override
			public void onItemClick(StaggeredGridView parent, View view,
					int position, long id) {
				// LoginActivity overwrites uid on a successful login, so a uid still equal to
				// DEFAULAT_ID means no login has stored one yet.
				if (UserBasicInfo.getInstance().uid
						.equals(UserBasicInfo.DEFAULAT_ID)) {
					Intent intent = new Intent();
					intent.setClass(HomeRegisterLoginWelcome.this,
							RegisterHomeActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else {
					// The tapped position picks the id: the third cell (position 2) opens the page
					// for innnerUserId[2], "198".
					PersonalActivity.launch(HomeRegisterLoginWelcome.this,
							innnerUserId[position]);
				}

			}
		});

		adapter.notifyDataSetChanged();

		// All three buttons share onClick below, which chooses the target by view id.
		ImageButton add_login = (ImageButton) findViewById(R.id.add_login);
		add_login.setOnClickListener(this);
		Button login = (Button) findViewById(R.id.login);
		login.setOnClickListener(this);

		Button register = (Button) findViewById(R.id.register);
		register.setOnClickListener(this);

	}

	@Override
	public void onClick(View view) {
		// login opens LoginActivity, while both register and the centre add_login button open
		// RegisterHomeActivity.
		switch (view.getId()) {
		case R.id.login:// 登录
			Intent intent = new Intent(context, LoginActivity.class);
			startActivity(intent);
			break;

		case R.id.register:// 注册
			Intent intentregister = new Intent(context,
					RegisterHomeActivity.class);
			startActivity(intentregister);
			break;
		case R.id.add_login:// 中间的注册登录
			Intent mainintent = new Intent(context, RegisterHomeActivity.class);
			startActivity(mainintent);

		default:
			break;
		}
	}

	/**
	 * Its String items only give the count, and each view shows the drawable from drawbalearray at
	 * its position. getView is overridden, so ArrayAdapter's own text binding for the id passed as
	 * textViewResourceId is not used.
	 */
	class StaggeredAdapter extends ArrayAdapter<String> {

		private ImageLoader mLoader;

		public StaggeredAdapter(Context context, int textViewResourceId,
				String[] objects) {
			super(context, textViewResourceId, objects);
			mLoader = ImageLoader.getInstance();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder vh = null;
			// A holder is built only for a freshly inflated view; a recycled view already carries
			// one as its tag, which is read back in both cases.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.activity_welcom_row_staggered_demo, null);
				vh = new ViewHolder();
				vh.imageView = (ScaleImageView) convertView
						.findViewById(R.id.imageView1);
				convertView.setTag(vh);
			}
			vh = (ViewHolder) convertView.getTag();

			Drawable draw = getResources().getDrawable(
					drawbalearray[position]);
			vh.imageView.setImageDrawable(draw);

			// With the cell views not clickable, the touch reaches the grid, so the item click
			// listener set in initView fires instead of a child consuming it.
			vh.imageView.setClickable(false);
			convertView.setFocusable(false);
			convertView.setClickable(false);

			return convertView;

		}

		class ViewHolder {
			ScaleImageView imageView;
		}
	}
}
