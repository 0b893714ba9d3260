/*
 * Adapts a list of UserBasicInfo records into rows for a list view, with three row buttons and a
 * filter. getView fills a recycled row through its ViewHolder and asks for the next page once the
 * last row is drawn. The chat, date and like buttons send guests to RegisterLoginWelcome; for
 * signed-in users, chat and date open another screen with the row's record, and like posts to the
 * server. NameFilter keeps the full list in mOldAllList and swaps only mAllList, which getCount,
 * getItem and the click handlers read. Both lists share one reference until a filter result or
 * setData replaces them.
 */
package com.ixnonia.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvono.commonUtil.MyLog;
import com.elvono.httputil.HttpUtil;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ixnonia.app.R;
import com.ixnonia.app.activity.HomeActivity;
import com.ixnonia.app.activity.MessageDetailUserActivity;
import com.ixnonia.app.activity.PostDateActivity;
import com.ixnonia.app.activity.RegisterLoginWelcome;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeListViewAdapter extends BaseAdapter {
	
	/**
	 * Log tag passed to MyLog by filter and NameFilter.
	 */
	String TAG = "HomeListViewAdapter";
	Context	mContext = null;
	/**
	 * Passed unchanged to every loadNextPage call; -1 until setSelect is called.
	 */
	int selectIndex =-1;
	
	/**
	 * Rows currently shown; after filtering it holds the filtered list, while mOldAllList keeps
	 * the unfiltered source.
	 */
	ArrayList<UserBasicInfo> mAllList = null;
	ArrayList<UserBasicInfo> mOldAllList = null;
	DisplayImageOptions options = null;
	
	PageLoader mPageLoader;
	
	
	/**
	 * Row positions already liked during this adapter's life, so a second tap on the same position
	 * only shows a toast.
	 */
	private HashSet<Integer> postLikeSet = new HashSet<Integer>();
	
	private Animation layoutAnim;
	
	public HomeListViewAdapter(Context context, ArrayList<UserBasicInfo> allList) {
		mContext = context;
		mAllList = allList;
		mOldAllList = allList;
		mPageLoader = null;
		getImageOption();
		
		layoutAnim = AnimationUtils.loadAnimation(context, R.anim.layout_anim);
		
		// Builds the filter up front so setFilterType and isFilter, which read mNameFilter
		// directly, are not reached with a null field.
		getFilter();
	}
	
	public HomeListViewAdapter(Context context, ArrayList<UserBasicInfo> allList,PageLoader pageLoader) {
		mContext = context;
		mAllList = allList;
		mOldAllList = allList;
		// Only used when the context is not a HomeActivity; the other constructor leaves it null,
		// so paging then depends on the context alone.
		this.mPageLoader = pageLoader;
		getImageOption();
		
		layoutAnim = AnimationUtils.loadAnimation(context, R.anim.layout_anim);
		
		getFilter();
	}
	
	public void setSelect(int index) {
		selectIndex = index;
	}
	
	/**
	 * Replaces both the shown and the unfiltered list, which drops any filter result in effect.
	 */
	public void setData(ArrayList<UserBasicInfo> dataList) {
		mAllList = dataList;
		mOldAllList = dataList;
		notifyDataSetChanged();
	}

	/**
	 * Builds the image options once and then returns the cached instance; every state (loading,
	 * empty address, failure) shows the same avatar drawable.
	 */
	private DisplayImageOptions getImageOption()
	{
		if (options == null) {
			options=new DisplayImageOptions.Builder()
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
		return mAllList != null ? mAllList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for a position at or past the end instead of throwing, and getView then
		// leaves the row unfilled.
		return (mAllList != null && position < mAllList.size()) ? mAllList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	/**
	 * Caches the row's child views once per inflated layout, stored in the view's tag so recycled
	 * rows skip findViewById.
	 */
	class ViewHolder {
		public ImageView userIcon;
		public ImageView vipIcon;
		public TextView username;
		public TextView user_address;
		public TextView userOld;
		public TextView userTall;
		public TextView userEdu;
		public TextView userProfession;
		public TextView userOneWord;
		public ImageView topIcon;
 
		public View dateButton;
		public View likeButton;
		public View startTalk;
		
		public TextView like_to_uText;
	}
	
	/**
	 * Callback used for paging when the context is not a HomeActivity.
	 */
	public interface PageLoader {
		public void loadNextPage(int selectIndex);
	}
	
	@SuppressLint("InflateParams") @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Fires each time the last row, or a later position, is bound; with 20 items, binding
		// position 19 requests the next page. A HomeActivity context takes priority over
		// mPageLoader.
		if (position >= mAllList.size() - 1) {
			
			if (mContext instanceof HomeActivity) {
				((HomeActivity)mContext).loadNextPage(selectIndex);
			} else if(this.mPageLoader != null) {
				this.mPageLoader.loadNextPage(selectIndex);
			}
		}
		
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext)
					.inflate(R.layout.activity_home_list_item_layout, null);
			
			ViewHolder holder = new ViewHolder();
			holder.userIcon = (ImageView)convertView.findViewById(R.id.image_icon);
			holder.vipIcon = (ImageView)convertView.findViewById(R.id.image_v_icon);
			
			holder.username = (TextView)convertView.findViewById(R.id.user_name);
			holder.user_address = (TextView)convertView.findViewById(R.id.user_address);
			holder.userOld = (TextView)convertView.findViewById(R.id.user_old);
			holder.userTall = (TextView)convertView.findViewById(R.id.user_tall);
			holder.userEdu = (TextView)convertView.findViewById(R.id.user_edu);
			holder.userProfession = (TextView)convertView.findViewById(R.id.user_profession);
			holder.userOneWord = (TextView)convertView.findViewById(R.id.user_one_word);
			
			holder.dateButton = convertView.findViewById(R.id.date_to_u);
			holder.likeButton = convertView.findViewById(R.id.like_to_u);
			holder.startTalk  = convertView.findViewById(R.id.start_talk);
			holder.like_to_uText = (TextView)convertView.findViewById(R.id.like_to_u_num);
			holder.topIcon = (ImageView)convertView.findViewById(R.id.user_top);
			
			
			convertView.setTag(holder);
		}
		
		UserBasicInfo userInfo = (UserBasicInfo) getItem(position);
		
		if (userInfo != null) {
			final ViewHolder holder = (ViewHolder)convertView.getTag();
			holder.username.setText(userInfo.userName);
			// A non-empty real name overrides the user name set just above.
			if (userInfo.userRealName != null && userInfo.userRealName.length() > 0) {
				holder.username.setText(userInfo.userRealName);
			}
			// The VIP badge needs both flags equal to 1; any other pair hides it.
			if (userInfo.is_vip == 1 && userInfo.vip_admin_enable == 1) {
				holder.vipIcon.setVisibility(View.VISIBLE);
			} else {
				holder.vipIcon.setVisibility(View.GONE);
			}
			
			if (userInfo.isTop) {
				holder.topIcon.setVisibility(View.VISIBLE);
			} else {
				holder.topIcon.setVisibility(View.GONE);
			}
			
			// Age comes from the birthday through UserBasicInfo.getOld, followed by a fixed
			// suffix.
			holder.userOld.setText(UserBasicInfo.getOld(userInfo.userBirthday)+"\u5c81");
			if (userInfo.userSignname != null && userInfo.userSignname.length() > 0) {
				holder.userOneWord.setText(userInfo.userSignname);
			} else {
				holder.userOneWord.setText("");
			}
			
 
			// The literal text "null" is treated the same as a missing city and hides the field.
			if (userInfo.live_city != null && userInfo.live_city.length() > 0 && !userInfo.live_city.equals("null") ) {
				holder.user_address.setText(userInfo.live_city);
				holder.user_address.setVisibility(View.VISIBLE);
			} else {
				holder.user_address.setVisibility(View.GONE);
			} 
 
 

			if (userInfo.tall != null && userInfo.tall.length() > 0 && !userInfo.tall.equals("null")) {
				// Keeps one unit suffix: "170" shows as "170cm" and "170CM" shows as "170cm".
				if (userInfo.tall.toLowerCase().contains("cm")) {
					holder.userTall.setText(userInfo.tall.toLowerCase());
				} else {
					holder.userTall.setText(userInfo.tall + "cm");
				}
				holder.userTall.setVisibility(View.VISIBLE);
			} else {
				holder.userTall.setVisibility(View.GONE);
			}
			
			holder.userEdu.setVisibility(View.GONE);
			holder.userProfession.setText(userInfo.profession_type);
			if (userInfo.userHeaderImageUrl != null) {
				// Appends a fixed query suffix carrying 240 width and height values to the avatar
				// address.
				ImageLoader.getInstance().displayImage(userInfo.userHeaderImageUrl+ "?imageView2/1/w/240/h/240", holder.userIcon, getImageOption());
			} else {
				// No address: the placeholder replaces what a recycled view showed.
				ImageLoader.getInstance().displayImage(null, holder.userIcon, getImageOption());
			}
			
			 
			// The position is written into the tag on every bind, so the listener reads the row
			// the view shows now and not the one it showed before recycling.
			holder.startTalk.setTag(position);
			holder.startTalk.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// A uid equal to UserBasicInfo.DEFAULAT_ID is handled as not signed in and
					// leads to the welcome screen instead of the action.
					if (UserBasicInfo.getInstance().uid.equals(UserBasicInfo.DEFAULAT_ID)) {
						Intent intent = new Intent();
						intent.setClass(mContext, RegisterLoginWelcome.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mContext.startActivity(intent);
					} else {
						Intent intent = new Intent(mContext, MessageDetailUserActivity.class);
						int position = (Integer)view.getTag();	
						UserBasicInfo userInfo = mAllList.get(position);
						if (userInfo != null) {
							Bundle bundle = new Bundle();
							bundle.putSerializable("personal_obj", userInfo);
							intent.putExtra("to_personal_info", bundle);
							mContext.startActivity(intent);
						}
					}
				}
			});
			
			
			holder.dateButton.setTag(position);
			holder.dateButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if (UserBasicInfo.getInstance().uid.equals(UserBasicInfo.DEFAULAT_ID)) {
						Intent intent = new Intent();
						intent.setClass(mContext, RegisterLoginWelcome.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mContext.startActivity(intent);
					} else {
							int position = (Integer)view.getTag();	
							UserBasicInfo userInfo = mAllList.get(position);
							if (userInfo != null) {
							     Intent intent = new Intent(mContext, PostDateActivity.class);
							     Bundle data = new Bundle();
							     data.putSerializable("personal_obj", userInfo);
							     intent.putExtra("to_personal_info", data);
							     mContext.startActivity(intent);     
						     }
					}
				}
			});
			// Shows one more than like_people: a stored 5 shows as 6.
			holder.like_to_uText.setText(String.valueOf(userInfo.like_people+1) +mContext.getString(R.string.like_tip));
			// Kept final so the click listener can update this row's count text.
			final TextView  likeu=holder.like_to_uText ;
			holder.likeButton.setTag(position);
			holder.likeButton.setOnClickListener(new View.OnClickListener() {
				
				
				@Override
				public void onClick(View view) {
					if (UserBasicInfo.getInstance().uid.equals(UserBasicInfo.DEFAULAT_ID)) {
						Intent intent = new Intent();
						intent.setClass(mContext, RegisterLoginWelcome.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mContext.startActivity(intent);
					} else {
						int position = (Integer)view.getTag();	
						// Both branches add the position when it is absent; the set is keyed by
						// row position, not by user id.
						if (postLikeSet.isEmpty()) {
							postLikeSet.add(position);
						} else {	
							boolean isExistent = postLikeSet.contains(position);
							if (isExistent) {
								Toast.makeText(mContext, "\u5df2\u7ecf\u70b9\u8fc7\u4e86\u54e6", 2000).show();
								return;
							} else {
								postLikeSet.add(position);
							}
						}
						
						UserBasicInfo userInfo = mAllList.get(position);
						if (userInfo != null){ 
							int like=userInfo.like_people;
							like+=1;
							// Adds one for this tap on top of the display offset: a stored 5 that
							// showed 6 now shows 7. The count in the record itself is not changed.
							likeu.setText(String.valueOf(like+1)+ mContext.getString(R.string.like_tip));
							likeu.startAnimation(layoutAnim);
							PostlikeRequest(userInfo.uid);
						}
					}
				}
			});
	 
		}
		
		return convertView;
	}
	
	
	/**
	 * Sends {"request_code":1020,"data":{"care_u_id":careUId}} through HttpUtil.doUserRequest;
	 * both response handlers are empty, so the reply has no effect on the list. If building the
	 * JSON fails, nothing is sent.
	 */
	public static void PostlikeRequest(String careUId)
	{
		JSONObject rootObject = new JSONObject();
		try {
			rootObject.put("request_code", 1020);
			JSONObject dataObject = new JSONObject();
			dataObject.put("care_u_id", careUId);
			rootObject.put("data", dataObject);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		String dataString = rootObject.toString();
		HttpUtil.doUserRequest(dataString, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			}
		});
	}
	
	private NameFilter mNameFilter;
	private ArrayList<UserBasicInfo> mFilteredArrayList;
	
	/**
	 * Matched against NameFilter.filterType; every value other than FILTER_TYPE_ADDRESS filters by
	 * gender.
	 */
	public static int FILTER_TYPE_GENDER = 0;
	public static int FILTER_TYPE_ADDRESS = 1;
	
	public Filter getFilter() {
		if (mNameFilter == null) {
			mNameFilter = new NameFilter();
		}
		return mNameFilter;
	}
	
	/**
	 * Must be called before filter, since a type still at -1 makes filter return without
	 * filtering.
	 */
	public void setFilterType(int type) {
		mNameFilter.setFilterType(type);
	}
	
	public boolean isFilter() {
		return mNameFilter.isFilter();
	}
	
	/**
	 * Ignores a request while an earlier one is still between performFiltering and publishResults,
	 * so requests made during that time are dropped, not queued.
	 */
	public void filter(String value) {
		if (this.isFilter()) {
			MyLog.v(TAG, "--->NOW IS FILTER, NOT FILTER  VALUE="+value);
			return;
		}
		if (this.mNameFilter.getFilterType() == -1) {
			MyLog.v(TAG, "--->NOW IS FILTER, NOT FILTER  VALUE="+value);
			return;
		}
		MyLog.v(TAG, "--->NOW IS FILTER, FILTER  VALUE="+value);
		mNameFilter.filter(value);
	}

	class NameFilter extends Filter {
		/**
		 * -1 means no type is chosen yet; filter treats it as a reason to skip.
		 */
		int filterType = -1;
		/**
		 * Set in performFiltering and cleared in publishResults, so it is true while a run is in
		 * progress.
		 */
		boolean isFilter = false;
		
		public void setFilterType(int filterType) {
			this.filterType = filterType;
		}
		
		public int getFilterType() {
			return filterType;
		}
		
		public boolean isFilter() {
			return isFilter;
		}
		
		/**
		 * Android runs this on a worker thread; it always scans mOldAllList, so each filter starts
		 * from the full list and not from an earlier result.
		 */
		@Override
		protected FilterResults performFiltering(CharSequence charSequence) {
			isFilter = true;
			FilterResults filterResults = new FilterResults();
			mFilteredArrayList = new ArrayList<UserBasicInfo>();
			for (int i = 0; i < mOldAllList.size(); i++) {
				String str = UserBasicInfo.getGender(mOldAllList.get(i));
				if (filterType == FILTER_TYPE_ADDRESS) {
					// In address mode a record with a null live_city is skipped at once, even if
					// its home_city would match.
					str = mOldAllList.get(i).live_city;
					if (str == null) {
						continue;
					}
					str = str.trim();
				}
				
				// String.equals only matches when the constraint is a String of the same text;
				// filter passes a String, so a trimmed " X " city matches "X".
				if (str != null && str.equals(charSequence)) {
					mFilteredArrayList.add(mOldAllList.get(i));
				} else {
					// In address mode a record whose live city does not match can still be added
					// by a match on its trimmed home_city.
					if (filterType == FILTER_TYPE_ADDRESS) {
						str = mOldAllList.get(i).home_city;
						if (str != null) {
							str = str.trim();
						}	
						if (str != null && str.equals(charSequence)){
							mFilteredArrayList.add(mOldAllList.get(i));
						}
					}
				}
			}
			MyLog.v(TAG, "--->performFiltering mFilteredArrayList.size()="+mFilteredArrayList.size()+
						", charSequence:"+charSequence);
			filterResults.values = mFilteredArrayList;
			return filterResults;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread and replaces only mAllList; mOldAllList stays the full source
			// until setData is called.
			mAllList = (ArrayList<UserBasicInfo>) results.values;
			MyLog.v(TAG, "size:"+mAllList.size()+", mFilteredArrayList.size:"+mFilteredArrayList.size() +
					",mOldAllList.size():"+mOldAllList.size());
			isFilter = false;
			notifyDataSetChanged();
		}
	}
}
