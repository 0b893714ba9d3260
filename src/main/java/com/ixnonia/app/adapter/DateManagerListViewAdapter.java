package com.ixnonia.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixnonia.app.R;
import com.ixnonia.app.activity.PostDateActivity;

import java.util.ArrayList;

/**
 * List of the user's dates (sent or joined) on the date manager screen: topic, status, time,
 * place, payment, details and when it was posted.
 */
public class DateManagerListViewAdapter extends BaseAdapter {
	private final Context mContext;
	private ArrayList<DateItemInfo> mAllList;

	/**
	 * One date as the date manager requests return it.
	 */
	public static class DateItemInfo {
		/** Date id ("id"), null when absent. */
		public String did;
		/** Creator's uid. */
		public String uid;
		public String dateCreateTime;
		/** Topic ("date_topic"), as PostDateActivity.getDateType names it. */
		public int dateType;
		/** Payment ("pay_type"), as PostDateActivity.getPayType names it. */
		public int payType;
		/** When the date takes place ("date_time"). */
		public String time;
		public String address;
		public String detail;
		/** 0 while the date is open, otherwise closed. */
		public int date_status;
		/** The invited user, 0 when absent. */
		public int to_uid;
		/** "date_type": nonzero when a tap opens the other party's profile. */
		public int openDate;
	}

	static class ViewHolder {
		public TextView dateType;
		public TextView status;
		public TextView time;
		public TextView address;
		public TextView payType;
		public TextView detail;
		public TextView createTime;
	}

	public DateManagerListViewAdapter(Context context, ArrayList<DateItemInfo> allList) {
		mContext = context;
		mAllList = allList;
	}

	public void setData(ArrayList<DateItemInfo> allList) {
		mAllList = allList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mAllList == null ? 0 : mAllList.size();
	}

	@Override
	public Object getItem(int position) {
		return mAllList != null ? mAllList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private static String shown(String value) {
		return value == null || value.equals("null") ? "" : value;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.date_manager_list_item_layout, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.dateType = (TextView) convertView.findViewById(R.id.date_manager_type);
			holder.status = (TextView) convertView.findViewById(R.id.date_manager_status);
			holder.time = (TextView) convertView.findViewById(R.id.date_manager_time);
			holder.address = (TextView) convertView.findViewById(R.id.date_manager_address);
			holder.payType = (TextView) convertView.findViewById(R.id.date_manager_pay_type);
			holder.detail = (TextView) convertView.findViewById(R.id.date_manager_detail);
			holder.createTime = (TextView) convertView.findViewById(R.id.date_manager_create_time);
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		DateItemInfo item = mAllList.get(position);
		holder.dateType.setText(PostDateActivity.getDateType(mContext, item.dateType));
		holder.status.setText(item.date_status == 0 ? R.string.util_date_status_open
				: R.string.util_date_status_closed);
		holder.time.setText(shown(item.time));
		holder.address.setText(shown(item.address));
		holder.payType.setText(PostDateActivity.getPayType(mContext, item.payType));
		String detail = shown(item.detail);
		holder.detail.setText(detail.length() > 0 ? detail : "...");
		holder.createTime.setText(shown(item.dateCreateTime));
		return convertView;
	}
}
