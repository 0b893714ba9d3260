/*
 * Binds a list of MessageItem entries to rows showing an avatar, a display name, a formatted time
 * and the message text. Tapping the avatar opens PersonalActivity for whichever side of the
 * message is not the current user. setDateList swaps in a new list and redraws.
 */
package com.ixnonia.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvono.commonUtil.Utils;
import com.ixnonia.app.R;
import com.ixnonia.app.activity.PersonalActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import java.util.ArrayList;

public class MessageListViewAdapter extends BaseAdapter {

	Context mContext = null;
	ArrayList<MessageItem> mAllList = null;
	public MessageListViewAdapter(Context context,ArrayList<MessageItem> allList) {
		mContext = context;
		mAllList = allList;
		getImageOption();
	}
	public void setDateList(ArrayList<MessageItem> allList){
		mAllList = allList;
		notifyDataSetChanged();
	}
	private  DisplayImageOptions options = null;
	/**
	 * Built once, on first use, and shared by every row's avatar load.
	 */
	private DisplayImageOptions getImageOption() {
		if (this.options == null) {
			this.options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.top_female_avatar)
					.showImageForEmptyUri(R.drawable.top_female_avatar)
					.showImageOnFail(R.drawable.top_female_avatar)
				    .cacheInMemory(true).cacheOnDisk(true)
					.imageScaleType(ImageScaleType.EXACTLY).build();
		}
		return this.options;
	}
	
	@Override
	public int getCount() {
		return mAllList != null ? mAllList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// There is no range check here, so this relies on the list asking only for positions below
		// getCount.
		return mAllList != null ? mAllList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	class ViewHolder {
		public ImageView userIcon;
		public TextView username;
		public TextView user_create_time;
		public TextView message_detail;

	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated only without a recycled view, and its child views are cached in
		// the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.message_activity_list_item_layout, null);
			ViewHolder holder = new ViewHolder();
			holder.userIcon = (ImageView) convertView.findViewById(R.id.image_icon);
			holder.username = (TextView) convertView
					.findViewById(R.id.user_name);
			holder.user_create_time = (TextView) convertView
					.findViewById(R.id.user_create_time);
			holder.message_detail = (TextView) convertView.findViewById(R.id.message_detail);
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder)convertView.getTag();
		// Entries must be non-null, because their fields are read below without a check.
		MessageItem item = (MessageItem)getItem(position);
		
		if(item.avatar_normal != null){
			ImageLoader.getInstance().displayImage(
					item.avatar_normal+"?imageView2/1/w/240/h/240",
					holder.userIcon, getImageOption());
		}else{
			// No address: the placeholder replaces what a recycled view showed.
			ImageLoader.getInstance().displayImage(null, holder.userIcon, getImageOption());
		}
		// The current index is stored on each binding, so the listener of a recycled row resolves
		// the message now shown.
		holder.userIcon.setTag(position);
		holder.userIcon.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				int position = (Integer)view.getTag();
				MessageItem message = (MessageItem)getItem(position);
				// Open the profile of the other party in the conversation
				if(Integer.valueOf(UserBasicInfo.getInstance().uid) == message.from_uid){
					PersonalActivity.launch(mContext,String.valueOf(message.to_uid));
				}else{
					PersonalActivity.launch(mContext,String.valueOf(message.from_uid));
				}
			}
	});
		// The raw timeline string is converted by Utils.getTime, and Utils.getStandardDate then
		// formats the result.
		holder.user_create_time.setText(Utils.getStandardDate(Utils.getTime(item.timeline)));
		// The real name is shown when it is non-empty. Otherwise the plain name is used.
		if(item.realname != null && item.realname.length() > 0){
			holder.username.setText(item.realname);
		}else{
			holder.username.setText(item.name);
		}
		holder.message_detail.setText(item.content);
		return convertView;
	}
	/**
	 * One message, held in plain public fields. from_uid and to_uid are compared against the
	 * current uid to find the other party, and avatar_normal may be null.
	 */
	public static class MessageItem{
		public int from_uid;
		public String name;
		public int to_uid;
		public String timeline;
		public String content;
		public String avatar_normal;
		public String realname;
	}
}
