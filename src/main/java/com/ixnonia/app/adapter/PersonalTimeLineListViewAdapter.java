/*
 * Lists a user's timeline posts. Each row shows the post text, a formatted creation time and, when
 * present, a thumbnail of the first image loaded through Universal Image Loader. The list comes
 * from the constructor or setData. getView reads each TimeLine through getItem and fills a new or
 * recycled view held in a ViewHolder.
 */
package com.ixnonia.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvono.commonUtil.MyLog;
import com.elvono.commonUtil.Utils;
import com.ixnonia.app.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.Serializable;
import java.util.ArrayList;

public class PersonalTimeLineListViewAdapter extends BaseAdapter {
	Context mContext = null;
	ArrayList<TimeLine> mAllList = null;
	DisplayImageOptions options = null;

	public PersonalTimeLineListViewAdapter(Context context,
			ArrayList<TimeLine> allList) {
		mContext = context;
		mAllList = allList;
		getImageOption();
	}

	/**
	 * Swaps the list without calling notifyDataSetChanged.
	 */
	public void setData(ArrayList<TimeLine> allList) {
		mAllList = allList;
	}

	/**
	 * Built on first call only. The photo drawable is shown for an empty URL or a failed load, and
	 * loaded images are cached in memory and on disk.
	 */
	private DisplayImageOptions getImageOption(){
		if(null == options){
				options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.photo)
				.showImageOnFail(R.drawable.photo)
				.cacheInMemory(true) 
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.build();
		}
		return options;
	}
	@Override
	public int getCount() {
		return null == mAllList ? 0 : mAllList.size();
	}

	@Override
	public Object getItem(int position) {
		return null != mAllList ? mAllList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) { // if it's not recycled, initialize some
									// attributes

			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.personall_timeline_item_layout, null);

			ViewHolder holder = new ViewHolder();
			holder.timelineImage = (ImageView) convertView.findViewById(R.id.timelineImage);
			holder.details = (TextView) convertView.findViewById(R.id.details);
			holder.create_time = (TextView) convertView.findViewById(R.id.create_time);
			convertView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();
		TimeLine tl = (TimeLine) getItem(position);
		if (null != tl) {
			// Empty or missing content is shown as an ellipsis, so a row never keeps a recycled
			// view's older text.
			if(tl.content!=null && tl.content.length()!=0) holder.details.setText(tl.content);
			else holder.details.setText("......");
			MyLog.v("PersonalTimeline", tl.create_time);
			// create_time is written to the verbose log, parsed by Utils.getTime and then
			// formatted by Utils.getStandardDate.
			holder.create_time.setText(Utils.getStandardDate(Utils.getTime(tl.create_time)));
			
			// Visibility is set in both branches because a recycled view may come from a row with
			// or without an image.
			if(tl.image_0 != null && tl.image_0.length()!=0){
				holder.timelineImage.setVisibility(View.VISIBLE);
				// request a scaled thumbnail from the image service
				ImageLoader.getInstance().displayImage(tl.image_0+"?imageView2/1/w/640/h/480", holder.timelineImage,getImageOption());
			}else{
				holder.timelineImage.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	class ViewHolder {
		public ImageView timelineImage;
		public TextView details;
		public TextView create_time;
	}

	/**
	 * Serializable post record. This adapter reads only content, image_0 and create_time from it.
	 */
	public static class TimeLine implements Serializable {
		public int id;
		public String content;
		public String image_0;
		public String love_nums;
		public String click_nums;
		public String create_time;
		public String comment_nums;
		/**
		 * A fixed serialVersionUID lets serialized TimeLine objects be read back as long as the
		 * class stays compatible.
		 */
		private static final long serialVersionUID = 8209062330276872007L;
	};
}
