/*
 * Binds a list of UserBasicInfo entries to list rows, each showing the user's name (real name
 * first), age, city, profession, a like count and an avatar loaded through ImageLoader. Binding
 * the last row asks the hosting CareUserManagerActivity or SearchActivity for the next page, and
 * setData swaps in the grown or new list. Each row has date, talk and like buttons that read their
 * row index back from the view's tag. A guest, whose uid equals DEFAULAT_ID, is sent to
 * RegisterLoginWelcome. Otherwise, date and talk open an activity with the chosen user in a
 * bundle. Like raises the shown count once per row index and sends the like request.
 */
package com.ixnonia.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnonia.app.R;
import com.ixnonia.app.activity.CareUserManagerActivity;
import com.ixnonia.app.activity.MessageDetailUserActivity;
import com.ixnonia.app.activity.PostDateActivity;
import com.ixnonia.app.activity.RegisterLoginWelcome;
import com.ixnonia.app.activity.SearchActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import java.util.ArrayList;
import java.util.HashSet;

public class ManagerCareUserListViewAdapter extends BaseAdapter {

	/**
	 * The hosting activity: it inflates the rows, starts the screens and receives the next-page
	 * calls, so it must be an activity for either call to happen.
	 */
	Context mContext = null;
	ArrayList<UserBasicInfo> mAllList = null;
	public ManagerCareUserListViewAdapter(Context context,ArrayList<UserBasicInfo> allList) {
		mContext = context;
		mAllList = allList;
		getImageOption();
	}
	/**
	 * Replaces the whole list. The adapter keeps the caller's list and does not copy it, so
	 * postLikeSet and the row tags stay keyed by index into whatever list is current.
	 */
	public void setData(ArrayList<UserBasicInfo> dataList){
		mAllList = dataList;
		notifyDataSetChanged();
	}
	private  DisplayImageOptions options = null;
	/**
	 * Built once, on first use, and shared by every row, so all avatars share one placeholder and
	 * caching setup.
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
		// Returns null for an index past the end, and getView then leaves the row's views as they
		// were.
		return (mAllList != null && position < mAllList.size())? mAllList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows are told apart only by their position.
		return 0;
	}
	
	/**
	 * Row indexes already liked during this adapter's life. setData does not clear it, so after a
	 * list swap an index stays blocked even though it now shows a different user.
	 */
	private HashSet<Integer> postLikeSet = new HashSet<Integer>();

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Reaching the last item asks the hosting activity for the next page
		if (position >= mAllList.size() - 1) {
            if(mContext instanceof CareUserManagerActivity){
				((CareUserManagerActivity)mContext).loadNextPage();
			}
            else if(mContext instanceof SearchActivity){
				((SearchActivity)mContext).loadNextPage();
			}
        }
		// A new row is inflated only when the list has no recycled view to give. Its view lookups
		// are stored once in the tag and reused on every later binding.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.activity_home_list_item_layout, null);
			ViewHolder holder = new ViewHolder();
			holder.userIcon = (ImageView) convertView.findViewById(R.id.image_icon);
			holder.username = (TextView) convertView
					.findViewById(R.id.user_name);
			holder.user_address = (TextView) convertView
					.findViewById(R.id.user_address);
			holder.userOld = (TextView) convertView.findViewById(R.id.user_old);
			holder.userTall = (TextView) convertView
					.findViewById(R.id.user_tall);
			holder.userEdu = (TextView) convertView.findViewById(R.id.user_edu);
			holder.userProfession = (TextView) convertView.findViewById(R.id.user_profession);
			holder.userOneWord = (TextView)convertView.findViewById(R.id.user_one_word);
			holder.dateButton = convertView.findViewById(R.id.date_to_u);
			holder.likeButton = convertView.findViewById(R.id.like_to_u);
			holder.startTalk = convertView.findViewById(R.id.start_talk);
			holder.like_to_uText = (TextView)convertView.findViewById(R.id.like_to_u_num);
			convertView.setTag(holder);
		}
		final UserBasicInfo userInfo = (UserBasicInfo)getItem(position);
		if(userInfo != null){
			ViewHolder holder = (ViewHolder)convertView.getTag();
			holder.username.setText(userInfo.userName);
			if(userInfo.userRealName!=null&&userInfo.userRealName.length()>0){
				holder.username.setText(userInfo.userRealName);
			}
			// Age is derived from the birthday by UserBasicInfo.getOld, and a fixed suffix is
			// appended to it.
			holder.userOld.setText(String.valueOf(UserBasicInfo.getOld(userInfo.userBirthday)) + "岁");
			holder.userOneWord.setText(userInfo.userSignname);
			// The literal text "null" counts as no city, as do null and empty, and the address
			// line is then hidden.
			if(userInfo.live_city != null && userInfo.live_city.length() > 0&&!userInfo.live_city.equals("null")){
				holder.user_address.setText(userInfo.live_city);
				holder.user_address.setVisibility(View.VISIBLE);
			}
			else{
				holder.user_address.setVisibility(View.GONE);
			}
			// Education is hidden on every row, whatever the data holds.
			holder.userEdu.setVisibility(View.GONE);
			
			holder.userProfession.setText(userInfo.profession_type);
			final TextView likeu = holder.like_to_uText;
			// Shows like_people plus one. For example, a like_people of 4 shows "5" followed by
			// like_tip, and the like handler below parses that text back.
			likeu.setText(String.valueOf(userInfo.like_people + 1) + mContext.getString(R.string.like_tip));
			if(userInfo.userHeaderImageUrl!=null){
			// A fixed query suffix is appended to the header image address before loading.
			ImageLoader.getInstance().displayImage(
					userInfo.userHeaderImageUrl+"?imageView2/1/w/240/h/240",
					holder.userIcon, getImageOption());
			}
			else{
				// No address: the placeholder replaces what a recycled view showed.
				ImageLoader.getInstance().displayImage(null, holder.userIcon, getImageOption());
			}
			
			// The row index is stored on the button at each binding, so a recycled row's listener
			// reads the index of the user it shows now.
			holder.dateButton.setTag(position);
			holder.dateButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View view) {
					// A guest is sent to the welcome screen with CLEAR_TOP, and nothing else
					// happens.
					if(UserBasicInfo.getInstance().uid.equals(UserBasicInfo.DEFAULAT_ID)){
						Intent intent = new Intent();
						intent.setClass(mContext, RegisterLoginWelcome.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
						mContext.startActivity(intent);
					}
					else{
						int position = (Integer)view.getTag();
						UserBasicInfo userInfo = mAllList.get(position);
						if(userInfo != null){
							Intent intent = new Intent(mContext,PostDateActivity.class);
							Bundle data = new Bundle();
							data.putSerializable("personal_obj", userInfo);
							// The user is serialized under "personal_obj" inside a bundle stored
							// as the "to_personal_info" extra. The talk button uses the same keys.
							intent.putExtra("to_personal_info", data);mContext.startActivity(intent);
						}
					}
					
				}
			});
			holder.startTalk.setTag(position);
			holder.startTalk.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View view) {
					if(UserBasicInfo.getInstance().uid.equals(UserBasicInfo.DEFAULAT_ID)){
						Intent intent = new Intent();
						intent.setClass(mContext, RegisterLoginWelcome.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
						mContext.startActivity(intent);
					}
					else{
						Intent intent = new Intent(mContext,MessageDetailUserActivity.class);
						int position = (Integer)view.getTag();
						UserBasicInfo userInfo = mAllList.get(position);
						if(userInfo != null){
							Bundle bundle = new Bundle();
							bundle.putSerializable("personal_obj", userInfo);
							intent.putExtra("to_personal_info", bundle);
							mContext.startActivity(intent);
						}
					}
				}
				
			});
			holder.likeButton.setTag(position);
			holder.likeButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View view) {
					if(UserBasicInfo.getInstance().uid.equals(UserBasicInfo.DEFAULAT_ID)){
						Intent intent = new Intent();
						intent.setClass(mContext, RegisterLoginWelcome.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
						mContext.startActivity(intent);
					}
					else{
						int position = (Integer)view.getTag();
						
						// The first like on an index is recorded and goes on. A repeat shows a
						// toast and returns before the count or the request changes.
						if(postLikeSet.isEmpty()){
							postLikeSet.add(position);
						}
						else{
							if(postLikeSet.contains(position)){
								Toast.makeText(mContext, "已经点过了哦", 2000).show();
								return;
							}else{
								postLikeSet.add(position);
							}
						}
						
						UserBasicInfo userInfo = mAllList.get(position);
						if(userInfo != null){
							// The shown count goes up locally, and then the like request for this
							// uid is sent. The label is the count followed by like_tip.
							int num = Integer.valueOf(likeu.getText().toString().replace(mContext.getString(R.string.like_tip), ""));
							// The count comes from the label, not from the data. For example,
							// "5"+like_tip becomes 6, while like_people stays unchanged, so
							// rebinding the row shows the old count again.
							likeu.setText(String.valueOf(num + 1) + mContext.getString(R.string.like_tip));
							// The request is sent by HomeListViewAdapter's static helper, using
							// the liked user's uid.
							HomeListViewAdapter.PostlikeRequest(userInfo.uid);
						}
					}
					
				}
				
			});
		}
		return convertView;
	}
	
	/**
	 * Caches a row's child views so binding avoids repeated findViewById calls. userTall is looked
	 * up but never set.
	 */
	class ViewHolder {
		public ImageView userIcon;
		public TextView username;
		public TextView user_address;
		public TextView userOld;
		public TextView userTall;
		public TextView userEdu;
		public TextView userProfession;
		public TextView userOneWord;
		public TextView like_to_uText;
		public View dateButton;
		public View likeButton;
		public View startTalk; 
	}
}
