/*
 * Shows question and answer pairs taken from a map keyed by row position. Empty answers are
 * replaced by an edit prompt for the profile owner and a placeholder for other viewers. The data
 * and the profile being shown are supplied after construction through setData and setUserInfo, and
 * the constructor does not keep its map argument. getView fetches each row through getItem and
 * fills a new or recycled view through its ViewHolder.
 */
package com.ixnonia.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixnonia.app.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import java.util.Map;

public class PersonalTalkUListAdapter extends BaseAdapter {

	Context mContext = null;
	/**
	 * Keyed by row position, since getItem looks positions up directly. Because getCount uses the
	 * map's size, keys should run from 0 to size - 1.
	 */
	Map<Integer,UserBasicInfo.QuestionAnswer> mAllData = null;
	UserBasicInfo mUserInfo=null;
	DisplayImageOptions options = null;
	public PersonalTalkUListAdapter(Context context, Map<String,String> allList) {
		mContext = context;
		getImageOption();
	}
	public void setUserInfo(UserBasicInfo userInfo){
		mUserInfo=userInfo;
	}
	/**
	 * Replaces the map without calling notifyDataSetChanged.
	 */
	public void setData(Map<Integer,UserBasicInfo.QuestionAnswer> data){
		mAllData = data;
	}
	
	private DisplayImageOptions getImageOption(){
		if(null == options){
		    options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.top_female_avatar)
			.showImageForEmptyUri(R.drawable.top_female_avatar)
			.showImageOnFail(R.drawable.top_female_avatar)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.build();
		}
		return options;
	}
	
	@Override
	public int getCount() {
		return null!=mAllData?mAllData.size():0;
	}

	@Override
	public Object getItem(int position) {
		return null!=mAllData?mAllData.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){  //if it's not recycled, initialize some attributes
   
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.personall_talk_list_item_layout, null);
		
	        ViewHolder holder = new ViewHolder();
	        holder.question=(TextView)convertView.findViewById(R.id.question);
	        holder.answer=(TextView)convertView.findViewById(R.id.answer);
	        convertView.setTag(holder);
		}
		
		ViewHolder holder=(ViewHolder)convertView.getTag();
		UserBasicInfo.QuestionAnswer qa=(UserBasicInfo.QuestionAnswer)getItem(position);
		// When no entry exists for this position, nothing is updated, so a recycled view keeps its
		// previous row's texts.
		if(null!=qa){
			// mUserInfo must be set through setUserInfo before an empty answer is drawn, because
			// its uid is compared with the singleton's uid.
			if(qa.answer==null || qa.answer.length()==0){

				/**
				 *  Handle empty answers, let other users know that this person has not edited them yet.
				 */
					if(mUserInfo.uid.equals(UserBasicInfo.getInstance().uid)){
						//editable
						holder.answer.setText(mContext.getString(R.string.edit_setting));
						holder.answer.setTextColor(mContext.getResources().getColor(R.color.setting_edit_color));
					}else{
						//not edit not show
						holder.answer.setText(mContext.getString(R.string.no_info_setting));
						holder.answer.setTextColor(mContext.getResources().getColor(R.color.setting_edit_color));
					}
			}else{
			   holder.answer.setText(qa.answer);
			   holder.answer.setTextColor(mContext.getResources().getColor(R.color.text_color_default));
			}
			    holder.question.setText(qa.question);
		}
		
		return convertView;
	}
	
	/**
	 * Caches the question and answer views of one row, stored as the row view's tag.
	 */
	class ViewHolder{
		public  TextView question;
		public  TextView answer;
	}
}
