/*
 * Binds a list of DateInfo records to rows showing the poster's profile, the date's details and an
 * optional picture, and asks for the next page when the last row is bound. Each row's join button
 * shows a warning dialog and, once confirmed for a date owned by another user, posts a join
 * request. The avatar opens that user's personal page. Images load through Universal Image Loader
 * with two cached option sets, one per placeholder, and rows reuse views through a ViewHolder
 * stored as the view's tag.
 */
package com.ixnonia.app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.elvono.activity.BaseActivity;
import com.elvono.commonUtil.ProgressDiaglog;
import com.elvono.httputil.HttpUtil;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ixnonia.app.R;
import com.ixnonia.app.activity.DateActivity;
import com.ixnonia.app.activity.PersonalActivity;
import com.ixnonia.app.activity.PostDateActivity;
import com.ixnonia.app.activity.PostDateActivity.DateInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class DateListViewAdapter extends BaseAdapter {
	static String TAG = "DateListViewAdapter";
	Context mContext = null;
	/**
	 * Rows shown; setDateList swaps it, and getCount treats null as empty.
	 */
	ArrayList<DateInfo> mAllList = null;
	DisplayImageOptions options = null;

	DisplayImageOptions haibaooptions = null;

	/**
	 * Paging callback for hosts other than DateActivity; it is null when the two-argument
	 * constructor is used.
	 */
	HomeListViewAdapter.PageLoader mPageLoader;

	/**
	 * Holds a row's views so a recycled row skips findViewById.
	 */
	class ViewHolder {
		public ImageView userIcon;
		public TextView username;
		public TextView userOld;
		public TextView userTall;
		public TextView user_family_address;
		public TextView user_create_time;
		public TextView date_type;
		public TextView date_pay_type;
		public TextView date_time;
		public TextView date_address;
		public TextView user_take_in_totals_num;
		public AutofitTextView date_details;
		public Button take_in_btn;
		public View date_picture_layout;
		public ImageView date_detail_picture;

	}

	public DateListViewAdapter(Context context, ArrayList<DateInfo> allList) {
		mContext = context;
		mAllList = allList;
		getImageOption();
	}

	public DateListViewAdapter(Context context, ArrayList<DateInfo> allList,
			HomeListViewAdapter.PageLoader pageLoader) {
		mContext = context;
		mAllList = allList;
		mPageLoader = pageLoader;
		getImageOption();
	}

	/**
	 * Builds the avatar options once and returns the same instance after, with the user_photo
	 * placeholder for loading, empty address and failure.
	 */
	private DisplayImageOptions getImageOption() {
		if (options == null) {
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.user_photo)
					.showImageForEmptyUri(R.drawable.user_photo)
					.showImageOnFail(R.drawable.user_photo).cacheInMemory(true)
					.cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
					.build();
		}

		return options;
	}

	/**
	 * Same as getImageOption but for the date picture, with the photo placeholder; built on first
	 * use.
	 */
	private DisplayImageOptions getHaibaoImageOption() {
		if (haibaooptions == null) {
			haibaooptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.photo)
					.showImageForEmptyUri(R.drawable.photo)
					.showImageOnFail(R.drawable.photo).cacheInMemory(true)
					.cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
					.build();
		}

		return haibaooptions;
	}

	/**
	 * Replaces the list reference and redraws the rows.
	 */
	public void setDateList(ArrayList<DateInfo> allList) {
		mAllList = allList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mAllList == null ? 0 : mAllList.size();
	}

	@Override
	public Object getItem(int position) {
		// A null list gives null; a position past the end throws from ArrayList.get.
		return mAllList != null ? mAllList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Fires on every bind of the last row, e.g. with 20 items at position 19.
		if (position >= mAllList.size() - 1) {
			// A DateActivity host pages through its own method. Other hosts use mPageLoader with
			// argument 1 (the date tab), and nothing happens if no loader was given.
			if (mContext instanceof DateActivity) {
				((DateActivity) mContext).loadNextPage();
			}else {
				if (mPageLoader != null) {
					mPageLoader.loadNextPage(1);
				}			
			}

		}
		// A new row is inflated only when there is no recycled view to reuse.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(
					R.layout.activity_date_list_item_layout, null);

			ViewHolder holder = new ViewHolder();

			holder.userIcon = (ImageView) convertView
					.findViewById(R.id.image_icon);
			holder.username = (TextView) convertView
					.findViewById(R.id.user_name);

			holder.userOld = (TextView) convertView
					.findViewById(R.id.user_old);

			holder.userTall = (TextView) convertView
					.findViewById(R.id.user_tall);

			holder.user_family_address = (TextView) convertView
					.findViewById(R.id.user_family_address);

			holder.user_create_time = (TextView) convertView
					.findViewById(R.id.user_create_time);

			holder.date_type = (TextView) convertView
					.findViewById(R.id.date_type);

			holder.date_pay_type = (TextView) convertView
					.findViewById(R.id.date_pay_type);

			holder.date_time = (TextView) convertView
					.findViewById(R.id.date_time);

			holder.date_address = (TextView) convertView
					.findViewById(R.id.date_address);

			holder.date_details = (AutofitTextView) convertView
					.findViewById(R.id.date_details);

			holder.user_take_in_totals_num = (TextView) convertView
					.findViewById(R.id.user_take_in_totals_num);

			holder.take_in_btn = (Button) convertView
					.findViewById(R.id.take_in_btn);

			holder.date_picture_layout = convertView
					.findViewById(R.id.date_picture_layout);

			holder.date_detail_picture = (ImageView) convertView
					.findViewById(R.id.date_detail_picture);

			convertView.setTag(holder);

		}

		// The holder stored at inflation, reused for whatever record this row now shows.
		ViewHolder currentHolders = (ViewHolder) convertView.getTag();

		DateInfo cur = (DateInfo) getItem(position);

		currentHolders.username.setText(cur.realname);

		// Age is worked out from the birthday by UserBasicInfo.getOld and shown with an age
		// suffix.
		String userOld = String.valueOf(UserBasicInfo.getOld(cur.birthday));
		String user_old_with_year = userOld + "岁";
		currentHolders.userOld.setText(user_old_with_year);

		// The literal text "null" counts as missing, like a null, and leaves the field blank.
		if (cur.userTall != null && !cur.userTall.equals("null")) {
			currentHolders.userTall.setText(cur.userTall + "cm");
		} else {
			currentHolders.userTall.setText("");
		}

		currentHolders.user_family_address.setText(cur.userLiveCity);
		currentHolders.user_create_time.setText(cur.dateCreateTime);
		currentHolders.date_type.setText(PostDateActivity.getDateType(mContext, cur.dateType));
		currentHolders.date_pay_type
				.setText(PostDateActivity.getPayType(mContext, cur.payType));
		currentHolders.date_time.setText(cur.time);
		currentHolders.date_address.setText(cur.address);

		// detail must not be null here. An empty or "null" value shows "..." instead.
		if (cur.detail.length() > 0 && !cur.detail.equals("null")) {
			currentHolders.date_details.setText(cur.detail);
		} else {
			currentHolders.date_details.setText("...");
		}

		// The row's position goes in the button's tag and the listener reads it back at click
		// time.
		currentHolders.take_in_btn.setTag(position);
		currentHolders.take_in_btn
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final int position = (Integer) v.getTag();
						BaseActivity.showWarn(mContext, R.string.date_tip_message, "",  new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sDialog) {
								sDialog.dismiss();
								DateInfo currentInfo = (DateInfo) getItem(position);
								// Confirming on one's own date just dismisses the dialog; no
								// request is sent.
								if (currentInfo.uid.equals(UserBasicInfo
										.getInstance().uid)) { // 自己的活动
								} else {
									postJoinRequest(currentInfo);
								}
							}
						});
						
					}
				});

		// Same tag pattern as the join button, opening the poster's personal page.
		currentHolders.userIcon.setTag(position);
		currentHolders.userIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final int position = (Integer) v.getTag();
				DateInfo dateInfo = (DateInfo) getItem(position);
				PersonalActivity.launch(mContext, dateInfo.uid);

			}
		});

		// The suffix asks for a 160x160 avatar, and the picture below asks for 480x640. Without an
		// address the placeholder replaces what a recycled view showed.
		if (cur.userImageUrl != null) {
			ImageLoader.getInstance()
					.displayImage(
							cur.userImageUrl + "?imageView2/1/w/160/h/160",
							currentHolders.userIcon, getImageOption());
		} else {
			ImageLoader.getInstance().displayImage(null,
					currentHolders.userIcon, getImageOption());
		}

		// The picture shows only when its address is non-null, not "null" and contains "http";
		// otherwise its layout is hidden.
		if (cur.dateImageUrl != null && !cur.dateImageUrl.equals("null")
				&& cur.dateImageUrl.contains("http")) {
			currentHolders.date_picture_layout.setVisibility(View.VISIBLE);

			ImageLoader.getInstance()
					.displayImage(
							cur.dateImageUrl + "?imageView2/1/w/480/h/640",
							currentHolders.date_detail_picture,
							getHaibaoImageOption());
		} else {
			currentHolders.date_picture_layout.setVisibility(View.GONE);
			currentHolders.date_picture_layout
					.setId(R.drawable.photo);

		}

		return convertView;

	}

	/**
	 * Sends {"request_code":1004,"data":{"d_id":...,"type":0}}. The progress dialog starts before
	 * the call and each callback stops it; a build failure returns before the dialog opens.
	 */
	private void postJoinRequest(DateInfo currentInfo) {

		JSONObject json = new JSONObject();

		try {
			json.put("request_code", 1004);

			JSONObject data = new JSONObject();

			data.put("d_id", currentInfo.did);
			data.put("type", 0);

			json.put("data", data);

		} catch (JSONException e) {
			e.printStackTrace();

			return;
		}

		String dataJson = json.toString();

		ProgressDiaglog.startProgressDialog(mContext);

		HttpUtil.doUserDateRequest(dataJson, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {

				ProgressDiaglog.stopProgressDialog();

				// Success is judged by status 200 alone; the reply body is only logged.
				if (statusCode == 200) {
					Log.v(TAG, responseString);

					BaseActivity.showSuccess(mContext, R.string.date_join_success);

				} else {
					ProgressDiaglog.stopProgressDialog();
					BaseActivity.showError(mContext, R.string.load_failed,
							mContext.getString(R.string.waiting_from_web));
				}
			}

			// A network or HTTP failure shows the same message as a non-200 success.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {

				ProgressDiaglog.stopProgressDialog();
				BaseActivity.showError(mContext, R.string.load_failed,
						mContext.getString(R.string.waiting_from_web));
			}
		});
	}

}
