/*
 * Shows the screen seen before login: a staggered grid of eighteen bundled photos with login and
 * register buttons. urls, drawbalearray and innnerUserId are parallel by index. urls gives the
 * adapter its item count, drawbalearray supplies the image drawn at each position, and
 * innnerUserId picks the profile opened when that photo is tapped. A photo tap checks the guest
 * state at tap time, so it sends a guest to registration and a signed-in user to PersonalActivity.
 */
package star.yx.tabview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;

import com.ixnonia.app.R;
import com.ixnonia.app.activity.LoginActivity;
import com.ixnonia.app.activity.PersonalActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.origamilabs.library.views.ScaleImageView;
import com.origamilabs.library.views.StaggeredGridView;
import com.privevex.wizardpager.RegisterHomeActivity;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

public class NoRegisterProfileFragment extends BaseFragment implements
		ITabClickListener, View.OnClickListener {

	public static String TAG = "NoRegisterProfileFragment";
	Context context = null;
	View mainView = null;

	/**
	 * Only the length of this array sets the grid's item count; getView draws from drawbalearray
	 * and never reads these strings.
	 */
	private String[] urls = { "drawable://" + R.drawable.ic_welcome_photo_1,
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
			"drawable://" + R.drawable.ic_welcome_photo_18, };
	/**
	 * Must stay the same length and order as urls, since getView indexes it with the adapter
	 * position.
	 */
	private int[] drawbalearray = { R.drawable.ic_welcome_photo_1,
			R.drawable.ic_welcome_photo_2, R.drawable.ic_welcome_photo_3,
			R.drawable.ic_welcome_photo_4, R.drawable.ic_welcome_photo_5,
			R.drawable.ic_welcome_photo_6, R.drawable.ic_welcome_photo_7,
			R.drawable.ic_welcome_photo_8, R.drawable.ic_welcome_photo_9,
			R.drawable.ic_welcome_photo_10, R.drawable.ic_welcome_photo_11,
			R.drawable.ic_welcome_photo_12, R.drawable.ic_welcome_photo_13,
			R.drawable.ic_welcome_photo_14, R.drawable.ic_welcome_photo_15,
			R.drawable.ic_welcome_photo_16, R.drawable.ic_welcome_photo_17,
			R.drawable.ic_welcome_photo_18, };

	/**
	 * Indexed by the tapped grid position. For example, position 0 opens profile "39" and position
	 * 2 opens "198"; repeated values send several photos to the same profile.
	 */
	private String[] innnerUserId = { "39", "53", "198", "56", "198", "54",
			"198", "198", "297", "59", "48", "198", "198", "55", "58", "198",
			"198", "47" };

	@Override
	public void fetchData() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mainView = inflater
				.inflate(R.layout.home_activity_register_login_welcome, container, false);
		context = getActivity();
		initView();
		return mainView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The application context is handed to the singleton rather than the activity.
		UserBasicInfo.getInstance().setAppContext(getActivity().getApplicationContext());
	}

	private void initView() {
		UserBasicInfo.getInstance().setAppContext(getActivity().getApplicationContext());
		StaggeredGridView gridView = (StaggeredGridView) mainView
				.findViewById(R.id.staggeredGridView1);
		int margin = getResources().getDimensionPixelSize(
				R.dimen.register_welcom_image_margin);
		// The same pixel value sets the gap between items and the side padding, so the outer edges
		// match the inner gaps.
		gridView.setItemMargin(margin); // set the GridView margin
		gridView.setPadding(margin, 0, margin, 0); // have the margin on the
													// sides as well

		StaggeredAdapter adapter = new StaggeredAdapter(context,
				R.id.imageView1, urls);
		// Rows come from StaggeredAdapter.getView, which inflates its own row layout for each
		// photo.
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new StaggeredGridView.OnItemClickListener() {

			@Override
			public void onItemClick(StaggeredGridView parent, View view,
					int position, long id) {
				// The guest check runs on every tap, not once at setup.
				if (UserBasicInfo.getInstance().uid
						.equals(UserBasicInfo.DEFAULAT_ID)) {
					Intent intent = new Intent();
					intent.setClass(context, RegisterHomeActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}else{
					PersonalActivity.launch(context, innnerUserId[position]);
				}

			}
		});
		adapter.notifyDataSetChanged();
		ImageButton add_login = (ImageButton) mainView
				.findViewById(R.id.add_login);
		add_login.setOnClickListener(this);

		Button login = (Button) mainView.findViewById(R.id.login);
		login.setOnClickListener(this);

		Button register = (Button) mainView.findViewById(R.id.register);
		register.setOnClickListener(this);

	}

	@Override
	public void onClick(View view) {
		// Register and the add_login button both open RegisterHomeActivity; unlike the grid tap,
		// none of these intents sets FLAG_ACTIVITY_CLEAR_TOP.
		switch (view.getId()) {
		case R.id.login: {
			Intent intent = new Intent(context, LoginActivity.class);
			startActivity(intent);
			break;
		}

		case R.id.register: {
			Intent intent = new Intent(context, RegisterHomeActivity.class);
			startActivity(intent);
			break;
		}

		case R.id.add_login: {
			Intent intent = new Intent(context, RegisterHomeActivity.class);
			startActivity(intent);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onMenuItemClick() {
	}

	@Override
	public BaseFragment getFragment() {
		return this;
	}

	/**
	 * Recycles convertView with a ViewHolder tag so the image view lookup happens once per
	 * inflated row.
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
			View view = convertView;
			// A new row is inflated with no parent only when there is no recycled view to reuse.
			if (view == null) {
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.activity_welcom_row_staggered_demo, null);

				ViewHolder holder = new ViewHolder();
				holder.imageView = (ScaleImageView) view
						.findViewById(R.id.imageView1);
				view.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) view.getTag();
			// The drawable is fetched from resources on each bind, so a recycled row always shows
			// the image for its current position.
			holder.imageView
					.setImageDrawable(getResources().getDrawable(drawbalearray[position]));
			// The row and its image are made non-clickable and non-focusable so touches are not
			// consumed by them and reach the grid's item click listener.
			holder.imageView.setClickable(false);
			view.setFocusable(false);
			view.setClickable(false);
			return view;
		}

		class ViewHolder {
			ScaleImageView imageView;
		}
	}

}
