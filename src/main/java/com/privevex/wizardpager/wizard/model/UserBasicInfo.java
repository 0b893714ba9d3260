/*
 * Process-wide user profile: getInstance lazily builds one object and fills it from a private
 * SharedPreferences file, callers such as the wizard pages read and write its public fields
 * directly, and saveUserBasicInfo writes them back in one commit. loadUserBasicInfo and
 * saveUserBasicInfo must pair each field with the same key, and several keys do not match the
 * field they hold, so only these two methods define the pairing. resetUserInfo clears memory only;
 * nothing reaches storage until the next save. Profile completeness is worked out at save time and
 * kept as a stored flag.
 */
package com.privevex.wizardpager.wizard.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvono.application.MiAiApplication;
import com.elvono.commonUtil.Utils;
import com.ixnonia.app.R;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 
 * @className: UserBasicInfo
 * @description:全局的用户基础信息类
 */
public class UserBasicInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public static int REGISTER_INIT = 0;
	public static int REGISTER_SUCCESS = 1;

	public static int propCount = 17;

	public int userGender = 0;
	public String userHeaderPictureImage = null;
	public String userHeaderPictureImageUrl = null;
	public String userHeaderImage = null;// 本地图片地址
	public String userHeaderImageUrl = null;

	public String userName;
	public String userPasswd;

	public String userSignname;
	public String userBirthday;

	public String userKeynote;
	public String userInviteCode;

	private Context context;
	public static String DEFAULAT_ID = "uef837ccdd";
	public static String DEFAULAT_TOKENID = "uef837ccdd";
	private int lastRegisterStatus;

	// 可以作为是否登陆的标志
	public boolean isLogin;

	/**
	 * token and uid start at the default ids, and loadUserBasicInfo falls back to the same
	 * defaults when no value is stored.
	 */
	public String token = DEFAULAT_TOKENID;
	public String uid = DEFAULAT_ID;
	public String mobile;
	public String create_time;

	// 认证的信息
	public String credit;

	public List<SelfExdInfo> selfIntroduceList = new ArrayList<SelfExdInfo>();

	public int like_people;
	/**
	 * These initializers read string resources through MiAiApplication, so every construction,
	 * including the first getInstance call, needs that application instance to exist.
	 */
	public String extGroupName = MiAiApplication.getInstance().getApplicationContext().getString(R.string.extendinfo);
	public boolean isFullProfile = false;

	// 分组信息
	public boolean isTop = false;
	public int groupId = 0;
	public String groupName = MiAiApplication.getInstance().getApplicationContext().getString(R.string.basicinfo);
	public boolean isFirst = false;

	public boolean isAnswerQuestion = false;

	public static class QuestionAnswer {
		public int id;
		public String sequenceid;
		public String question;
		public String answer;
	}

	// 家世背景
	public String userRealName;
	public String email;
	public String status;
	public String tall;
	public String graduated_school;
	public String home_city;
	public String live_city;
	public String profession_type;
	public String earn_money_per_month;
	public String earn_money_per_year;
	public String lat;
	public String lng;
	public String qq;
	public String weixin;
	public String weibo;
	public String home_show_sequence;

	public int is_show_home;
	public int is_vip;
	public int is_request_zhenhun;
	public int admin_show_home;
	public int admin_show_topv;
	public int admin_request_zhenhun;
	public int vip_admin_enable;

	public static class SelfExdInfo implements Serializable {
		public String attr_name;
		public String attr_value;
	}

	public UserBasicInfo() {

	}

	public static void resetInstance() {
	}

	public void setAppContext(Context context) {
		this.context = context;
	}

	public boolean getIsLogin() {
		return isLogin;
	}

	/**
	 * Age in years from a birthday string, with any partial year rounded up: 3650 days gives 10
	 * and 3651 days gives 11. Days are whole 24-hour blocks and a year is always 365 days, so leap
	 * days are not counted. A null conversion result gives 18, and any exception thrown by the
	 * conversion gives -1.
	 */
	public static int getOld(String birthDay) {
		Date curDate = new Date();
		try {
			Date birth = Utils.ConverToDate(birthDay);
			if (null == birth) {
				return 18;
			}
			long ageMillsec = curDate.getTime() - birth.getTime();
			long days = ageMillsec / (24 * 60 * 60 * 1000);
			return (int) (days / 365 + (days % 365 == 0 ? 0 : 1));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	public static String getGender(UserBasicInfo userBasicInfo) {
		// userGender 0 selects the first label; any other value, not only 1, selects the second.
		// getGenderValue maps the same way.
		return userBasicInfo.userGender == 0 ? "男" : "女";
	}

	public static String getGenderValue(UserBasicInfo userBasicInfo) {
		return userBasicInfo.userGender == 0 ? "他" : "她";
	}

	/**
	 * The handle is static, so every instance shares one preferences object, opened on first use
	 * from the application context under a fixed file name.
	 */
	private static SharedPreferences mSP;

	private SharedPreferences getSP() {
		if (mSP == null) {
			mSP = MiAiApplication.getInstance().getApplicationContext()
					.getSharedPreferences("LOVE_BABY_MUSIC_PLAYLIST", Context.MODE_PRIVATE);
		}
		return mSP;
	}


	private static UserBasicInfo gUserBasicInfo = null;

	// 使用软引用地址对象
	private static SoftReference<UserBasicInfo> gMyUserInfoInstance = null;

	/**
	 * The first call constructs the object and loads the stored values; later calls return that
	 * same object, so a field edited by one caller is seen by all of them.
	 */
	public static UserBasicInfo getInstance() {
		if (gUserBasicInfo == null) {
			gUserBasicInfo = new UserBasicInfo();
			gUserBasicInfo.loadUserBasicInfo();
		}
		return gUserBasicInfo;
	}

	public int getUserStarTime() {
		return getSP().getInt("STRING_KEY_USER_STAR_TIME", 0);
	}

	/**
	 * 判断用户信息是否完整
	 */
	public boolean checkIsNotFullInfo() {
		// Reads only the stored flag and does not re-run checkIsNotFullInfoInner, so the answer
		// changes only after a save, load or reset.
		return !isFullProfile;
	}

	public boolean checkIsNotFullInfoInner() {
		// True when any required extended field is null, or when qq, weixin and weibo are all
		// null; a single contact is enough. Only null is tested, so an empty string counts as
		// filled, and earn_money_per_month is not required.
		if (null == userRealName || null == home_city || null == live_city
				|| null == status || null == earn_money_per_year
				|| null == tall || null == graduated_school
				|| null == profession_type
				|| (qq == null && weixin == null && weibo == null)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 从本地读取 userBasicInfo
	 */
	public void loadUserBasicInfo() {

		SharedPreferences config = getSP();

		userName = config.getString("STRING_KEY_USER_USER_NAME", null);
		// saveUserBasicInfo removes this key, so after any save this read yields null.
		userPasswd = config.getString("STRING_KEY_USER_USER_PASSWORD", null);
		userGender = config.getInt("STRING_KEY_USER_USER_GENDER", 0);
		userHeaderImage = config.getString(
				"STRING_KEY_USER_USER_HEADERIMAGE_PATH", null);
		userSignname = config.getString("STRING_KEY_USER_USER_SIGNNAME",
				null);
		userBirthday = config.getString("STRING_KEY_USER_USER_BIRTHDAY",
				null);
		userKeynote = config
				.getString("STRING_KEY_USER_USER_KEYNOTE", null);
		userInviteCode = config.getString(
				"STRING_KEY_USER_USER_INVITE_CODE", null);
		token = config.getString("STRING_KEY_USER_USER_TOKEN_CODE",
				DEFAULAT_TOKENID);
		uid = config.getString("STRING_KEY_USER_USER_UID_CODE",
				DEFAULAT_ID);
		mobile = config.getString("STRING_KEY_USER_MOBILE_NUM", null);
		isLogin = config.getBoolean("STRING_KEY_USER_IS_LOGIN", false);

		email = config.getString(
				"EXT_STRING_KEY_USER_USER_EMAIL", null);
		graduated_school = config.getString(
				"EXT_STRING_KEY_USER_USER_GRADUATED", null);
		status = config.getString(
				"EXT_STRING_KEY_USER_USER_STATUS", null);
		tall = config.getString(
				"EXT_STRING_KEY_USER_USER_TALL", null);
		// The extended keys reuse basic-key suffixes: home_city sits under SIGNNAME, live_city
		// under BIRTHDAY, profession_type under KEYNOTE, earn_money_per_month under INVITE_CODE,
		// lat under UID_CODE and lng under MOBILE_NUM. The EXT_ prefix keeps them apart from the
		// basic keys, and saveUserBasicInfo must keep exactly this pairing.
		home_city = config.getString(
				"EXT_STRING_KEY_USER_USER_SIGNNAME", null);
		live_city = config.getString(
				"EXT_STRING_KEY_USER_USER_BIRTHDAY", null);
		profession_type = config.getString(
				"EXT_STRING_KEY_USER_USER_KEYNOTE", null);
		earn_money_per_month = config
				.getString(
						"EXT_STRING_KEY_USER_USER_INVITE_CODE",
						null);
		earn_money_per_year = config.getString(
				"EXT_STRING_KEY_EARN_MONEY_PER_YEAR", null);
		lat = config.getString(
				"EXT_STRING_KEY_USER_USER_UID_CODE", null);
		lng = config.getString(
				"EXT_STRING_KEY_USER_MOBILE_NUM", null);
		qq = config.getString("EXT_STRING_KEY_USER_QQ", null);
		weibo = config.getString("EXT_STRING_KEY_USER_WEIBO",
				null);
		weixin = config.getString("EXT_STRING_KEY_USER_WEIXIN",
				null);

		isFullProfile = config.getBoolean(
				"EXT_STRING_KEY_USER_IS_FULL_PROFILE", false);
		isAnswerQuestion = config.getBoolean(
				"EXT_STRING_KEY_USER_ANSWER_QUESTION", false);
	}

	/**
	 * Clears the stored fields in memory only, and sets token and uid to null rather than to the
	 * defaults. A save afterwards passes those nulls to putString, which removes the keys, so a
	 * later load restores DEFAULAT_TOKENID and DEFAULAT_ID. userRealName, selfIntroduceList and
	 * the group fields are left unchanged.
	 */
	public void resetUserInfo() {

		userName = null;
		userPasswd = null;
		userGender = 0;
		userHeaderImage = null;
		userSignname = null;
		userBirthday = null;
		userKeynote = null;
		userInviteCode = null;
		token = null;
		uid = null;
		mobile = null;
		isLogin = false;

		email = null;
		graduated_school = null;
		status = null;
		tall = null;
		home_city = null;
		live_city = null;
		profession_type = null;
		earn_money_per_month = null;
		earn_money_per_year = null;
		lat = null;
		lng = null;
		qq = null;
		weibo = null;
		weixin = null;

		isFullProfile = false;
		isAnswerQuestion = false;
	}

	/**
	 * 存储 userBasicInfo
	 */
	public void saveUserBasicInfo() {

		// This check can only set the flag to true; an incomplete profile keeps the value the flag
		// already has, so a profile once marked full stays marked until resetUserInfo clears it.
		if (!checkIsNotFullInfoInner()) {
			isFullProfile = true;
		}

		SharedPreferences config = getSP();

		SharedPreferences.Editor editor = config.edit();

		// A null field passed to putString removes its key, so the next load returns that key's
		// default.
		editor.putString("STRING_KEY_USER_USER_NAME", userName);
		// The password is kept in memory only, and one stored by an earlier version is removed.
		editor.remove("STRING_KEY_USER_USER_PASSWORD");
		editor.putInt("STRING_KEY_USER_USER_GENDER", userGender);
		editor.putString("STRING_KEY_USER_USER_HEADERIMAGE_PATH",
				userHeaderImage);
		editor.putString("STRING_KEY_USER_USER_SIGNNAME", userSignname);
		editor.putString("STRING_KEY_USER_USER_BIRTHDAY", userBirthday);
		editor.putString("STRING_KEY_USER_USER_KEYNOTE", userKeynote);
		editor.putString("STRING_KEY_USER_USER_INVITE_CODE",
				userInviteCode);
		editor.putString("STRING_KEY_USER_USER_TOKEN_CODE", token);
		editor.putString("STRING_KEY_USER_USER_UID_CODE", uid);
		editor.putString("STRING_KEY_USER_MOBILE_NUM", mobile);
		editor.putBoolean("STRING_KEY_USER_IS_LOGIN", isLogin);

		editor.putString("EXT_STRING_KEY_USER_USER_EMAIL", email);
		editor.putString("EXT_STRING_KEY_USER_USER_GRADUATED",
				graduated_school);
		editor.putString("EXT_STRING_KEY_USER_USER_STATUS", status);
		editor.putString("EXT_STRING_KEY_USER_USER_TALL", tall);
		// Must match the key pairing in loadUserBasicInfo; changing one side alone makes the other
		// read a different field's value or its default.
		editor.putString("EXT_STRING_KEY_USER_USER_SIGNNAME",
				home_city);
		editor.putString("EXT_STRING_KEY_USER_USER_BIRTHDAY",
				live_city);
		editor.putString("EXT_STRING_KEY_USER_USER_KEYNOTE",
				profession_type);
		editor.putString("EXT_STRING_KEY_USER_USER_INVITE_CODE",
				earn_money_per_month);
		editor.putString("EXT_STRING_KEY_EARN_MONEY_PER_YEAR",
				earn_money_per_year);
		editor.putString("EXT_STRING_KEY_USER_USER_UID_CODE", lat);
		editor.putString("EXT_STRING_KEY_USER_MOBILE_NUM", lng);
		editor.putString("EXT_STRING_KEY_USER_QQ", qq);
		editor.putString("EXT_STRING_KEY_USER_WEIBO", weibo);
		editor.putString("EXT_STRING_KEY_USER_WEIXIN", weixin);

		editor.putBoolean("EXT_STRING_KEY_USER_IS_FULL_PROFILE",
				isFullProfile);
		editor.putBoolean("EXT_STRING_KEY_USER_ANSWER_QUESTION",
				isAnswerQuestion);

		// commit writes synchronously and returns a success flag, which is not checked here.
		editor.commit();
	}

}
