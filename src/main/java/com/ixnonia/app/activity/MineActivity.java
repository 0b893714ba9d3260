/*
 * Shows the signed-in user's profile tab: it builds the views, wires the row clicks, and then
 * loads the profile. A cached JSON reply is replayed if there is one. Otherwise a request with
 * code 1008 and the user's uid is sent, and the reply is parsed into the shared UserBasicInfo
 * singleton, cached when it parsed cleanly, and drawn into the header. A progress dialog covers
 * the network call and is stopped on every reply path. Row clicks open other screens, but only
 * once the singleton holds a real uid.
 */
package com.ixnonia.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvono.activity.BaseActivity;
import com.elvono.commonUtil.ImageUtil;
import com.elvono.commonUtil.MyLog;
import com.elvono.commonUtil.ProgressDiaglog;
import com.elvono.data.WebItemInfo;
import com.elvono.httputil.HttpUtil;
import com.loopj.android.http.TextHttpResponseHandler;
import com.markupartist.android.widget.ActionBar;
import com.ixnonia.app.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MineActivity extends BaseTabActivity implements View.OnClickListener{
	/**
	 * Cache key for the raw JSON reply; while an entry exists under it, loadPersonalData replays
	 * it and sends no request.
	 */
	public static final String CACHE_USERINFO = "user_detial_info_me";
	private ImageView mHeaderImageView;
	private TextView following_count_tv;
	private TextView timeline_tv;
	private TextView fans_count_tv;
	private TextView header_name_tv, header_mobile_tv;
	/**
	 * Points at the shared UserBasicInfo singleton, set at the start of loadPersonalData; analyze
	 * writes into it and setPersonalInfo reads from it.
	 */
	private UserBasicInfo mPersonalInfo;

	//未读粉丝数,带显示
	private TextView unReadFansCountTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_tab_personal);
		initView();
		initListener();
		// Runs after initView because setPersonalInfo writes into the views found there, and on
		// the cached path it does so synchronously.
		loadPersonalData();
	}

	public void loadPersonalData() {
		// Taken before either branch because the request body needs its uid and analyze writes the
		// parsed reply into it.
		mPersonalInfo = UserBasicInfo.getInstance();
		String saveCache = loadCache(CACHE_USERINFO);
		if (saveCache != null) {
			MyLog.v("BaseActivity", "loadPersonalData saveCache != null.");
			// The cached reply goes through the same parse as a fresh one, so a cached reply with
			// a non-zero err_code still shows the error dialog.
			analyze(saveCache);
			setPersonalInfo();
		} else {
			JSONObject jo = new JSONObject();
			try {
				jo.put("request_code", 1008);
				JSONObject data = new JSONObject();
				data.put("uid", mPersonalInfo.uid);
				jo.put("data", data);
			} catch (JSONException e) {
				e.printStackTrace();
				MyLog.v("BaseActivity", "loadData message error.");
				return;
			}
			String message = jo.toString();
			// Stopped in onFailure, in the non-200 branch, or inside analyze on each of its
			// returns.
			ProgressDiaglog.startProgressDialog(MineActivity.this);
			HttpUtil.doUserRequest(message,
					new TextHttpResponseHandler() {
						@Override
						public void onFailure(int statusCode, Header[] header, String responseString, Throwable throwable) {
							// Any exception from stopping the dialog or showing the error is only
							// logged, so the callback itself never throws.
							try {
								ProgressDiaglog.stopProgressDialog();
								BaseActivity.showError(MineActivity.this, R.string.load_failed, getString(R.string.waiting_from_web));
							} catch (Exception ex) {
								MyLog.d("BaseActivity", "error:" + ex);
							}
						}
						@Override
						public void onSuccess(int statusCode, Header[] header, String responseString) {
							// Any success status other than exactly 200 is handled like a failure
							// and nothing is parsed.
							if (statusCode != 200) {
								MyLog.v("BaseActivity", "[analyticJson] statusCode="+ statusCode);
								ProgressDiaglog.stopProgressDialog();
								BaseActivity.showError(MineActivity.this, R.string.load_failed, getString(R.string.waiting_from_web));
							} else {
								// Only a reply that analyze takes without an error is cached for
								// later loads to replay.
								if (analyze(responseString)) {
									saveToCache(CACHE_USERINFO, responseString);
								}
								// Runs even when analyze returned false, so the header shows
								// whatever fields analyze managed to set before failing, or the
								// earlier values.
								setPersonalInfo();
							}
						}
					});
		}
	}
	/**
	 * This writes into the shared UserBasicInfo in place. Optional keys that are absent or null
	 * keep their earlier values. A missing required key (id, birthday, keynote, signnote,
	 * avatar_normal, gendar, create_time, profession_type) throws into the catch, and fields
	 * assigned before it stay set. Returns true only when the reply had no error and parsed whole.
	 */
	private boolean analyze(String responseString) {
		try {
			MyLog.v("BaseActivity", "[analyticJson] responseString="+ responseString);
			JSONObject jo = new JSONObject(responseString);
			// A reply without err_code throws here and ends in the catch, which shows the error
			// and returns false.
			int result = jo.getInt("err_code");
			if (result != 0) {
				ProgressDiaglog.stopProgressDialog();
				MyLog.v("BaseActivity", "[analyticJson] errorcode:"+ jo.getInt("err_code")+ ",message:"+ jo.getString("err_msg"));
				BaseActivity.showError(MineActivity.this, R.string.load_failed, getString(R.string.waiting_from_web));
				return false;
			}else {
				ArrayList<UserBasicInfo.SelfExdInfo> selfExdList = new ArrayList<UserBasicInfo.SelfExdInfo>();
				// When data is absent or null nothing is changed, yet true is still returned, so
				// such a reply is cached as well.
				if (!jo.isNull("data")) {
					jo = jo.getJSONObject("data");
					if (!jo.isNull("credit")) {
						mPersonalInfo.credit = jo.getString("credit");
					}
					if (!jo.isNull("name")) {
						mPersonalInfo.userName = jo.getString("name");
					}
					mPersonalInfo.uid = jo.getString("id");
					mPersonalInfo.userBirthday = jo.getString("birthday");
					mPersonalInfo.userKeynote = jo.getString("keynote");
					mPersonalInfo.userSignname = jo.getString("signnote");
					if (!jo.isNull("live_city")) {
						mPersonalInfo.live_city = jo.getString("live_city");
						// The text "null" sent by the server is turned into a real null, so it is
						// not shown literally.
						if (mPersonalInfo.live_city != null&& mPersonalInfo.live_city.equals("null")) {
							mPersonalInfo.live_city = null;
						}
					}
					mPersonalInfo.userHeaderImageUrl = jo.getString("avatar_normal");
					mPersonalInfo.userGender = jo.getInt("gendar");
					mPersonalInfo.create_time = jo.getString("create_time");
					mPersonalInfo.profession_type = jo.getString("profession_type");
					if (!jo.isNull("email")) {
						mPersonalInfo.email = jo.getString("email");
					}
					if (!jo.isNull("graduated_school")) {
						mPersonalInfo.graduated_school = jo.getString("graduated_school");
					}
					if (!jo.isNull("realname")) {
						mPersonalInfo.userRealName = jo.getString("realname");
					}
					if (!jo.isNull("love_num")) {
						mPersonalInfo.like_people = jo.getInt("love_num");
					}
					if (!jo.isNull("status")) {
						mPersonalInfo.status = jo.getString("status");
					}
					if (!jo.isNull("tall")) {
						mPersonalInfo.tall = jo.getString("tall");
						if (mPersonalInfo.tall != null&& mPersonalInfo.tall.equals("null")) {
							mPersonalInfo.tall = null;
						}
					}
					if (!jo.isNull("home_city")) {
						mPersonalInfo.home_city = jo.getString("home_city");
					}
					if (!jo.isNull("live_city")) {
						mPersonalInfo.live_city = jo.getString("live_city");
					}
					if (!jo.isNull("profession_type")) {
						mPersonalInfo.profession_type = jo.getString("profession_type");
					}
					if (!jo.isNull("earn_money_per_month")) {
						mPersonalInfo.earn_money_per_month = jo.getString("earn_money_per_month");
					}
					if (!jo.isNull("earn_money_per_year")) {
						mPersonalInfo.earn_money_per_year = jo.getString("earn_money_per_year");
					}
					if (!jo.isNull("lat")) {
						mPersonalInfo.lat = jo.getString("lat");
					}
					if (!jo.isNull("lng")) {
						mPersonalInfo.lng = jo.getString("lng");
					}
					if (!jo.isNull("mobile")) {
						mPersonalInfo.mobile = jo.getString("mobile");
					}
					if (!jo.isNull("weibo")) {
						mPersonalInfo.weibo = jo.getString("weibo");
					}
					if (!jo.isNull("qq")) {
						mPersonalInfo.qq = jo.getString("qq");
					}
					if (!jo.isNull("weixin")) {
						mPersonalInfo.weixin = jo.getString("weixin");
					}
					if (!jo.isNull("weixin")) {
						mPersonalInfo.weixin = jo.getString("weixin");
					}
					if (!jo.isNull("is_request_zhenhun")) {
						mPersonalInfo.is_request_zhenhun = jo.getInt("is_request_zhenhun");
					}
					if (!jo.isNull("is_show_home")) {
						mPersonalInfo.is_show_home = jo.getInt("is_show_home");
					}
					// The reply's entries replace those selfIntroduceList held before.
					if (!jo.isNull("ext_data")) {
						UserBasicInfo.SelfExdInfo sei;
						JSONArray jsonArray = jo.getJSONArray("ext_data");
						// The old list is cleared only when ext_data is present; without it the
						// earlier entries stay.
						mPersonalInfo.selfIntroduceList.clear();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject data = (JSONObject) jsonArray.opt(i);
							// 防止后台数据是错误的
							if (data.isNull("attr_name")
									|| data.isNull("attr_value")) {
								continue;
							}
							sei = new UserBasicInfo.SelfExdInfo();
							sei.attr_name = data.getString("attr_name");
							sei.attr_value = data.getString("attr_value");
							mPersonalInfo.selfIntroduceList.add(sei);
						}
					}
				}
				// Reached only on a full parse; the error branch and the catch each stop the
				// dialog themselves.
				ProgressDiaglog.stopProgressDialog();
				return true;
			}
		} catch (JSONException e) {
			ProgressDiaglog.stopProgressDialog();
			e.printStackTrace();
			BaseActivity.showError(MineActivity.this, R.string.load_failed, getString(R.string.waiting_from_web));
			return false;
		}
	}

	private void setPersonalInfo() {
		// A bitmap already in memory takes precedence over the URL and is scaled with the bounds
		// 240 and 160. If both are null, the image view keeps its current picture.
		if (mPersonalInfo.userHeaderImage != null) {
			mHeaderImageView.setImageBitmap(ImageUtil.getSmallBitmapEx(mPersonalInfo.userHeaderImage, 3*80, 2*80));
		} else if (mPersonalInfo.userHeaderImageUrl != null) {
			// Appends a query to the avatar URL asking for a 160 by 160 image before handing it to
			// the image loader.
			ImageLoader.getInstance().displayImage(mPersonalInfo.userHeaderImageUrl+"?imageView2/1/w/"+80*2+"/h/"+80*2, mHeaderImageView);
		}
		header_name_tv.setText(mPersonalInfo.userName);
		// The view named for the mobile number is filled with the signature note.
		header_mobile_tv.setText(mPersonalInfo.userSignname);
	}

	/**
	 * Must run after setContentView, since every lookup here reads the layout set there.
	 */
	protected void initView() {
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle(getString(R.string.title_mine));
		mHeaderImageView = (ImageView) findViewById(R.id.avator);
		following_count_tv = (TextView) findViewById(R.id.following_count_tv);
		timeline_tv = (TextView) findViewById(R.id.timeline_tv);
		fans_count_tv = (TextView) findViewById(R.id.fans_count_tv);
		header_name_tv = (TextView) findViewById(R.id.header_name_tv);
		header_mobile_tv = (TextView) findViewById(R.id.header_mobile_tv);
		unReadFansCountTV = (TextView) findViewById(R.id.unReadFansCountTV);
	}
	protected void initListener() {
		findViewById(R.id.following_ll).setOnClickListener(this);
		findViewById(R.id.fans_ll).setOnClickListener(this);
		findViewById(R.id.timeline_cell_ll).setOnClickListener(this);
		findViewById(R.id.myinfo_ll).setOnClickListener(this);
		findViewById(R.id.mine_ll).setOnClickListener(this);
		findViewById(R.id.care_manager).setOnClickListener(this);
		findViewById(R.id.date_manager).setOnClickListener(this);
		findViewById(R.id.write_story).setOnClickListener(this);
		findViewById(R.id.setting_ll).setOnClickListener(this);
	}


	@Override
	public void onClick(View view) {
		// Every row click is ignored while the singleton's uid still equals DEFAULAT_ID.
		if (UserBasicInfo.getInstance().uid == UserBasicInfo.DEFAULAT_ID)
			return;
		Intent i = null;
		switch (view.getId()) {
			// 个人信息
			case R.id.mine_ll:
				i = new Intent(this, PersonalActivity.class);
				startActivity(i);
				break;
			case R.id.following_ll:
				// The users I follow are the first tab of the cared-users screen.
				i = new Intent(this, CareUserManagerActivity.class);
				startActivity(i);
				break;
			case R.id.myinfo_ll:
				Intent intent = new Intent(this,MinePersonalInfoDetailActivity.class);
				startActivity(intent);
				break;
			case R.id.write_story:
				Intent writestory = new Intent(this,WriteTimeLineActivity.class);
				startActivity(writestory);
				break;
			// Opens the same screen as the following_ll row.
			case R.id.care_manager:
				Intent caremanager = new Intent(this,CareUserManagerActivity.class);
				startActivity(caremanager);
				break;
			case R.id.date_manager:
				Intent datemanager = new Intent(this, DateManagerActivity.class);
				startActivity(datemanager);
				break;
			case R.id.setting_ll:
				// Opens the in-app browser; the page title and address travel in a WebItemInfo
				// under the "detail_info" key.
				intent = new Intent(context, WebBrowserActivity.class);
				Bundle bundle = new Bundle();
				WebItemInfo iteminfo = new WebItemInfo(
						getString(R.string.personal_tab_contact),
						"http://contact.example/index_inner.php?s=/Index/contact");
				bundle.putSerializable("detail_info", iteminfo);
				intent.putExtras(bundle);
				context.startActivity(intent);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// 改变未读粉丝数
	private void checkUnReadFansCount(int unReadActionCount) {
		// The count is shown as text; for example, 3 gives "3" and a visible badge.
		unReadFansCountTV.setText("" + unReadActionCount);
		// A count of 0 makes the view INVISIBLE, so it still takes up its layout space.
		unReadFansCountTV.setVisibility(unReadActionCount == 0 ? View.INVISIBLE : View.VISIBLE);
	}
}
