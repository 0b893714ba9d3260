/*
 * The adapter reads mList directly, and setItems swaps the whole list and refreshes. Each row's
 * layout is chosen from isComMeg once, when the row is inflated. getViewTypeCount and
 * getItemViewType make the list recycle rows only within the same side. A ViewHolder stored as the
 * row's tag saves the view lookups when a row is reused.
 */
package com.ixnonia.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnonia.app.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

/**
 * Chat list: messages from the other user on the left, the user's own on the right, each with
 * avatar, name, time and text.
 */
public class ChatMsgViewAdapter extends BaseAdapter {
	private static final int TYPE_COME = 0;
	private static final int TYPE_TO = 1;

	private final LayoutInflater mInflater;
	private List<ChatMsgEntity> mList;
	private DisplayImageOptions options;

	static class ViewHolder {
		public TextView sendTime;
		public TextView userName;
		public TextView content;
		public ImageView userHead;
	}

	public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> list) {
		mInflater = LayoutInflater.from(context);
		mList = list;
	}

	public void setItems(List<ChatMsgEntity> list) {
		mList = list;
		notifyDataSetChanged();
	}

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

	@Override
	public int getCount() {
		// A null list shows as empty, so getItemViewType and getView, which do not check for null,
		// are never reached.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList == null ? null : mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two types, so a recycled row always has the left or right layout that matches its
		// message; getView inflates only when convertView is null and never checks the side again.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return mList.get(position).isComMeg ? TYPE_COME : TYPE_TO;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMsgEntity entity = mList.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(entity.isComMeg ? R.layout.chat_msg_item_left
					: R.layout.chat_msg_item_right, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.sendTime = (TextView) convertView.findViewById(R.id.chat_send_time);
			holder.userName = (TextView) convertView.findViewById(R.id.chat_user_name);
			holder.content = (TextView) convertView.findViewById(R.id.chat_content);
			holder.userHead = (ImageView) convertView.findViewById(R.id.chat_user_head);
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		holder.sendTime.setText(entity.timeline == null ? "" : entity.timeline);
		String name = entity.name;
		// A missing, empty or "null" name falls back to realname.
		if (name == null || name.length() == 0 || name.equals("null")) {
			name = entity.realname;
		}
		holder.userName.setText(name == null ? "" : name);
		holder.content.setText(entity.message == null ? "" : entity.message);
		// Only URLs starting with http are loaded, with a resize query appended; anything else
		// gets the placeholder.
		if (entity.avatar_normal != null && entity.avatar_normal.startsWith("http")) {
			ImageLoader.getInstance().displayImage(entity.avatar_normal + "?imageView2/1/w/160/h/160",
					holder.userHead, getImageOption());
		} else {
			// Cancelling first keeps a load still pending for the recycled row's earlier avatar
			// from replacing the placeholder.
			ImageLoader.getInstance().cancelDisplayTask(holder.userHead);
			holder.userHead.setImageResource(R.drawable.user_photo);
		}
		return convertView;
	}
}
