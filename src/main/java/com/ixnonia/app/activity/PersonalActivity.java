/*
 * Shows a user's profile screen: avatar, cover picture, name, gender and age, plus a three-page
 * ViewPager whose adapter gets the same UserBasicInfo object. onCreate reads the launch Intent to
 * decide whose profile to show, then builds the views. loadPersonalData then fills mPersonalInfo
 * from a per-uid cache or a server request and redraws through setPersonalInfo. On the viewer's
 * own profile the action-bar menu toggles request flags, logs out or starts a new post; on other
 * profiles it follows, messages, dates or opens the contact page. Avatar and cover changes run
 * from the picker dialog to onActivityResult, then a Qiniu upload, then postModify, and
 * uploadImageType tells every step which image is being changed.
 */
package com.ixnonia.app.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.elvono.activity.BaseActivity;
import com.elvono.application.MiAiApplication;
import com.elvono.commonUtil.ImageUtil;
import com.elvono.commonUtil.MyLog;
import com.elvono.commonUtil.ProgressDiaglog;
import com.elvono.commonUtil.Utils;
import com.elvono.data.WebItemInfo;
import com.elvono.httputil.HttpUtil;
import com.loopj.android.http.TextHttpResponseHandler;
import com.markupartist.android.widget.ActionBar;
import com.ixnonia.app.R;
import com.ixnonia.app.adapter.PersonalFragmentAdapter;
import com.ixnonia.app.view.AndroidShare;
import com.ixnonia.app.view.CircleImageView;
import com.ixnonia.app.view.PersonalTalkUFragment;
import com.ixnonia.app.view.PersonalTimeLineFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.privevex.wizardpager.RegisterHomeActivity;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;
import com.ralvalor.ngn.manager.RegisterManager;
import com.yalantis.contextmenu.lib.ContextMenuDialogFragment;
import com.yalantis.contextmenu.lib.MenuObject;
import com.yalantis.contextmenu.lib.interfaces.OnMenuItemClickListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import star.yx.tabview.MainActivity;

/**
 * 用户的个人中心
 */
