/*
 * Drives a sectioned profile list: fifteen property rows in three groups, each under a header,
 * then an optional fourth header followed by one row per self-introduction entry. Every row method
 * turns a list position into a property index by subtracting the number of headers above it (1, 2
 * or 3). That index then selects the title, the shown value, the edit type, the choice list, the
 * server field name and the setter. Values are read from the profile given to the constructor, and
 * setAnswer writes edits into both that profile and the UserBasicInfo singleton. Status is held as
 * a code, replaced by its label when displayed and mapped back to the code by getSpecialValue.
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

import java.util.ArrayList;
import java.util.List;

public class PersonalProfileListViewAdapter extends BaseAdapter {
/**
 * Positions of the four header rows. With 15 properties, rows 1-6, 8-12 and 14-17 hold properties,
 * and rows from 19 on hold self-introduction entries.
 */
public static final int segment_0	= 0;
public static final int segment_1	= 7;
public static final int segment_2	= 13;
public static final int segment_3	= 18;

/**
 * Edit kinds returned by getEditType. getView compares against EDIT_TYPE_NO to choose between the
 * edit prompt and the placeholder text.
 */
public static final int EDIT_TYPE_NO = -1;
public static final int EDIT_TYPE_STRING = 0;
public static final int EDIT_TYPE_SINGLE = 1;
public static final int EDIT_TYPE_MULTIPLY = 2;
public static final int EDIT_TYPE_SPINNER_SINGLE = 3;	
	Context mContext = null;
	/**
	 * The profile being shown; comparing its uid with the singleton's uid decides whether the
	 * viewer may edit it.
	 */
	UserBasicInfo mUserInfo = null;
	DisplayImageOptions options = null;

	public PersonalProfileListViewAdapter(Context context,
			UserBasicInfo userInfo) {
		mContext = context;
		mUserInfo = userInfo;
		getImageOption();
	}

	/**
	 * Builds the display options on first call only and keeps them in options for later calls.
	 */
	private DisplayImageOptions getImageOption() {
		if (null == options) {
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.top_female_avatar)
					.showImageForEmptyUri(R.drawable.top_female_avatar)
					.showImageOnFail(R.drawable.top_female_avatar)
					.resetViewBeforeLoading(false).cacheInMemory(true)
					.cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
					.build();
		}
		return options;
	}

	/**
	 * Row titles in property-index order. The switches in getInnerAnswer, getEditType,
	 * getEditChoises, setAnswer and getAnswerDBName follow the same order, so an added entry needs
	 * a matching case in each and a shift of the segment constants.
	 */
	private String[] propName = {"真实姓名", "用户积分","生活城市", "家乡", "签名", "标签",
			"当前状态", "年薪", "身高(cm)", "毕业学校", "职业", "QQ", "微信号",
			"Sina微博", "Email"};
	
	private String[] myPropName = { "真实姓名", "用户积分","生活城市", "家乡","签名",
			"标签","当前状态",  "年薪", "身高(cm)", "毕业学校", "职业", "QQ",
			"微信号", "Sina微博", "Email"};

	@Override
	public int getCount() {
		// property rows plus three group headers, plus the extended info rows and their header
		int retCount = propName.length+3;
		// Example: two self-introduction entries give 18 + 3 = 21 rows, positions 0-20, with the
		// fourth header at 18. With no entries the count stops at 18, so that header is never
		// reached.
		retCount += mUserInfo.selfIntroduceList.size()>0? (mUserInfo.selfIntroduceList.size()+1):0;
		return retCount;
	}

	@Override
	public Object getItem(int position) {
		return propName[position];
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
					R.layout.personall_profile_item_layout, null);

			// Views are looked up only for a newly inflated row; recycled rows reuse the holder
			// kept in their tag.
			ViewHolder holder = new ViewHolder();
			holder.answer_text1 = (TextView) convertView
					.findViewById(R.id.answer_text1);
			holder.title_text1 = (TextView) convertView
					.findViewById(R.id.title_text1);
			holder.title_group = (TextView) convertView
					.findViewById(R.id.title_group);
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		// Header rows leave this empty, so they also pass through the empty-answer branch below,
		// but their answer view is already hidden.
		String answer_str = "";
		//To support grouping effect, need some judgement 
		if(position == segment_0){
			holder.title_group.setVisibility(View.VISIBLE);
			holder.title_group.setText(mUserInfo.groupName);
			holder.title_text1.setVisibility(View.GONE);
			holder.answer_text1.setVisibility(View.GONE);
			
		}else if(position == segment_1){
			holder.title_group.setVisibility(View.VISIBLE);
			holder.title_group.setText(mUserInfo.extGroupName);
			holder.title_text1.setVisibility(View.GONE);
			holder.answer_text1.setVisibility(View.GONE);
			
		}else if(position == segment_2){
			holder.title_group.setVisibility(View.VISIBLE);
			holder.title_group.setText(mContext.getString(R.string.connectinfo));
			holder.title_text1.setVisibility(View.GONE);
			holder.answer_text1.setVisibility(View.GONE);
			
		}else if(position == segment_3){
			holder.title_group.setVisibility(View.VISIBLE);
			holder.title_group.setText(mContext.getString(R.string.selfextendinfo));
			holder.title_text1.setVisibility(View.GONE);
			holder.answer_text1.setVisibility(View.GONE);
			
		}else{
			// Example: position 9 is past segment_1 but not segment_2, so the title is propName[7]
			// and the value comes from getInnerAnswer(7).
			holder.title_text1.setText(getCurTitle(position));
			answer_str = getCurAnswer(position);
			holder.title_group.setVisibility(View.GONE);
			holder.title_text1.setVisibility(View.VISIBLE);
			holder.answer_text1.setVisibility(View.VISIBLE);
			
		}

		if(answer_str!=null)answer_str= answer_str.trim();
		// empty profile information: the owner is invited to edit, other users see a placeholder
		if(answer_str==null || answer_str.length()==0 || answer_str.equals("null") ){
			// The edit prompt needs both an own profile (same uid as the singleton) and an
			// editable row, so the credit row and other users' profiles get the placeholder.
			if(mUserInfo.uid.equals(UserBasicInfo.getInstance().uid) && (EDIT_TYPE_NO != getEditType(position)) ){
				//editable
				holder.answer_text1.setText(mContext.getString(R.string.edit_setting));
				holder.answer_text1.setTextColor(mContext.getResources().getColor(R.color.setting_edit_color));
			}else{
				//not edit not show
				holder.answer_text1.setText(mContext.getString(R.string.no_info_setting));
				holder.answer_text1.setTextColor(mContext.getResources().getColor(R.color.setting_edit_color));
			}
			
		}else{
			// show the information, the same for all cases
			holder.answer_text1.setText(answer_str);
			holder.answer_text1.setTextColor(mContext.getResources().getColor(R.color.text_color_default));
		}
		
		// for the default (unregistered) uid, answers are always shown in the edit color
		if(UserBasicInfo.getInstance().uid.equals(UserBasicInfo.DEFAULAT_ID)){
			holder.answer_text1.setTextColor(mContext.getResources().getColor(R.color.setting_edit_color));
		}
		return convertView;
	}
	/**
	 * Rows past the fourth header index selfIntroduceList from zero: position 19 gives entry 0.
	 * Positions 14-17 subtract 3 to reach propName[11] to propName[14].
	 */
	public String getCurTitle(int position){
		return position>segment_3? mUserInfo.selfIntroduceList.get(position - segment_3-1).attr_name:
				(position>segment_2? propName[position-3]: (position>segment_1? propName[position-2]:propName[position-1]));
	}
	/**
	 * Uses the same position-to-index mapping as getCurTitle, so a title and its value always come
	 * from the same property or entry.
	 */
	public String getCurAnswer(int position){
		return position>segment_3? mUserInfo.selfIntroduceList.get(position - segment_3-1).attr_value:
				(position>segment_2? getInnerAnswer(position-3): (position>segment_1? getInnerAnswer(position-2):getInnerAnswer(position-1)));
	}
	/**
	 * Resolves a property index from 0 to 14 to its stored value. While the singleton holds the
	 * default uid, the two cities and the four contact fields are replaced by the register_show
	 * text. Indexes with no case return an empty string.
	 */
	private String getInnerAnswer(int index){
		String retStr = "";
		if(index>=segment_3){
			retStr = mUserInfo.selfIntroduceList.get(index - segment_3-1).attr_value;
		}else{
		switch(index){
		case 0:
			retStr = mUserInfo.userRealName;
			break;
		case 1:
			retStr = mUserInfo.credit;
			break;
		case 2:
			retStr = UserBasicInfo.getInstance().uid.equals(UserBasicInfo.DEFAULAT_ID) ? mContext.getString(R.string.register_show) : mUserInfo.live_city;
			break;
		case 3:
			retStr = UserBasicInfo.getInstance().uid.equals(UserBasicInfo.DEFAULAT_ID) ? mContext.getString(R.string.register_show) : mUserInfo.home_city;
			break;
		case 4:
			retStr = mUserInfo.userSignname;
			break;
		case 5:
			retStr = mUserInfo.userKeynote;
			break;
		case 6:
			// Rewrites the status code into its label on the profile object itself. After this,
			// any later read of mUserInfo.status sees the label, and codes other than 0-3 stay as
			// they are.
			if("0".equals(mUserInfo.status)){
				mUserInfo.status = "单身";
			}else if("1".equals(mUserInfo.status)){
				mUserInfo.status = "已婚";
			}else if("2".equals(mUserInfo.status)){
				mUserInfo.status = "恋爱中";
			}else if("3".equals(mUserInfo.status)){
				mUserInfo.status = "同性";
			}
			retStr = mUserInfo.status;
			break;
		case 7:
			retStr = mUserInfo.earn_money_per_year;
			break;
		case 8:
			retStr = mUserInfo.tall;
			break;
		case 9:
			retStr = mUserInfo.graduated_school;
			break;
		case 10:
			retStr = mUserInfo.profession_type;
			break;
		case 11:
			retStr = UserBasicInfo.getInstance().uid.equals(UserBasicInfo.DEFAULAT_ID) ? mContext.getString(R.string.register_show) : mUserInfo.qq;
			break;
		case 12:
			retStr = UserBasicInfo.getInstance().uid.equals(UserBasicInfo.DEFAULAT_ID) ? mContext.getString(R.string.register_show) : mUserInfo.weixin;
			break;
		case 13:
			retStr = UserBasicInfo.getInstance().uid.equals(UserBasicInfo.DEFAULAT_ID) ? mContext.getString(R.string.register_show) : mUserInfo.weibo;
			break;
		case 14:
			retStr = UserBasicInfo.getInstance().uid.equals(UserBasicInfo.DEFAULAT_ID) ? mContext.getString(R.string.register_show) : mUserInfo.email;
			break;
		default:
			break;
		}
		}
		return retStr;
	}

	// define different type for different items, single/multiple choice, spinners, text fields etc
	public int getEditType(int position){
		// Self-introduction rows are always plain text. Among properties, credit is not editable,
		// tags are multi-choice, status and salary are single-choice, profession is a spinner, and
		// every other index keeps EDIT_TYPE_STRING.
		int retType = EDIT_TYPE_STRING;
		if(position>=segment_3){
			return retType;
		}
			// Example: position 14 is past segment_2, so real_pos is 11, the QQ row, which keeps
			// EDIT_TYPE_STRING.
			int real_pos = position > segment_2 ? position - 3:(position>segment_1? position-2:position-1);
			switch(real_pos){
				case 0:
					retType = EDIT_TYPE_STRING;
					break;
				case 1:
					retType = EDIT_TYPE_NO;
					break;
				case 2:
					break;
				case 3:
					break;
				case 4:
					break;
				case 5:
					retType = EDIT_TYPE_MULTIPLY;
					break;
				case 6:
					retType = EDIT_TYPE_SINGLE;
					break;
				case 7:
					retType = EDIT_TYPE_SINGLE;
					break;
				case 8:
					break;
				case 9:
					break;
				case 10:
					retType = EDIT_TYPE_SPINNER_SINGLE;
					break;
				case 11:
					break;
				case 12:
					break;	
				case 13:
					break;
				case 14:
					break;
				default:
			}
			return retType;
		}
		
	//get choices 
	public List<String> getEditChoises(int position){
		// Returns a new list holding the choices for the tag, status, salary or profession row,
		// and an empty list for any other row. There is no self-introduction check here: position
		// 19 maps to index 16, which has no case, so it yields an empty list.
		List<String> retList = new ArrayList<String>();
		
			int real_pos = position > segment_2 ? position - 3:(position>segment_1? position-2:position-1);
			switch(real_pos){
				case 0:
					break;
				case 1:
					break;
				case 2:
					break;
				case 3:
					break;
				case 4:
					break;
				case 5: //标签
					retList.add("非IT行业");
					retList.add("UI&交互设计师");
					retList.add("产品经理&运营工程师");
					retList.add("项目经理");
					retList.add("需求工程师");
					retList.add("数据分析师");
					retList.add("软件工程师");
					retList.add("架构设计师");
					retList.add("测试工程师&QA");
					retList.add("网络工程师");
					retList.add("硬件&通信工程师");
					retList.add("网络编辑");
					break;
				case 6: //状态
					retList.add("单身 ");
					retList.add("已婚"); 
					retList.add("恋爱中 ");
					retList.add("同性");
					break;
				case 7: //年薪
					retList.add("<5W");
					retList.add("5-10W");
					retList.add(">10W");
					break;
				case 8:
					break;
				case 9:
					break;
				case 10: //职业
					retList.add("IT&通信");
					retList.add("人事&行政");
					retList.add("设计师");
					retList.add("教师");
					retList.add("医生相关");
					retList.add("服务业");
					retList.add("其他行业");
					break;
				case 11:
					break;
				case 12:
					break;	
				case 13:
					break;
				case 14:
					break;
				default:
				}
		return retList;
	}	
	/**
	 * Stores an edited value. A self-introduction row is replaced at index position - segment_3 -
	 * 1, keeping list order, and that branch returns without calling notifyDataSetChanged.
	 * Property rows are written to both the adapter's profile and the UserBasicInfo singleton
	 * before the list is refreshed.
	 */
	public void setAnswer(int position, String the_value){
		if(position >= segment_3){
			int real_position = position - segment_3-1;
			UserBasicInfo.SelfExdInfo tmp_ext = mUserInfo.selfIntroduceList.get(real_position);
			tmp_ext.attr_value = the_value;
			mUserInfo.selfIntroduceList.remove(real_position);
			mUserInfo.selfIntroduceList.add(real_position, tmp_ext);
			return;
		}
		int real_pos = position > segment_2 ? position - 3:(position>segment_1? position-2:position-1);
		switch(real_pos){
			case 0:
				mUserInfo.userRealName = the_value;
				UserBasicInfo.getInstance().userRealName = the_value;
				break;
			case 1:
				mUserInfo.credit = the_value;
				UserBasicInfo.getInstance().credit = the_value;
				break;
			case 2:
				mUserInfo.live_city = the_value;
				UserBasicInfo.getInstance().live_city = the_value;
				break;
			case 3:
				mUserInfo.home_city = the_value;
				UserBasicInfo.getInstance().home_city = the_value;
				break;
			case 4:
				mUserInfo.userSignname = the_value;
				UserBasicInfo.getInstance().userSignname = the_value;
				break;
			case 5:
				mUserInfo.userKeynote = the_value;
				UserBasicInfo.getInstance().userKeynote = the_value;
				break;
			case 6:
				mUserInfo.status = the_value;
				UserBasicInfo.getInstance().status = the_value;
				break;
			case 7:
				mUserInfo.earn_money_per_year = the_value;
				UserBasicInfo.getInstance().earn_money_per_year = the_value;
				break;
			case 8:
				mUserInfo.tall = the_value;
				UserBasicInfo.getInstance().tall = the_value;
				break;
			case 9:
				mUserInfo.graduated_school = the_value;
				UserBasicInfo.getInstance().graduated_school = the_value;
				break;
			case 10:
				mUserInfo.profession_type = the_value;
				UserBasicInfo.getInstance().profession_type = the_value;
				break;
			case 11:
				mUserInfo.qq = the_value;
				UserBasicInfo.getInstance().qq = the_value;
				break;
			case 12:
				mUserInfo.weixin = the_value;
				UserBasicInfo.getInstance().weixin = the_value;
				break;	
			case 13:
				mUserInfo.weibo = the_value;
				UserBasicInfo.getInstance().weibo = the_value;
				break;
			case 14:
				mUserInfo.email = the_value;	
				UserBasicInfo.getInstance().email = the_value;
				break;
			default:
		}
		notifyDataSetChanged();
	}
	
	// converts a displayed choice into the value stored on the server
	public String getSpecialValue(int position, String the_value){
		// Only the status row is converted, from label to code. For example, position 8 gives
		// index 6, and 已婚 becomes 1. Unmatched labels and all other rows return the value
		// unchanged.
		if(position>=segment_3){
			return the_value;
		}
		int real_pos = position > segment_2 ? position - 3:(position>segment_1? position-2:position-1);
		switch(real_pos){
			case 6:
				if("单身".equals(the_value)){
					return "0";
				}else if("已婚".equals(the_value)){
					return "1";
				}else if("恋爱中".equals(the_value)){
					return "2";
				}else if("同性".equals(the_value)){
					return "3";
				}
				break;
			default:
				break;
		}
		return the_value;
	}
	//get answer DB name
	public String getAnswerDBName(int position){
		// Returns the server field name for a property row; for example, position 14 gives index
		// 11 and qq. Self-introduction rows and indexes with no case give null.
		String retName = null;
		if(position >= segment_3){
			return retName;
		}
			int real_pos = position > segment_2 ? position - 3:(position>segment_1? position-2:position-1);
			switch(real_pos){
				case 0:
					retName = "realname";
					break;
				case 1:
					retName = "credit";
					break;
				case 2:
					retName = "live_city";
					break;
				case 3:
					retName = "home_city";
					break;
				case 4:
					retName = "signnote";
					break;
				case 5:
					retName = "keynote";
					break;
				case 6:
					retName = "status";
					break;
				case 7:
					retName = "earn_money_per_year";
					break;
				case 8:
					retName = "tall";
					break;
				case 9:
					retName = "graduated_school";
					break;
				case 10:
					retName = "profession_type";
					break;
				case 11:
					retName = "qq";
					break;
				case 12:
					retName = "weixin";
					break;	
				case 13:
					retName = "weibo";
					break;
				case 14:
					retName = "email";
					break;
				default:
				}
		return retName;
	}
	/**
	 * Holds one row's header, title and value views; it is stored as the row view's tag.
	 */
	class ViewHolder {
		public TextView answer_text1;
		public TextView title_text1;
		public TextView title_group;
	}
	
	

	
}
