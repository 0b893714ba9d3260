/*
 * Shows the signed-in user's profile tab and routes taps on its rows to other screens. When the
 * view is created, it inflates the layout, binds the header views and click targets, and fills the
 * header from the shared UserBasicInfo singleton. The data comes from a cached reply stored under
 * CACHE_USERINFO, or, when no cache exists, from a network request that shows a progress dialog
 * until the reply is handled. Both paths feed the reply text to analyze, which copies it into the
 * singleton, and then to setPersonalInfo, which draws the avatar, name and sign note.
 */
package star.yx.tabview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.ixnonia.app.activity.CareUserManagerActivity;
import com.ixnonia.app.activity.DateManagerActivity;
import com.ixnonia.app.activity.MinePersonalInfoDetailActivity;
import com.ixnonia.app.activity.PersonalActivity;
import com.ixnonia.app.activity.WebBrowserActivity;
import com.ixnonia.app.activity.WriteTimeLineActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as one tab page: ITabClickListener supplies getFragment, onMenuItemClick and fetchData, and
 * the fragment handles its own row clicks through View.OnClickListener.
 */
public class ProfileFragment extends BaseFragment implements ITabClickListener, View.OnClickListener {

	public static String TAG = "ProfileFragment";
	Context context = null;
	View mainView = null;
	private ImageView mHeaderImageView;
	private TextView header_name_tv;
	private TextView header_mobile_tv;
	private TextView following_count_tv;
	private TextView timeline_tv;
	private TextView fans_count_tv;
	private TextView unReadFansCountTV;