public class PersonalActivity extends BaseActivity implements View.OnClickListener , OnMenuItemClickListener,
		RegisterManager.RegisterCallback{
	private final String TAG = PersonalActivity.class.getSimpleName();
	ViewPager mRootViewPage;
	/**
	 * Ids returned by ActionBar.addAction. onClick compares a clicked view's tag with them to tell
	 * the add menu from share. mAddActionId stays 0 when the add action is not added.
	 */
	private int mAddActionId ;
	private int mShareActionId ;
	/**
	 * Cache key. onCreate appends the profile uid once, so uid "42" gives "user_detial_info42":
	 * one cache entry per user.
	 */
	String CACHE_USERINFO="user_detial_info";//保存个人详细数据;
	/**
	 * The profile shown. For the own profile opened without extras it is the shared UserBasicInfo
	 * instance itself, so analyze and the flag toggles write straight into that instance.
	 */
	private UserBasicInfo mPersonalInfo;
	DisplayImageOptions options = null;
	CircleImageView mHeaderImageView;
	private ImageView mPictureImageView;
	
	/**
	 * The menu currently shown, kept so it can be dismissed before a new one opens.
	 */
	private DialogFragment mMenuDialogFragment;
	private FragmentManager fragmentManager;
	private String uid;
	PersonalFragmentAdapter mTabFragmentPagerAdapter;
	/**
	 * Opens the profile described by personalInfo. It is serialized into a Bundle under
	 * "personalObj" inside the "mPersonalInfo" extra; null opens the viewer's own profile.
	 */
	public static void launch(Context context,UserBasicInfo personalInfo){
		Intent intent  = new Intent(context,PersonalActivity.class);
		if(personalInfo!=null){
			Bundle data  = new Bundle();
			data.putSerializable("personalObj", personalInfo);
			intent.putExtra("mPersonalInfo", data);
		}
		context.startActivity(intent);
	}
	/**
	 * Opens a profile by uid only. onCreate then builds an empty UserBasicInfo holding that uid
	 * and loads the rest; a null uid opens the viewer's own profile.
	 */
	public static void launch(Context context,String uid){
		Intent intent  = new Intent(context,PersonalActivity.class);
		if(uid!=null){
			intent.putExtra("uid", uid);
		}
		context.startActivity(intent);
	}
	/**
	 * Static, so all instances share it; the first onCreate sets it true and this class never
	 * resets it.
	 */
	static boolean bShowToast=false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personall_acvity_layout);
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTabButtonClickListener(this);
		actionBar.setTitle(getString(R.string.app_name));
		
		// Three sources, in priority order: a serialized profile bundle, a bare uid, or neither.
		// Neither means the viewer's own profile, with the personal tab title.
		Intent intent = getIntent();
		Bundle data = intent.getBundleExtra("mPersonalInfo");
		if(data == null){
			uid = intent.getStringExtra("uid");
			if(uid == null){
				mPersonalInfo =UserBasicInfo.getInstance();	
				actionBar.setTitle(getString(R.string.tap_personall));
			}else{
				mPersonalInfo = new UserBasicInfo();
				mPersonalInfo.uid = uid;
			}
		}else{
			mPersonalInfo = (UserBasicInfo) data.get("personalObj");
			actionBar.setTitle(mPersonalInfo.userName);
		}
		ActionBar.Action actionOfHome = new ActionBar.IntentAction( this, HomeActivity.createIntent(this), R.drawable.ic_title_home_default);
		actionBar.setHomeAction(actionOfHome);
		actionBar.setDisplayHomeAsUpEnabled(true);
				
		// Runs after mPersonalInfo is chosen and before loadPersonalData reads the key. Each new
		// activity starts from the field initializer, so the uid is added only once.
		CACHE_USERINFO=CACHE_USERINFO+mPersonalInfo.uid;
		ActionBar.Action shareAction = new ActionBar.IntentAction( this, new Intent(this, RegisterHomeActivity.class), R.drawable.share);
		mShareActionId  = actionBar.addAction(shareAction);
		// The add/menu action appears only when the shared user instance exists and has a uid.
		if(UserBasicInfo.getInstance()!=null&&UserBasicInfo.getInstance().uid!=null){
			ActionBar.Action otherAction = new ActionBar.IntentAction( this, new Intent(this, RegisterHomeActivity.class), R.drawable.btn_add);
			mAddActionId = actionBar.addAction(otherAction);
		}
		// initView must run first, because it creates mTabFragmentPagerAdapter and the image views
		// that setPersonalInfo and the response handler use.
		initView();
		loadPersonalData();
		if(!bShowToast){
			bShowToast = true;
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A cached response wins outright: it is parsed and shown with no request, so the profile
	 * refreshes only after the key is removed, as logout does. Otherwise request code 1008 with
	 * the uid is sent, and the progress dialog stays up until a handler or analyze stops it.
	 */
	public void loadPersonalData() {

		String saveCache = loadCache(CACHE_USERINFO);
		if (saveCache != null) {
			MyLog.v(TAG, "loadPersonalData saveCache != null.");
			analyze(saveCache);
			setPersonalInfo();
		} else {
			JSONObject rootObject = new JSONObject();
			try {
				rootObject.put("request_code",1008);
				JSONObject dataObject = new JSONObject();
				dataObject.put("uid", mPersonalInfo.uid);
				rootObject.put("data", dataObject);
			} catch (JSONException e) {
				e.printStackTrace();
				MyLog.v(TAG, "loadData message error.");
				return;
			}
			String json = rootObject.toString();
			ProgressDiaglog.startProgressDialog(this);
			HttpUtil.doUserRequest(json , new TextHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
					try{
						ProgressDiaglog.stopProgressDialog();
						BaseActivity.showError(PersonalActivity.this , R.string.load_failed,getString(R.string.waiting_from_web));
					}catch(Exception ex){
						MyLog.d(TAG, "error:"+ex);
					}
				}
				@Override
				public void onSuccess(int statusCode, Header[] headers,String responseString) {
					// A non-200 status counts as a failure, so nothing is parsed or cached.
					if (statusCode != 200) {
						MyLog.v(TAG, "[analyticJson] statusCode=" + statusCode);
						ProgressDiaglog.stopProgressDialog();
						BaseActivity.showError(PersonalActivity.this , R.string.load_failed,getString(R.string.waiting_from_web));
						return;
					}
					
					// Only a response that analyze takes without an error is cached, so an error
					// is asked for again on the next open.
					if (analyze(responseString)) {
						saveToCache(CACHE_USERINFO, responseString);
					}
					// Redraws even when analyze failed, showing any fields it set before the
					// error; the adapter is then told to rebuild its pages.
					setPersonalInfo();
					mTabFragmentPagerAdapter.notifyDataSetChanged();
				}

			});

		}
	}

	/**
	 * Parses a profile response into mPersonalInfo. For the own profile that object is the shared
	 * UserBasicInfo instance. id, birthday, keynote, signnote, avatar_normal, gendar, create_time
	 * and profile_type are read without isNull checks, so a missing one throws JSONException.
	 * Fields assigned before the throw keep their new values, and the catch shows the load error.
	 * Returns true only when the response had no error and parsed whole.
	 */
	private boolean analyze(String responseString) {
		try {
			MyLog.v(TAG, "[analyticJson] responseString=" + responseString);
			JSONObject rootObject = new JSONObject(responseString);

			// err_msg is read only for the log. If it is missing, getString throws and the catch
			// shows the same load error.
			if (rootObject.getInt("err_code") != 0) {
				ProgressDiaglog.stopProgressDialog();
				MyLog.v(TAG, "[analyticJson] errorcode:"
						+ rootObject.getInt("err_code") + ",message:"
						+ rootObject.getString("err_msg"));
				BaseActivity.showError(PersonalActivity.this, R.string.load_failed,getString(R.string.waiting_from_web));
				return false;
			} else {
				ArrayList<UserBasicInfo> datas = new ArrayList<UserBasicInfo>();
				// A null or absent data object still counts as success and leaves mPersonalInfo
				// unchanged.
				if(!rootObject.isNull("data")){
					JSONObject jo = rootObject.getJSONObject("data"); 
					if(!jo.isNull("credit")){
						mPersonalInfo.credit				=jo.getString("credit");
					}
					if(!jo.isNull("name")){
						mPersonalInfo.userName				=jo.getString("name");//用户昵称
					}
					
					mPersonalInfo.uid					=jo.getString("id");//用户id
					mPersonalInfo.userBirthday			=jo.getString("birthday");
					mPersonalInfo.userKeynote			=jo.getString("keynote");//圈子、标签
					mPersonalInfo.userSignname			=jo.getString("signnote");
					if(!jo.isNull("live_city")){
						mPersonalInfo.live_city				=jo.getString("live_city");//现居地
						// The literal text "null" becomes a Java null for live_city, tall and
						// picture_default, so the views treat the field as unset.
						if(mPersonalInfo.live_city!=null&&mPersonalInfo.live_city.equals("null")){
							mPersonalInfo.live_city =null;
						}
					}
						mPersonalInfo.userHeaderImageUrl			=jo.getString("avatar_normal");//普通用户头像
						mPersonalInfo.userGender					=jo.getInt("gendar");
						mPersonalInfo.create_time					=jo.getString("create_time");
						mPersonalInfo.profession_type				=jo.getString("profession_type"); 
						if(!jo.isNull("email")){
							mPersonalInfo.email							=jo.getString("email");
						}
						if(!jo.isNull("graduated_school")){
							mPersonalInfo.graduated_school				=jo.getString("graduated_school");//毕业学校
						}
						if(!jo.isNull("realname")){
							mPersonalInfo.userRealName					=jo.getString("realname");//真实姓名
						}
						if(!jo.isNull("love_num")){
							mPersonalInfo.like_people					=jo.getInt("love_num");//喜欢人数
						}
						if(!jo.isNull("status")){
							mPersonalInfo.status						=jo.getString("status");
						}
						if(!jo.isNull("tall")){
							mPersonalInfo.tall							=jo.getString("tall");//身高
							if(mPersonalInfo.tall!=null&&mPersonalInfo.tall.equals("null")){
								mPersonalInfo.tall =null;
							}
						}
						if(!jo.isNull("picture_default")){
							mPersonalInfo.userHeaderPictureImageUrl		=jo.getString("picture_default");//封面
							if(mPersonalInfo.userHeaderPictureImageUrl!=null&&mPersonalInfo.userHeaderPictureImageUrl.equals("null")){
								mPersonalInfo.userHeaderPictureImageUrl =null;
							}
						}
						if(!jo.isNull("home_city")){
							mPersonalInfo.home_city				=jo.getString("home_city");//籍贯
						}
						if(!jo.isNull("live_city")){
							mPersonalInfo.live_city				=jo.getString("live_city");//现居地
						}
						if(!jo.isNull("profession_type")){
							mPersonalInfo.profession_type				=jo.getString("profession_type");
						}
						if(!jo.isNull("earn_money_per_month")){
							mPersonalInfo.earn_money_per_month			=jo.getString("earn_money_per_month");//月收入
						}
						if(!jo.isNull("earn_money_per_year")){
							mPersonalInfo.earn_money_per_year			=jo.getString("earn_money_per_year");//年收入
						}
						if(!jo.isNull("lat")){
							mPersonalInfo.lat							=jo.getString("lat");
						}
						if(!jo.isNull("lng")){
							mPersonalInfo.lng								=jo.getString("lng");
						}
						if(!jo.isNull("mobile")){
							mPersonalInfo.mobile							=jo.getString("mobile");
						}
						if(!jo.isNull("weibo")){
							mPersonalInfo.weibo							=jo.getString("weibo");
						}
						if(!jo.isNull("qq")){
							mPersonalInfo.qq								=jo.getString("qq");
						}
						if(!jo.isNull("weixin")){
							mPersonalInfo.weixin							=jo.getString("weixin");
						}
						if(!jo.isNull("weixin")){
							mPersonalInfo.weixin							=jo.getString("weixin");
						}
						if(!jo.isNull("is_request_zhenhun")){
							mPersonalInfo.is_request_zhenhun				=jo.getInt("is_request_zhenhun");
						}
						if(!jo.isNull("is_show_home")){
							mPersonalInfo.is_show_home					=jo.getInt("is_show_home");
						}
						if(!jo.isNull("ext_data")){
							JSONArray jsonArray = jo.getJSONArray("ext_data");
							// Without ext_data, the list from before is left as it was.
							mPersonalInfo.selfIntroduceList.clear();
							for(int i=0;i<jsonArray.length();i++){
								JSONObject data = (JSONObject) jsonArray.opt(i);
								// ext_data items need both attr_name and attr_value, or they are
								// skipped. Each item must be a JSON object for the cast to hold.
								// Accepted items replace those selfIntroduceList held before.
								if(!data.isNull("attr_name")&&!data.isNull("attr_value")){
									UserBasicInfo.SelfExdInfo info = new UserBasicInfo.SelfExdInfo();
									info.attr_name = data.getString("attr_name");
									info.attr_value = data.getString("attr_value");
									mPersonalInfo.selfIntroduceList.add(info);
								}
							}
						}
				}
				// analyze stops the progress dialog on every return path, including the cached
				// path where no dialog was started.
				ProgressDiaglog.stopProgressDialog();
				return true;
			}
		} catch (JSONException e) {
			ProgressDiaglog.stopProgressDialog();
			e.printStackTrace();
			BaseActivity.showError(PersonalActivity.this, R.string.load_failed,getString(R.string.waiting_from_web));
			return false;
		}
	}

	/**
	 * Built on the first call and kept in options. Loading, an empty URI and a failure all show
	 * user_photo.
	 */
	private DisplayImageOptions getImageOption(){
		if(options==null){
			options = new DisplayImageOptions.Builder().showImageOnLoading(
					R.drawable.user_photo)
					.showImageForEmptyUri(R.drawable.user_photo)
					.showImageOnFail(R.drawable.user_photo).cacheInMemory(true)
					.cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
					.build();
		}
		return options;
	}
	/**
	 * Same lazy build into the options field, with ic_img_profile_bg as the loading, empty and
	 * failure image.
	 */
	private DisplayImageOptions getImageOptionOfPicture(){
		if(options==null){
			options = new DisplayImageOptions.Builder().showImageOnLoading(
					R.drawable.ic_img_profile_bg)
					.showImageForEmptyUri(R.drawable.ic_img_profile_bg)
					.showImageOnFail(R.drawable.ic_img_profile_bg)
					.cacheInMemory(true).cacheOnDisk(true)
					.imageScaleType(ImageScaleType.EXACTLY).build();
		}
		return options;
	}

	private void initView() {
		
		mRootViewPage = (ViewPager) findViewById(R.id.viewPager);
		mTabFragmentPagerAdapter = new PersonalFragmentAdapter(getSupportFragmentManager(),
				mPersonalInfo);
		mRootViewPage.setAdapter(mTabFragmentPagerAdapter);

		// Opens on page 1, the basic profile. This matches the visible tab_profile_bottom_line and
		// MyOnPageChangeListener's starting mLastSelectId of 1.
		mRootViewPage.setCurrentItem(1);
		mRootViewPage.setOnPageChangeListener(new MyOnPageChangeListener());
		
		findViewById(R.id.tv_personal_tab_active).setOnClickListener(
				this);
		findViewById(R.id.tv_personal_tab_basic_profile).setOnClickListener(
				this);
		findViewById(R.id.tv_personal_tab_talk).setOnClickListener(
				this);
		findViewById(R.id.tab_profile_bottom_line).setVisibility(View.VISIBLE);

		// Cover editing is offered only on one's own profile, and only when the viewer is not the
		// default guest id.
		if(mPersonalInfo.uid.equals(UserBasicInfo.getInstance().uid)&&!UserBasicInfo.getInstance().uid.equals(UserBasicInfo.DEFAULAT_ID)){
			findViewById(R.id.tv_update_picture).setVisibility(View.VISIBLE);
			findViewById(R.id.iv_zoom).setOnClickListener(this);
			findViewById(R.id.tv_update_picture).setOnClickListener(this);
		}else{
			findViewById(R.id.tv_update_picture).setVisibility(View.GONE);
		}
		mHeaderImageView = (CircleImageView) findViewById(R.id.iv_user_head);
		mHeaderImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping the avatar starts an avatar change (type 0) only on one's own profile;
				// on other profiles the tap does nothing.
				if(mPersonalInfo.uid.equals(UserBasicInfo.getInstance().uid)){
					uploadImageType =0;
					showUserAvatarDlg();
				}
			}
		});
		mPictureImageView = (ImageView) findViewById(R.id.iv_zoom);
		View startCall = findViewById(R.id.start_call);
		startCall.setVisibility(View.GONE);
		startCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//有用户名就呼叫用户名，没有就呼叫uid
				String nuber = Utils.isLetterDigit(mPersonalInfo.userName) ? mPersonalInfo.userName : mPersonalInfo.uid;
				startCall(nuber);
			}
		});
		if(UserBasicInfo.getInstance().uid.equals(mPersonalInfo.uid)){
			startCall.setVisibility(View.GONE);
		}
		// Draws whatever mPersonalInfo already holds, before any load result arrives.
		setPersonalInfo();
	}
	/**
	 * A guest with DEFAULAT_ID goes to RegisterLoginWelcome instead. A call starts only when
	 * RegisterManager reports REGISTER_SUCCESS; otherwise a toast shows and nothing else happens.
	 * TryingCallActivity receives MEDIA_TYPE 1, IS_MAKE_CALL true and the number.
	 */
	private void startCall(String number){
		if (UserBasicInfo.getInstance().uid.equals(UserBasicInfo.DEFAULAT_ID)) {
			Intent intent = new Intent();
			intent.setClass(this, RegisterLoginWelcome.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return;
		}
		Log.d(TAG,"RegisterManager.getInstance().getRegisterStatus():"+RegisterManager.getInstance().getCurrentRegisterStatus());
		// 正在注册中,注册失败
		if (RegisterManager.getInstance().getCurrentRegisterStatus() != RegisterManager.REGISTER_STATUS.REGISTER_SUCCESS) {
			Toast.makeText(context, "网络故障，请稍后再试",2000)
					.show();
			return;
		}
		Log.d(TAG, "Start call:"+number);
		Intent it = new Intent(this,TryingCallActivity.class);
		it.putExtra("MEDIA_TYPE", 1);
		it.putExtra("IS_MAKE_CALL", true);
		it.putExtra("CALL_NUMBER", number);
		startActivity(it);
	}
	
	/**
	 * 设置个人信息
	 */
	private void setPersonalInfo(){
		// For each image a local file path wins over the URL, so a freshly picked picture shows
		// before its upload finishes. With neither, the view is left as it is.
		if (mPersonalInfo.userHeaderImage != null) {
			mHeaderImageView.setImageBitmap(ImageUtil.getSmallBitmapEx(
					mPersonalInfo.userHeaderImage, 240, 160));
		} else if(mPersonalInfo.userHeaderImageUrl!=null){
			// The query suffix asks the image host for a 160 by 160 version; the cover below asks
			// for 640 by 360.
			ImageLoader.getInstance().displayImage(mPersonalInfo.userHeaderImageUrl + "?imageView2/1/w/160/h/160",
					mHeaderImageView, getImageOptionOfPicture());
		}
		if (mPersonalInfo.userHeaderPictureImage != null) {
			mPictureImageView.setImageBitmap(ImageUtil.getSmallBitmapEx(
					mPersonalInfo.userHeaderPictureImage, 240, 160));
		} else if(mPersonalInfo.userHeaderPictureImageUrl!=null){
			ImageLoader.getInstance().displayImage(mPersonalInfo.userHeaderPictureImageUrl + "?imageView2/1/w/640/h/360",
					mPictureImageView, getImageOption());
		}
		
		TextView username = (TextView) findViewById(R.id.tv_user_name);
		username.setText(mPersonalInfo.userName);
		
		TextView gender = (TextView) findViewById(R.id.tv_user_gendar);
		gender.setText(UserBasicInfo.getGender(mPersonalInfo));
		
		TextView old = (TextView) findViewById(R.id.tv_user_old);
		// The age comes from UserBasicInfo.getOld on the birthday string, with 岁 appended.
		old.setText(UserBasicInfo.getOld(mPersonalInfo.userBirthday)+"岁");
		
		// The pager adapter gets the same object, so its pages show the updated fields.
		mTabFragmentPagerAdapter.setUserInfo(mPersonalInfo);
	}
	@Override
	public void onClick(View v) {
		// Both the cover image and its label start a cover change (type 1). The three tab labels
		// move the pager to pages 0, 1 and 2.
		switch (v.getId()) {
		case R.id.iv_zoom:
		case R.id.tv_update_picture:
			uploadImageType=1;
			showUserAvatarDlg();
			break;
		case R.id.tv_personal_tab_active:
			mRootViewPage.setCurrentItem(0);
			break;
		case R.id.tv_personal_tab_basic_profile:
			mRootViewPage.setCurrentItem(1);
			break;
		case R.id.tv_personal_tab_talk:
			mRootViewPage.setCurrentItem(2);
			break;

		default://右上角按钮：菜单或分享
			// Action-bar buttons are told apart by comparing the view's tag with the ids addAction
			// returned in onCreate.
			if((Integer)v.getTag() == mAddActionId){
				// A guest is sent to the login screen instead of seeing the menu.
				if (UserBasicInfo.getInstance().uid.equals(UserBasicInfo.DEFAULAT_ID)) {
					Intent intent = new Intent();
					intent.setClass(this, RegisterLoginWelcome.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					break;
				}
				fragmentManager = getSupportFragmentManager();
				// Any menu already showing is dismissed first, so only one stays on screen.
				if (fragmentManager.findFragmentByTag(ContextMenuDialogFragment.TAG) != null && mMenuDialogFragment != null) {
					mMenuDialogFragment.dismiss();
				}

				mMenuDialogFragment = ContextMenuDialogFragment.newInstance((int)getResources().getDimension(R.dimen.tool_bar_height) , getMenuObjects());
				mMenuDialogFragment.show(fragmentManager, ContextMenuDialogFragment.TAG);
				
			}else if((Integer)v.getTag() == mShareActionId){
				// The real name is used when it is non-empty, otherwise the user name.
				AndroidShare as=new AndroidShare(context, (mPersonalInfo.userRealName != null && mPersonalInfo.userRealName.length() > 0 ? mPersonalInfo.userRealName : mPersonalInfo.userName)+"喜欢和程序员交朋友" , mPersonalInfo.userHeaderImageUrl);
				as.setUserId(mPersonalInfo.uid);
				as.show();
			}
			
			break;
		}
		
	}
	
	/**
	 * Builds the context menu; the list order fixes the positions onMenuItemClick switches on. Own
	 * profile: 0 close, 1 write post, 2 home-page request, 3 zhenhun request, 4 V request, 5
	 * logout. Other profiles: 0 close, 1 follow, 2 message, 3 date, 4 contact.
	 */
	private List<MenuObject> getMenuObjects() {
        List<MenuObject> menuObjects = new ArrayList<MenuObject>();

        MenuObject close = new MenuObject();
        close.setResource(R.drawable.icn_close);
        if(mPersonalInfo.uid.equals(UserBasicInfo.getInstance().uid)){
        	MenuObject send = new MenuObject();
        	send.setResource(R.drawable.icn_2);
        	// Titles follow the current flag: a non-zero is_show_home offers cancel, zero offers
        	// apply. inviteme and vTopUser follow is_request_zhenhun and is_vip the same way.
        	if (mPersonalInfo.is_show_home != 0) {
        		send.setTitle(getString(R.string.request_cancel_home_show));  
		    }else{
		    	send.setTitle("申请推荐页面显示");  
		    }

			MenuObject inviteme = new MenuObject();
        	Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.icn_4);
        	inviteme.setBitmap(b);
    		if (mPersonalInfo.is_request_zhenhun != 0) {
        		inviteme.setTitle(getString(R.string.request_cancel_zhenhun));  
    		}else{
    			inviteme.setTitle("申请缘分页面显示"); 
    		}
    		


    		
    		MenuObject loginout = new MenuObject();
    		b = BitmapFactory.decodeResource(getResources(), R.drawable.icn_5);
    		loginout.setBitmap(b);
    		loginout.setTitle("注销");
    		
			MenuObject like = new MenuObject();
    		b = BitmapFactory.decodeResource(getResources(), R.drawable.icn_3);
    		like.setBitmap(b);
    		like.setTitle("关注管理");
    		
    		MenuObject date = new MenuObject();
    		b = BitmapFactory.decodeResource(getResources(), R.drawable.icn_4);
    		date.setBitmap(b);
    		date.setTitle(getString(R.string.date_manager));
    		

    		MenuObject timeline = new MenuObject();
    		b = BitmapFactory.decodeResource(getResources(), R.drawable.icn_1);
    		timeline.setBitmap(b);
    		timeline.setTitle("写动态");
    		
    		MenuObject vTopUser = new MenuObject();
    		b = BitmapFactory.decodeResource(getResources(), R.drawable.icn_6);
    		vTopUser.setBitmap(b);
    		if (mPersonalInfo.is_vip != 0) {
    			vTopUser.setTitle("取消加V");
		    } else {
		    	vTopUser.setTitle("申请加V");
		    }
        	
    		MenuObject vContactUser = new MenuObject();
    		b = BitmapFactory.decodeResource(getResources(), R.drawable.icn_1);
    		vContactUser.setBitmap(b);
    		vContactUser.setTitle("联系我们");
    		
    		menuObjects.add(close);
    		menuObjects.add(timeline);
    		menuObjects.add(send);
    		menuObjects.add(inviteme);
    		menuObjects.add(vTopUser);
    		menuObjects.add(loginout);
        }else{
        	MenuObject send = new MenuObject();
        	send.setResource(R.drawable.icn_3);
        	send.setTitle("关注");
        	
        	MenuObject like = new MenuObject();
    		Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.icn_1);
    		like.setBitmap(b);
    		like.setTitle("消息");
    		
    		MenuObject date = new MenuObject();
    		b = BitmapFactory.decodeResource(getResources(), R.drawable.icn_4);
    		date.setBitmap(b);
    		date.setTitle("约会");
    		
    		MenuObject vContactUser = new MenuObject();
    		b = BitmapFactory.decodeResource(getResources(), R.drawable.icn_1);
    		vContactUser.setBitmap(b);
    		vContactUser.setTitle("联系我们");

    		menuObjects.add(close);
    		menuObjects.add(send);
    		menuObjects.add(like);
    		menuObjects.add(date);
    		menuObjects.add(vContactUser);
        }
        return menuObjects;
    }
	/**
	 * Position of the last own-menu click, -1 before any. PostRequest's success handler reads it
	 * to choose which flag to flip, so it must not change while a request is pending.
	 */
	private int mCurrPosition = -1;
	/**
	 * Runs the delayed activity starts in onMenuItemClick.
	 */
	Handler postHander = new Handler();
	@Override
	public void onMenuItemClick(final View clickedView, final int position) {
        Log.v(TAG, "onMenuItemClick :"+position);
        
        // This own-profile check must match the one in getMenuObjects, because the same position
        // means different items in the two menus.
        if(mPersonalInfo.uid.equals(UserBasicInfo.getInstance().uid)){
        	//我的菜单：写动态、推荐页面显示、缘分页面显示、加V、注销
        	mCurrPosition = position;
        	switch (position) {
    		case 1:
    			// The new activity starts 100 ms after the click.
    			postHander.postDelayed(new Runnable() {
    				@Override
    				public void run() {
    					Intent intent = new Intent(context,WriteTimeLineActivity.class);
    					context.startActivity(intent);
    				}
    			}, 100);
    			break;
    		case 2:
    			// Flag requests need a complete profile according to checkIsNotFullInfo; otherwise
    			// a tip is shown and nothing is sent.
    			if (mPersonalInfo.checkIsNotFullInfo()) {
    				BaseActivity.showError(this, R.string.tip_text,
    						getString(R.string.tip_pop_request_text));
    			} else {
    				// Sends the opposite of the current flag: is_show_home 1 sends 0 (cancel), 0
    				// sends 1 (apply). Codes 1009, 1010 and 1017 select home page, zhenhun and V.
    				PostRequest(1009, mPersonalInfo.is_show_home != 0 ? 0 : 1);
    			}
				break;
    		case 3:
    			if (mPersonalInfo.checkIsNotFullInfo()) {
    				BaseActivity.showError(this, R.string.tip_text,
    						getString(R.string.tip_pop_request_text));
    			} else {
    				PostRequest(1010, mPersonalInfo.is_request_zhenhun != 0 ? 0 : 1);
    			}
    			break;
    		case 4:
    			if (mPersonalInfo.checkIsNotFullInfo()) {
    				BaseActivity.showError(this, R.string.tip_text,
    						getString(R.string.tip_pop_request_text));
    			} else {
    				PostRequest(1017, mPersonalInfo.is_vip != 0 ? 0 : 1);
    			}
    			break;
    		
    		case 5:
    			// Logout asks for confirmation first. Only after the server answers 200 is the
    			// shared user reset, saved and reloaded, this screen finished and MainActivity
    			// launched.
    			BaseActivity.showWarn(this, R.string.login_out_tips, getString(R.string.login_out_quesstion), new SweetAlertDialog.OnSweetClickListener() {
    				@Override
    				public void onClick(SweetAlertDialog sDialog) {
    					sDialog.dismiss();
    					ProgressDiaglog.startProgressDialog(context);
    					HttpUtil.loginOut(new TextHttpResponseHandler() {
    						@Override
    						public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
    							ProgressDiaglog.stopProgressDialog();
    							BaseActivity.showError(PersonalActivity.this, R.string.login_out_failed,getString(R.string.waiting_from_web));
    						}

    						@Override
    						public void onSuccess(int statusCode,Header[] headers, String responseString) {
    							ProgressDiaglog.stopProgressDialog();
    							if (statusCode != 200) {
    								MyLog.v(TAG, "[analyticJson] statusCode=" + statusCode);
    								ProgressDiaglog.stopProgressDialog();
    								BaseActivity.showError(PersonalActivity.this, R.string.login_out_failed,getString(R.string.waiting_from_web));
    								return;
    							}
    							Log.v(TAG, "login out response:"+responseString);
    				            UserBasicInfo.getInstance().isLogin = false;
    				            UserBasicInfo.getInstance().resetUserInfo();
    							// The cleared state is saved, then loaded back into the shared
    							// instance.
    							UserBasicInfo.getInstance().saveUserBasicInfo();
    							UserBasicInfo.getInstance().loadUserBasicInfo();
    							finish();
    							MainActivity.launch(context);
    							
    							//删除缓存 个人中心，我的动态，我的问签
    							removeKey("user_detial_info_me");
    							// Removes the own-profile cache, this screen's uid cache, and the
    							// cached timeline and answer lists.
    							removeKey(CACHE_USERINFO);
    							removeKey(PersonalTimeLineFragment.CACHE_TIMELINE_LIST);
    							removeKey(PersonalTalkUFragment.CACHE_ANSWER_LIST);
    						}
    					});
    				}
    			});
    			break;
        		
    		}
        	
        }else{
        	//其他用户的菜单：关注、消息、约会、联系我们
        	switch (position) {
    		// Positions here follow the list built in the other-user branch of getMenuObjects.
    		case 1:
    			PostlikeRequest();
    			break;
    		case 2:
    			postHander.postDelayed(new Runnable() {
    				@Override
    				public void run() {
    					// The profile is passed serialized under "personal_obj" inside the
    					// "to_personal_info" bundle; the date and gift screens use the same keys.
    					Intent intent = new Intent(context,MessageDetailUserActivity.class);
    		            Bundle data = new Bundle();
    		            data.putSerializable("personal_obj", mPersonalInfo);
    					intent.putExtra("to_personal_info", data);
    		            context.startActivity(intent);
    				}
    			}, 100);
    			break;
    		case 3:
    			postHander.postDelayed(new Runnable() {
    				@Override
    				public void run() {
    					Intent intent = new Intent(context,PostDateActivity.class);
    		            Bundle data = new Bundle();
    		            data.putSerializable("personal_obj", mPersonalInfo);
    					intent.putExtra("to_personal_info", data);
    		            context.startActivity(intent);
    				}
    			}, 100);
    			break;
    		case 4:
    			postHander.postDelayed(new Runnable() {
    				@Override
    				public void run() {
    					// Opens the contact page in WebBrowserActivity through a serialized
    					// WebItemInfo under "detail_info".
    					Intent myIntent = new Intent(context , WebBrowserActivity.class);
						Bundle d = new Bundle();
						WebItemInfo iteminfo = new WebItemInfo(getString(R.string.personal_tab_contact),
								"http://app.example/index_inner.php?s=/Index/contact");//客服页面
						d.putSerializable("detail_info", iteminfo);
						myIntent.putExtras(d);
						context.startActivity(myIntent);
    				}
    			}, 100);
    			break;
    		case 5:
    			postHander.postDelayed(new Runnable() {
    				@Override
    				public void run() {
    					Intent intent = new Intent(context,PostGiftUserActivity.class);
    		            Bundle data = new Bundle();
    		            data.putSerializable("personal_obj", mPersonalInfo);
    					intent.putExtra("to_personal_info", data);
    		            context.startActivity(intent);
    				}
    			}, 100);
    			break;
    		}
        }
    }
	/**
	 * Follows the shown user with request code 1001 and care_u_id. Success is judged by HTTP 200
	 * alone; the body is not parsed.
	 */
	private void PostlikeRequest(){
		JSONObject rootObject = new JSONObject();
		try {
			rootObject.put("request_code",
					1001);
			JSONObject dataObject = new JSONObject();
			dataObject.put("care_u_id", mPersonalInfo.uid);
			rootObject.put("data", dataObject);
		} catch (JSONException e) {
			e.printStackTrace();
			MyLog.v(TAG, "PostRequest message error.");
			return;
		}
		String json = rootObject.toString();
		ProgressDiaglog.startProgressDialog(context);
		HttpUtil.doUserRequest(json, new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				ProgressDiaglog.stopProgressDialog();
				BaseActivity.showError(PersonalActivity.this, R.string.load_failed,
						getString(R.string.waiting_from_web));
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				ProgressDiaglog.stopProgressDialog();
				if (statusCode != 200) {
					MyLog.v(TAG, "[analyticJson] statusCode=" + statusCode);
					ProgressDiaglog.stopProgressDialog();
					BaseActivity.showError(PersonalActivity.this,
							R.string.load_failed, getString(R.string.waiting_from_web));
					return;
				}
				BaseActivity.showSuccess(PersonalActivity.this, R.string.operator_success);
			}
		});
	}
	/**
	 * Sends code with is_request_value set to vaule for the viewer's uid from the shared instance,
	 * not mPersonalInfo.uid. On HTTP 200 the flag chosen by mCurrPosition is flipped in the shared
	 * instance and copied to mPersonalInfo, so the next menu shows the other title. The body's
	 * err_code is not checked.
	 */
	private void PostRequest(final int code , final int vaule) {
		JSONObject rootObject = new JSONObject();
		try {
			rootObject.put("request_code",
					code);
			JSONObject dataObject = new JSONObject();
			dataObject.put("uid", UserBasicInfo.getInstance().uid);
			dataObject.put("is_request_value", vaule);//1申请，0取消申请
			rootObject.put("data", dataObject);
		} catch (JSONException e) {
			e.printStackTrace();
			MyLog.v(TAG, "PostRequest message error.");
			return;
		}
		String json = rootObject.toString();
		ProgressDiaglog.startProgressDialog(context);
		HttpUtil.doUserRequest(json, new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				ProgressDiaglog.stopProgressDialog();
				BaseActivity.showError(PersonalActivity.this, R.string.load_failed,
						getString(R.string.waiting_from_web));
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				ProgressDiaglog.stopProgressDialog();
				if (statusCode != 200) {
					MyLog.v(TAG, "[analyticJson] statusCode=" + statusCode);
					ProgressDiaglog.stopProgressDialog();
					BaseActivity.showError(PersonalActivity.this,
							R.string.load_failed, getString(R.string.waiting_from_web));
					return;
				}
				if(mCurrPosition==4){//加v
		    		// Flips from the shared instance's value; for example is_vip 0 becomes 1 in
		    		// both objects.
		    		int temp = UserBasicInfo.getInstance().is_vip;
		    		UserBasicInfo.getInstance().is_vip = (temp == 0 ? 1 : 0);
		    		mPersonalInfo.is_vip = (temp == 0 ? 1 : 0);
		    	}
				if(mCurrPosition==3){//缘分
		    		int temp = UserBasicInfo.getInstance().is_request_zhenhun;
		    		UserBasicInfo.getInstance().is_request_zhenhun = (temp == 0 ? 1 : 0);
		    		mPersonalInfo.is_request_zhenhun = (temp == 0 ? 1 : 0);
		    	}
				if(mCurrPosition==2){//推荐
		    		int temp = UserBasicInfo.getInstance().is_show_home;
		    		UserBasicInfo.getInstance().is_show_home = (temp == 0 ? 1 : 0);
		    		mPersonalInfo.is_show_home = (temp == 0 ? 1 : 0);
					
		    	}
				BaseActivity.showSuccess(PersonalActivity.this, R.string.request_success);
			}
		});
	}
	// 拍照获取图片  
	private static final int REQUESTCODE_UPLOADAVATAR_CAMERA = 0;  
	// 本地相册选择图片  
	private static final int REQUESTCODE_UPLOADAVATAR_LOCATION = 1;  
	// 结果 
	private static final int REQUESTCODE_UPLOADAVATAR_CROP = 2;
		
	/**
	 * The dialog title and the camera file depend on uploadImageType, which callers set first: 0
	 * avatar, 1 cover.
	 */
	private void showUserAvatarDlg() {
	    String title = "设置图像";
	    if(uploadImageType==1){
	    	title = "设置我的封面";
	    }
		new AlertDialog.Builder(this).setTitle(title)
		    .setItems(new String[] { "拍照上传", "相册选取"}, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	switch (which) {
					case 0:
					    Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					    
					    // Creates the base directory if missing and an empty target file, then
					    // hands the camera a file URI through EXTRA_OUTPUT. onActivityResult reads
					    // the same fixed path: aventer.png for the avatar, picture.png for the
					    // cover.
					    File dir = new File(MiAiApplication.GetBaseDirectory());  
					    if (!dir.exists()) {
					    	dir.mkdirs();
					    }
					    
					    String path = MiAiApplication.GetBaseDirectory()+"/aventer.png";
					    if(uploadImageType==1){
					    	path = MiAiApplication.GetBaseDirectory()+"/picture.png";
					    }
					    File file = new File(path);
					    if(!file.exists()){
					    	try {
								// If the file cannot be created the error is ignored and the
								// camera still starts.
								file.createNewFile();
							} catch (IOException e) {}
					    }

					    it.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(file));
					    startActivityForResult(it, REQUESTCODE_UPLOADAVATAR_CAMERA);
						break;
					case 1:
		    			// Picks any image type from the gallery; the chosen Uri comes back in
		    			// onActivityResult.
		    			Intent intent = new Intent(Intent.ACTION_PICK, null);  
		    			intent.setDataAndType(  
		    			MediaStore.Images.Media.EXTERNAL_CONTENT_URI,  "image/*");  
		    			startActivityForResult(intent, REQUESTCODE_UPLOADAVATAR_LOCATION);
						break;
		        	}
		        }
		    })
		    .create().show();
		}
	/**
	 * Asks a crop activity for a square 400 by 400 bitmap returned in the result extras;
	 * saveCropPhoto handles it under REQUESTCODE_UPLOADAVATAR_CROP.
	 */
	private void startPhotoZoom(Uri inUri) {
	    Intent intent = new Intent("com.android.camera.action.CROP");
	    intent.setDataAndType(inUri, "image/*");
	    intent.putExtra("crop", "true");
	    intent.putExtra("aspectX", 1);
	    intent.putExtra("aspectY", 1);
	    intent.putExtra("outputX", 400);
	    intent.putExtra("outputY", 400);
	    intent.putExtra("scale", true);
	    intent.putExtra("noFaceDetection", true);
	    intent.putExtra("return-data", true);
	    startActivityForResult(intent, REQUESTCODE_UPLOADAVATAR_CROP);
	}
	/**
	 * Which image the current change targets, 0 avatar or 1 cover. The dialog, onActivityResult
	 * and doUploadHeaderImage all read it, so it must not change before the upload ends.
	 */
	int uploadImageType=0;
	private Handler handler = new Handler();
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		MyLog.v(TAG, "onActivityResult, request code:"+requestCode);
		switch (requestCode) {
		case REQUESTCODE_UPLOADAVATAR_CAMERA:
			// A cancelled capture changes nothing.
			if (resultCode != RESULT_OK) {
			    return;
			}
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
		            try {
		            	if(uploadImageType==0){
		            		// compress gets null as its destination here, and the same fixed path
		            		// is then decoded and recorded.
		            		ImageUtil.compress(PersonalActivity.this, MiAiApplication.GetBaseDirectory()+"/aventer.png",null);
		            		mHeaderImageView.setImageBitmap(ImageUtil.safeDecodeStream(context,MiAiApplication.GetBaseDirectory()+"/aventer.png", 240, 240));
				            UserBasicInfo.getInstance().userHeaderImage=MiAiApplication.GetBaseDirectory()+"/aventer.png";
		            	}else{
		            		ImageUtil.compress(PersonalActivity.this, MiAiApplication.GetBaseDirectory()+"/picture.png",null);
		            		mPictureImageView.setImageBitmap(ImageUtil.safeDecodeStream(context,MiAiApplication.GetBaseDirectory()+"/picture.png", 640, 360));
				            UserBasicInfo.getInstance().userHeaderPictureImage=MiAiApplication.GetBaseDirectory()+"/picture.png";
		            	}
		            	
			            doUploadHeaderImage();
		            }catch(Exception e) {
		                e.printStackTrace();
		            }
				}
			}, 50);
			break;
		case REQUESTCODE_UPLOADAVATAR_LOCATION:
		    if (data == null || resultCode != RESULT_OK) {
		      return;
		    }
		    final Uri uri = data.getData();
		    
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
				    try {
				        // 使用ContentProvider通过URI获取原始图片  
				    	String image_path = ImageUtil.getRealPath(PersonalActivity.this,uri);
				    	if(image_path == null){
				    		image_path = ImageUtil.getPath(PersonalActivity.this,uri);
				    	}
					  	if(image_path == null){
					  		image_path = uri.getPath();
				    	}
				    	if(uploadImageType==0){
				    		// A compressed copy is written under the base directory as temp1.jpg
				    		// (avatar) or temp2.jpg (cover). That copy, not the original, is shown
				    		// and uploaded.
				    		ImageUtil.compress(PersonalActivity.this, image_path, MiAiApplication.GetBaseDirectory()+"temp1.jpg");
				    		image_path = MiAiApplication.GetBaseDirectory()+"temp1.jpg";
				    		mHeaderImageView.setImageBitmap(ImageUtil.safeDecodeStream(context,image_path, 240, 240));
				            UserBasicInfo.getInstance().userHeaderImage=MiAiApplication.GetBaseDirectory()+"temp1.jpg";
				    	}else{
				    		ImageUtil.compress(PersonalActivity.this, image_path, MiAiApplication.GetBaseDirectory()+"temp2.jpg");
				    		image_path = MiAiApplication.GetBaseDirectory()+"temp2.jpg";
				    		mPictureImageView.setImageBitmap(ImageUtil.safeDecodeStream(context,image_path, 640, 320));
				            UserBasicInfo.getInstance().userHeaderPictureImage=image_path;
				    	}

					    doUploadHeaderImage();
				    }catch(Exception e) {
				        e.printStackTrace();
				    }
				}
			}, 50);
			break;
		case REQUESTCODE_UPLOADAVATAR_CROP:
		    // Only the crop result's bitmap is shown; it is not uploaded.
		    if (data != null) {
		      saveCropPhoto(data);
		    }
		    break;
		}
	}
	/**
	 * Uploads the local file chosen by uploadImageType, with the token from HttpUtil.getToken and
	 * a null key. The response's "key" is appended to a fixed storage host to form the public URL,
	 * which is saved in the shared instance. That URL is then sent through postModify under
	 * avatar_normal or picture_default, the names analyze reads. The progress dialog started here
	 * stops on a null response, a JSON error, or in postModify.
	 */
	private void doUploadHeaderImage(){
		String path = uploadImageType==1? 
				UserBasicInfo.getInstance().userHeaderPictureImage:UserBasicInfo.getInstance().userHeaderImage;
		ProgressDiaglog.startProgressDialog(context);
        String token = HttpUtil.getToken(null);
        
        UploadManager uploadManager = new UploadManager();
        uploadManager.put(path, null, token,new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                // A null response is treated as a failed upload and shows the server error.
                if (response == null) {
                	ProgressDiaglog.stopProgressDialog();
                	showError(R.string.register_failed,getString(R.string.server_failed));
                }else{
                	try {
						 MyLog.v(TAG, "KEY:"+key+", response key:"+response.getString("key"));
						 String responseKey = response.getString("key");
						 if(uploadImageType==1){
							 UserBasicInfo.getInstance().userHeaderPictureImageUrl=("http://7xiava.com1.z0.glb.clouddn.com/"+responseKey);
						 }else{
							 UserBasicInfo.getInstance().userHeaderImageUrl=("http://7xiava.com1.z0.glb.clouddn.com/"+responseKey);
						 }

						 UserBasicInfo.getInstance().saveUserBasicInfo();
						 
						 if(uploadImageType==1){
							 postModify("picture_default",UserBasicInfo.getInstance().userHeaderPictureImageUrl);
						 }else{
							 postModify("avatar_normal",UserBasicInfo.getInstance().userHeaderImageUrl);
						 }
                    } catch (JSONException e) {
						e.printStackTrace();
						ProgressDiaglog.stopProgressDialog();
						showError(R.string.register_failed,getString(R.string.server_failed));
					}
                }
            }
        }, new UploadOptions(null, null, false,
            new UpProgressHandler(){
                // Upload progress is only logged.
                public void progress(String key, double percent) {
                	MyLog.i(TAG, key + ": " + percent);
                }
            }, null));
    }
    
	/**
	 * Sends one attribute change, and every branch stops the progress dialog. A non-zero err_code
	 * is only logged, so the user sees no error and the new URL stays in the shared instance.
	 */
	private void postModify(String attr_name,String attr_value){
		HttpUtil.modifyAttr(attr_name, attr_value, new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				ProgressDiaglog.stopProgressDialog();
				BaseActivity.showError(PersonalActivity.this , R.string.load_failed,
						getString(R.string.waiting_from_web));
				}
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						String responseString) {
					if (statusCode != 200) {
					MyLog.v(TAG, "[analyticJson] statusCode=" + statusCode);
					ProgressDiaglog.stopProgressDialog();
					BaseActivity.showError(PersonalActivity.this,
							R.string.load_failed, getString(R.string.waiting_from_web));
					UserBasicInfo.getInstance().saveUserBasicInfo();
					return;
				}
				try {
					MyLog.v(TAG, "[postModify] responseString="+ responseString);
					JSONObject rootObject = new JSONObject(responseString);
					if (rootObject.getInt("err_code") != 0) {
						MyLog.v(TAG, "[postModify] errorcode:"+ rootObject.getInt("err_code") + ",message:"+rootObject.getString("err_msg"));
						ProgressDiaglog.stopProgressDialog();
					}else {
						ProgressDiaglog.stopProgressDialog();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ProgressDiaglog.stopProgressDialog();
				}
			}

		});
	}
    
	/**
	 * Shows the "data" bitmap from the crop result extras in the avatar view; missing extras or a
	 * missing bitmap leave the view unchanged.
	 */
	private void saveCropPhoto(Intent data) {
	    Bundle extras = data.getExtras();
	    if (extras != null) {
	        Bitmap bitmap = extras.getParcelable("data");
	        if (bitmap != null) {
	        	mHeaderImageView.setImageBitmap(bitmap);
	        }
	    }
	}
    /**
     * Keeps one underline visible, under the selected tab: it hides the underline for
     * mLastSelectId, then shows the one for the new page. mLastSelectId starts at 1 because
     * initView opens page 1 with its underline visible.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		private int mLastSelectId =1;
		public void onPageScrollStateChanged(int state) {
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		public void onPageSelected(int position) {
			if(mLastSelectId!=-1){
				switch (mLastSelectId) {
				case 0:
					findViewById(R.id.tab_active_bottom_line).setVisibility(View.GONE);
					break;
				case 1:
					findViewById(R.id.tab_profile_bottom_line).setVisibility(View.GONE);
					break;
				case 2:
					findViewById(R.id.tab_talk_bottom_line).setVisibility(View.GONE);
					break;
				}
			}
			
			mLastSelectId=position;
			switch (position) {
			case 0:
				findViewById(R.id.tab_active_bottom_line).setVisibility(View.VISIBLE);
				break;
			case 1:
				findViewById(R.id.tab_profile_bottom_line).setVisibility(View.VISIBLE);
				break;
			case 2:
				findViewById(R.id.tab_talk_bottom_line).setVisibility(View.VISIBLE);
				break;
			}
		}
	}
	
	/**
	 * RegisterManager callback. On register failure, or on unregistration whether it succeeds or
	 * fails, it unregisters this callback and finishes the screen on the UI thread. Other statuses
	 * are only logged.
	 */
	@Override
	public void registerstatus(final RegisterManager.REGISTER_STATUS status, final String message) {
		Log.d(TAG, "registerstatus status:"+status);
		switch (status) {
			case REGISTER_FAILED:
			case UNREGISTER_FAILED:
			case UNREGISTER_SUCCESS:
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						RegisterManager.getInstance().unRegisterCallback(PersonalActivity.this);
						finish();
					}
				});
				break;
		}
	}

}