	/**
	 * Points at the UserBasicInfo singleton once loadPersonalData has run; analyze and
	 * setPersonalInfo dereference it, so they rely on that call coming first.
	 */
	private UserBasicInfo mPersonalInfo;
	/**
	 * Key under which the raw reply text is passed to saveToCache and read back by loadCache.
	 */
	public static final String  CACHE_USERINFO = "user_detial_info_me";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Order matters: the views must be bound before loadPersonalData, because a cache hit
		// calls setPersonalInfo synchronously, before the view is even returned.
		mainView = inflater.inflate(R.layout.activity_mine_tab_personal, container, false);
		context = this.getActivity();
		initView();
		initListener();
		loadPersonalData();
		return mainView;
	}

	@Override
	public void onMenuItemClick() {
	}

	@Override
	public BaseFragment getFragment() {
		return this;
	}

	/**
	 * Left empty; loading happens in onCreateView through loadPersonalData instead.
	 */
	@Override
	public void fetchData() {
	}

    public void loadPersonalData() {
		// The request sends the uid that the singleton already holds, so it must be set before
		// this tab loads.
		mPersonalInfo = UserBasicInfo.getInstance();
        String saveCache = loadCache(CACHE_USERINFO);
        // On a cache hit no request is sent, so the header shows the stored reply rather than
        // fresh server data.
        if (saveCache != null) {
			MyLog.v(TAG, "loadPersonalData saveCache != null.");
            analyze(saveCache);
            setPersonalInfo();
        }else {
            //saveCache == null
            JSONObject rootObject = new JSONObject();
            try {
                // The request body comes out as {"request_code":1008,"data":{"uid":<uid>}}.
                rootObject.put("request_code", 1008);
                JSONObject dataObject = new JSONObject();
                dataObject.put("uid",mPersonalInfo.uid);
                rootObject.put("data", dataObject);
            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.v(TAG, "loadData message error.");
                // Returning here happens before the progress dialog is started, so there is
                // nothing to close.
                return;
            }

            String json = rootObject.toString();
            // Every outcome closes this dialog: onFailure, the non-200 branch, or analyze on its
            // error, success and JSONException paths.
            ProgressDiaglog.startProgressDialog(context);
            HttpUtil.doUserRequest(json, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // The catch keeps an exception thrown while showing the error, such as
                    // getString on a fragment no longer attached to its activity, from escaping
                    // the callback.
                    try {
                        ProgressDiaglog.stopProgressDialog();
                        BaseActivity.showError(context, R.string.load_failed, getString(R.string.waiting_from_web));
                    } catch (Exception ex) {
                        MyLog.d(TAG, "error:" + ex);
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    // Success is only a status of exactly 200; any other status reaching here is
                    // treated like a failed load.
                    if (statusCode != 200) {
                        MyLog.v(TAG, "[analyticJson] statusCode=" + statusCode);
                        ProgressDiaglog.stopProgressDialog();
                        BaseActivity.showError(context, R.string.load_failed, context.getString(R.string.waiting_from_web));
                    }else {
                        // Only a reply that parses without error is stored, so the next load reads
                        // this same text from the cache instead of sending the request again.
                        if (analyze(responseString)) {
                            saveToCache(CACHE_USERINFO,
                                    responseString);
                        }
                        // This runs even when analyze returned false, so the header then shows
                        // whatever the singleton already held.
                        setPersonalInfo();
                    }
                }
            });
        }
	}

	/**
	 * Writes straight into the UserBasicInfo singleton, so other screens see these values. A
	 * non-zero err_code shows an error and leaves the fields untouched. Returns true only when the
	 * reply was read without error.
	 */
	private boolean analyze(String responseString) {
        try {
            MyLog.v(TAG, "[analyticJson] responseString=" + responseString);
            JSONObject rootObject = new JSONObject(responseString);
            // A missing err_code makes getInt throw, which lands in the JSONException branch below
            // rather than this one.
            if (rootObject.getInt("err_code") != 0) {
                ProgressDiaglog.stopProgressDialog();
                MyLog.v(TAG, "[analyticJson] errorcode:" + rootObject.getInt("err_code") + ",message:" + rootObject.getString("err_msg"));
                BaseActivity.showError(context, R.string.load_failed, context.getString(R.string.waiting_from_web));
            } else {
                // A reply with no data object still counts as success and returns true, so it gets
                // cached with nothing copied.
                if (!rootObject.isNull("data")) {
                    JSONObject jo = rootObject.getJSONObject("data");

                    if (!jo.isNull("credit")) {
                        mPersonalInfo.credit = jo.getString("credit");
                    }

                    if (!jo.isNull("name")) {
                        mPersonalInfo.userName = jo.getString("name");
                    }
                    // These four keys are read with no isNull check. If one is missing, getString
                    // throws and control jumps to the catch, leaving credit and name already
                    // overwritten while the later fields keep their old values.
                    mPersonalInfo.uid = jo.getString("id");
                    mPersonalInfo.userBirthday = jo.getString("birthday");
                    mPersonalInfo.userKeynote = jo.getString("keynote");
                    mPersonalInfo.userSignname = jo.getString("signnote");
                    if (!jo.isNull("live_city")) {
                        mPersonalInfo.live_city = jo.getString("live_city");
                        // The server may send the literal text "null", so it is turned into a real
                        // null here.
                        if (mPersonalInfo.live_city != null && mPersonalInfo.live_city.equals("null")) {
                            mPersonalInfo.live_city = null;
                        }
                    }

                    mPersonalInfo.userHeaderImageUrl = jo.getString("avatar_normal");
                    // The gender is stored as an int read from the key spelled "gendar"; a
                    // non-numeric value throws JSONException.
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
                        // Same rule as live_city: the text "null" becomes a real null.
                        if (mPersonalInfo.tall != null && mPersonalInfo.tall.equals("null")) {
                            mPersonalInfo.tall = null;
                        }
                    }

                    if (!jo.isNull("home_city")) {
                        mPersonalInfo.home_city = jo.getString("home_city");
                    }

                    if (!jo.isNull("live_city") && !jo.getString("live_city").equals("null")) {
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



                    // 自我介绍
                    if (!jo.isNull("ext_data")) {
                        // Only entries with both attr_name and attr_value are kept. The list is
                        // cleared first, so a reload does not add the same entries again.
                        mPersonalInfo.selfIntroduceList.clear();
                        // getJSONArray throws if ext_data is present but not an array, which ends
                        // the parse in the catch.
                        JSONArray jsonArray = jo.getJSONArray("ext_data");
                        for(int i = 0; i < jsonArray.length(); i++) {
                            JSONObject data = (JSONObject)jsonArray.opt(i);
                            if (!data.isNull("attr_name") && !data.isNull("attr_value")) {
                                UserBasicInfo.SelfExdInfo info = new UserBasicInfo.SelfExdInfo();
								info.attr_name = data.getString("attr_name");
								info.attr_value = data.getString("attr_value");
                                mPersonalInfo.selfIntroduceList.add(info);
                            }
                        }

                    }
                }
                // Reached on the success path, which closes the dialog because no error message is
                // shown.
                ProgressDiaglog.stopProgressDialog();
                return true;
            }
        } catch (JSONException e) {
            // Any JSONException closes the dialog and shows the load error, then falls through to
            // return false so the reply is not cached.
            ProgressDiaglog.stopProgressDialog();
            e.printStackTrace();
            BaseActivity.showError(context, R.string.load_failed, context.getString(R.string.waiting_from_web));
        }
        return false;
    }

	private void setPersonalInfo() {
		// A bitmap already held in the singleton wins over the URL, so no download happens when
		// one is present.
		if (mPersonalInfo.userHeaderImage != null) {
			mHeaderImageView.setImageBitmap(ImageUtil.getSmallBitmapEx(mPersonalInfo.userHeaderImage, 240, 160));
		} else {
			if (mPersonalInfo.userHeaderImageUrl != null) {
                // Appends a resize query for a 160 by 160 image; with neither a bitmap nor a URL,
                // the image view is left unchanged.
                ImageLoader.getInstance().displayImage(mPersonalInfo.userHeaderImageUrl + "?imageView2/1/w/160/h/160", mHeaderImageView);
			}
		}

		header_name_tv.setText(mPersonalInfo.userName);
		// The view named for mobile shows userSignname, not a phone number.
		header_mobile_tv.setText(mPersonalInfo.userSignname);
	}


	/**
	 * Looks up the action bar and header views in mainView, so it needs onCreateView to have
	 * inflated the layout first.
	 */
	protected void initView() {
		ActionBar actionBar = (ActionBar)mainView.findViewById(R.id.actionbar);
		actionBar.setTitle(getString(R.string.title_mine));
		mHeaderImageView = (ImageView)mainView.findViewById(R.id.avator);
		following_count_tv = (TextView)mainView.findViewById(R.id.following_count_tv);
		timeline_tv = (TextView)mainView.findViewById(R.id.timeline_tv);
		fans_count_tv = (TextView)mainView.findViewById(R.id.fans_count_tv);
		header_name_tv = (TextView)mainView.findViewById(R.id.header_name_tv);
		header_mobile_tv = (TextView)mainView.findViewById(R.id.header_mobile_tv);
		unReadFansCountTV = (TextView)mainView.findViewById(R.id.unReadFansCountTV);
	}

	/**
	 * Every registered row shares the one onClick handler below, which tells the rows apart by
	 * view id.
	 */
	protected void initListener() {
		mainView.findViewById(R.id.following_ll).setOnClickListener(this);
		mainView.findViewById(R.id.fans_ll).setOnClickListener(this);
		mainView.findViewById(R.id.timeline_cell_ll).setOnClickListener(this);
		mainView.findViewById(R.id.myinfo_ll).setOnClickListener(this);

		mainView.findViewById(R.id.mine_ll).setOnClickListener(this);
		mainView.findViewById(R.id.care_manager).setOnClickListener(this);
		mainView.findViewById(R.id.date_manager).setOnClickListener(this);
		mainView.findViewById(R.id.write_story).setOnClickListener(this);
		mainView.findViewById(R.id.setting_ll).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Taps are ignored while the singleton's uid is the DEFAULAT_ID value. The comparison is
		// with ==, so it matches only that same object, not an equal string.
		if (UserBasicInfo.getInstance().uid == UserBasicInfo.DEFAULAT_ID) {
			return;
		}
		Intent i = null;
		switch (v.getId()) {
		case R.id.mine_ll:
			i = new Intent(context, PersonalActivity.class);
			startActivity(i);
			break;
		case R.id.following_ll:
			// following_ll and care_manager both open CareUserManagerActivity.
			i = new Intent(context, CareUserManagerActivity.class);
			startActivity(i);
			break;
		case R.id.myinfo_ll:
			Intent i1 = new Intent(context, MinePersonalInfoDetailActivity.class);
			startActivity(i1);
			break;
		case R.id.write_story:
			i1 = new Intent(context, WriteTimeLineActivity.class);
			startActivity(i1);
			break;
		case R.id.care_manager:
			i1 = new Intent(context, CareUserManagerActivity.class);
			startActivity(i1);
			break;
		case R.id.date_manager:
			i1 = new Intent(context, DateManagerActivity.class);
			startActivity(i1);
			break;
		case R.id.setting_ll:
			// The web screen receives a WebItemInfo with a title and a page address as a
			// Serializable extra under detail_info. It is started through context rather than
			// through the fragment's own startActivity.
			Intent myIntent = new Intent(context,WebBrowserActivity.class);
			Bundle d = new Bundle();
			WebItemInfo iteminfo = new WebItemInfo(getString(R.string.personal_tab_contact), "http://site.example/index_inner.php?s=/Index/contact");
			d.putSerializable("detail_info",iteminfo);
			myIntent.putExtras(d);
			context.startActivity(myIntent);
		break;
		default:
			break;
		}
	}

	/**
	 * Shows the count as text and hides the badge at zero, for example 3 shows "3" while 0 sets
	 * "0" but makes it INVISIBLE, so its layout space stays.
	 */
	private void checkUnReadFansCount(int unReadActionCount) {
		unReadFansCountTV.setText("" + unReadActionCount);
		unReadFansCountTV.setVisibility(unReadActionCount == 0 ? View.INVISIBLE : View.VISIBLE);
	}
}
