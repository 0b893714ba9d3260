/*
 * Shows two tabbed lists of users for the signed-in uid, one loaded with request code 1011 and
 * type 0, the other with 1012 and type 1, and opens a user's personal page when a row is tapped.
 * initView builds both pages and their adapters, then loadData fills the first tab and, once that
 * has data from cache or a 200 reply, the second. Every reply goes through parseJson, which
 * appends UserBasicInfo rows to mAllList1 or mAllList2 and sets that list's end flag. loadNextPage
 * pages the selected tab through loadNextPageFromHttp, which reads a per-page cache before asking
 * the server.
 */
package com.ixnonia.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.allthelucky.common.view.ViewPagerIndicatorView;
import com.elvono.activity.BaseActivity;
import com.elvono.commonUtil.MyLog;
import com.elvono.commonUtil.ProgressDiaglog;
import com.elvono.httputil.HttpUtil;
import com.loopj.android.http.TextHttpResponseHandler;
import com.markupartist.android.widget.ActionBar;
import com.ixnonia.app.R;
import com.ixnonia.app.adapter.ManagerCareUserListViewAdapter;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;
import com.yalantis.contextmenu.lib.interfaces.OnMenuItemClickListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CareUserManagerActivity extends BaseActivity implements View.OnClickListener,OnMenuItemClickListener {
	private final String TAG = "CareUserManagerActivity";
	private ManagerCareUserListViewAdapter adapter0;
	private ManagerCareUserListViewAdapter adapter1;
	private ViewPagerIndicatorView mViewPagerIndicatorView;
	private View page0;
	private View page1;
	private ListView userList0;
	private ListView userList1;

	/**
	 * Cache keys for the first, page-less reply of each tab; loadData reads and writes them.
	 */
	private String CACHE_USERINFO_HOME_1 = "care_user_info_1";
	private String CACHE_USERINFO_HOME_2 = "care_user_info_2";
	/**
	 * Prefix for per-page cache keys, followed by type and page number, e.g. type 0 page 2 gives
	 * home_care_user_cache_info_02.
	 */
	private String CACHE_USERINFO_HOME_PAGE ="home_care_user_cache_info_" ;
	
	/**
	 * Backing lists handed to adapter0 and adapter1. parseJson picks which end flag to set by
	 * comparing the list reference with mAllList1, so these fields must not be reassigned.
	 */
	ArrayList<UserBasicInfo> mAllList1 = new ArrayList<UserBasicInfo>();
	ArrayList<UserBasicInfo> mAllList2 = new ArrayList<UserBasicInfo>();
	
	/**
	 * Last page fetched per tab. They start at 1 because loadData's request carries no page
	 * number, so the first loadNextPage asks for page 2; a failed page request steps the counter
	 * back.
	 */
	private int mCurrListPage1 = 1;
	private int mCurrListPage2 = 1;
	
	/**
	 * Set by parseJson on error 10006 or on a reply shorter than PER_PAGE_MAX_COUNT; nothing in
	 * this class clears them, so once set that tab stops paging.
	 */
	private boolean mPage1NoData = false;
	private boolean mPage2NoData = false;
	
	/**
	 * A reply with fewer rows than this is taken as the last page: 13 rows marks the tab as ended,
	 * while 20 leaves it open.
	 */
	private final int PER_PAGE_MAX_COUNT = 20;
	  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_careuser_manager_layout);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setHomeAction(new ActionBar.IntentAction(this, HomeActivity
				.createIntent(this), R.drawable.ic_title_home_default));
						
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		actionBar.setTitle(getString(R.string.care_user));		
		
		initView();
	}

	private void initView() {
		
		page0 = LayoutInflater.from(CareUserManagerActivity.this).inflate(R.layout.careuser_ctivity_home_pager_0, null);
		page1 = LayoutInflater.from(CareUserManagerActivity.this).inflate(R.layout.careuser_ctivity_home_pager_1, null);

		// LinkedHashMap keeps insertion order, so page0 is handed to setupLayout first;
		// loadNextPage treats selected index 0 as page0's list.
		Map<String, View> map = new LinkedHashMap<String, View>();
		map.put("我关注的", page0);
		map.put("关注我的", page1);

		mViewPagerIndicatorView = (ViewPagerIndicatorView) this
				.findViewById(R.id.viewpager_indicator_view);
		mViewPagerIndicatorView.setupLayout(map);
		
		// Both adapters must exist before loadData, because cached replies are pushed into them
		// synchronously.
		initListView(page0);
		initListView(page1);
		loadData(false);
		
	}

	private void initListView(View page) {
		
		// Pages are told apart by reference; any view other than page0 is set up as the second
		// tab. Adapters start with null data until loadData calls setData.
		if(page == page0) {
			userList0 = (ListView) page.findViewById(R.id.home_list);
			adapter0 = new ManagerCareUserListViewAdapter(CareUserManagerActivity.this, null);
			userList0.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					// The click position indexes adapter0, so the tapped row's UserBasicInfo is
					// what PersonalActivity receives.
					PersonalActivity.launch(CareUserManagerActivity.this,
							(UserBasicInfo) adapter0
							.getItem(arg2));
				}
			});
			userList0.setAdapter(adapter0);
			userList0.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			adapter0.notifyDataSetChanged();

		} else {
			userList1 = (ListView) page.findViewById(R.id.home_list);
			adapter1 = new ManagerCareUserListViewAdapter(CareUserManagerActivity.this, null);
			userList1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					MyLog.v(TAG,"SELECT id:"+arg2);

					PersonalActivity.launch(CareUserManagerActivity.this,
							(UserBasicInfo) adapter1
							.getItem(arg2));
				}
			});
			
			userList1.setAdapter(adapter1);
			userList1.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			adapter1.notifyDataSetChanged();
		} 
	}

	public static Intent createIntent(Context context) {
		Intent i = new Intent(context, CareUserManagerActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing instance of this
		// activity in the task instead of stacking another copy.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return i;
	}
	
	// Loads the first tab (type 0), then chains into the second tab (type 1); cached responses are used when present.
	private void loadData(boolean selectTab2) {
		
		if(selectTab2) {
			// A cached reply is shown with no network request, so this tab is not refreshed while
			// the cache entry exists.
			String response = loadCache(CACHE_USERINFO_HOME_2);
			if (response != null) {
				MyLog.v(TAG,  "loadPersonalData"+" saveCache != null.");
				
				mAllList2.clear();
				parseJson(response,mAllList2);
				if (mAllList2 != null && mAllList2.size() > 0) {
					adapter1.setData(mAllList2);
				}	
			} else {
				mAllList2.clear();
				JSONObject rootObject = new JSONObject();
				try {
					rootObject.put("request_code",
							1012);
					JSONObject dataObject = new JSONObject();
					dataObject.put("uid", UserBasicInfo.getInstance().uid);
					dataObject.put("type", 1);
					rootObject.put("data", dataObject);
				} catch (JSONException e) {
					e.printStackTrace();
					MyLog.v(TAG,
							  "loadData"+" message error.");
					return;
				}
						
				String message = rootObject
						.toString();
				HttpUtil.doUserRequest(message, new TextHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						showError(R.string.load_failed,getString(R.string.waiting_from_web));
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						if(statusCode != 200) {
							MyLog.v(TAG,  "[analyticJson]"+" statusCode="+statusCode);
							showError(R.string.load_failed,getString(R.string.waiting_from_web));
						} else {
							mAllList2.clear();
							parseJson(responseString,mAllList2);
							// The reply is cached only when it yielded at least one user, so an
							// empty or refused reply is requested again on the next load.
							if (mAllList2 != null && mAllList2.size() > 0) {
								adapter1.setData(mAllList2);
								
								saveToCache(CACHE_USERINFO_HOME_2,responseString); 
							}		
		 					
		 					ProgressDiaglog.stopProgressDialog();		
		 				
						}
					}
				});
			}	
		} else {
			String response = loadCache(CACHE_USERINFO_HOME_1);
			// Same cache rule as the second tab; a hit here still goes on to load the second tab.
			if (response != null) {
				MyLog.v(TAG,  "loadPersonalData"+" saveCache != null.");
				
				mAllList1.clear();
				parseJson(response,mAllList1);
				if (mAllList1 != null && mAllList1.size() > 0) {
					adapter0.setData(mAllList1);
				}	
				
				// Chaining from here means the second tab loads only after the first tab's data is
				// in place.
				loadData(true);
				
			} else {
				mAllList1.clear();
				JSONObject rootObject = new JSONObject();
				try {
					rootObject.put("request_code",
							1011);
					JSONObject dataObject = new JSONObject();
					dataObject.put("uid", UserBasicInfo.getInstance().uid);
					dataObject.put("type", 0);
					rootObject.put("data", dataObject);
				} catch (JSONException e) {
					e.printStackTrace();
					MyLog.v(TAG,
							  "loadData"+" message error.");
					return;
				}
						
				String message = rootObject
						.toString();
				
				// The dialog covers the first-tab request and is stopped in each callback branch
				// below.
				ProgressDiaglog.startProgressDialog(context);
				
				HttpUtil.doUserRequest(message, new TextHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						ProgressDiaglog.stopProgressDialog();	
						
						showError(R.string.load_failed,getString(R.string.waiting_from_web));
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						if(statusCode != 200) {
							MyLog.v(TAG,  "[analyticJson]"+" statusCode="+statusCode);
							ProgressDiaglog.stopProgressDialog();	
							
							showError(R.string.load_failed,getString(R.string.waiting_from_web));
						} else {
							mAllList1.clear();
		 					
		 					parseJson(responseString,mAllList1);
		 					if (mAllList1 != null && mAllList1.size() > 0) {
		 						adapter0.setData(mAllList1);
		 						
		 						saveToCache(CACHE_USERINFO_HOME_1,responseString); 
		 					}		
		 					
		 					ProgressDiaglog.stopProgressDialog();		
		 					// Only a 200 reply leads on to the second tab; on failure or any other
		 					// status the second tab stays empty.
		 					loadData(true);
						}
					}
				});
			}		
    	}
	}
	
	
	@Override
	public void onClick(View v) {
	
	}
	
	/**
	 * Appends parsed users to allList without clearing it and returns the same list, or null when
	 * the reply carries an error code or does not parse. Failures surface only through showError,
	 * never as an exception.
	 */
	private ArrayList<UserBasicInfo> parseJson(String responseString, ArrayList<UserBasicInfo> allList) {
		try {
			MyLog.v(TAG,  "[analyticJson]"+" responseString="+responseString);
			JSONObject rootObject = new JSONObject(responseString);
			// Any non-zero err_code returns null before a single row is added.
			if(rootObject.getInt("err_code") != 0) {
				// 10006: no more data
				if (10006 == rootObject
						.getInt("err_code")) {
					// The flag is chosen by list identity: mAllList1 sets the first tab's flag,
					// any other list the second's.
					if(allList == mAllList1) {
						mPage1NoData = true;
					} else {
						mPage2NoData = true;
					}
					
				} else if (10001 == rootObject
						.getInt("err_code")) {
					showError(R.string.token_error,getString(R.string.waiting_from_web));
				} else {
					MyLog.v(TAG,  "[analyticJson]"+" errorcode:"
							+ rootObject.getInt("err_code")
							+ ",message:"
							+ rootObject.getString("err_msg"));
					showError(R.string.load_failed,getString(R.string.waiting_from_web));
				}
				return null;
			} else {				
					// data
					if (!rootObject.isNull("data")) {

						JSONArray jsonArray = rootObject
								.getJSONArray("data");
						JSONObject jo = null;
						// Keys read behind isNull checks are optional; the others are required,
						// and a missing one throws JSONException, which the catch below turns into
						// a load error.
						for (int i = 0; i < jsonArray
								.length(); i++) {
							jo = (JSONObject) jsonArray
									.opt(i);

							UserBasicInfo user = new UserBasicInfo();

							if (!jo.isNull("name")) {
								user.userName = jo.getString("name");
							}
							user.uid = jo.getString("id");
							
							// When both are present, realname overrides name as the shown
							// userName.
							if (!jo.isNull("realname")) {
								user.userName = jo.getString("realname");
							}
							
							if (!jo.isNull("love_num")) {
								user.like_people = jo.getInt("love_num");
							}
							
							user.userBirthday = jo
									.getString("birthday");
							user.userKeynote = jo
									.getString("keynote");
							user.userSignname = jo
									.getString("signnote");
							
							if (!jo.isNull("live_city")) {
								user.live_city = jo
									.getString("live_city");
							}
							
							user.userHeaderImageUrl = jo
									.getString("avatar_normal");

							user.userGender = jo.getInt("gendar");
							user.create_time = jo.getString("create_time");
							user.profession_type = jo.getString("profession_type");
							
							allList.add(user);
						}
						
						// Example: a page of 13 rows marks its list as ended, so later
						// loadNextPage calls for that tab do nothing.
						if (jsonArray.length() < PER_PAGE_MAX_COUNT) {
							if(allList == mAllList1) {
								mPage1NoData = true;
							} else {
								mPage2NoData = true;
							}
						}	
					}
				}
			
			} catch (JSONException e) {
			// Rows appended before the failing entry stay in allList even though null is returned.
			e.printStackTrace();
			showError(R.string.load_failed,getString(R.string.waiting_from_web));
			return null;
		}
		
		return allList;
	}


	@Override
	public void onMenuItemClick(View clickedView, int position) {

	}
	
	public void loadNextPage() {
		// The selected tab decides which list pages; the counter is incremented before the
		// request, so it already names the page being fetched.
		if(mViewPagerIndicatorView.getCurrSelected() == 0) {
			if(!mPage1NoData) {
				loadNextPageFromHttp(0,++mCurrListPage1);
			}
		} else {
			if(!mPage2NoData) {
				loadNextPageFromHttp(1,++mCurrListPage2);
			}
		}
	}
	
	private void loadNextPageFromHttp(int type,int page) {
		
		// Example key for type 1 page 3: home_care_user_cache_info_13. A hit appends the cached
		// rows and sends no request.
		String response = loadCache(CACHE_USERINFO_HOME_PAGE+type+page);
		if (response != null) {
			MyLog.v(TAG,  "loadAdvData"+" saveCache != null.");
			// The list follows the selected tab rather than type; loadNextPage calls this
			// synchronously for that same tab, so the two agree.
			if(mViewPagerIndicatorView.getCurrSelected() == 0) {
				parseJson(response,mAllList1);
				adapter0.notifyDataSetChanged();
			} else {
				parseJson(response,mAllList2);
				adapter1.notifyDataSetChanged();
			}
			
		} else {
			JSONObject rootObject = new JSONObject();
			try {
				// Request codes match loadData's: 1011 for type 0, 1012 for type 1, now with a
				// page number added.
				rootObject.put("request_code",
						type == 0 ? 1011 : 1012);
				JSONObject dataObject = new JSONObject();
				dataObject.put("uid", UserBasicInfo.getInstance().uid);
				dataObject.put("type", type);
				dataObject.put("page", page);
				
				rootObject.put("data", dataObject);
			} catch (JSONException e) {
				e.printStackTrace();
				MyLog.v(TAG,
						  "loadData"+" message error.");
				return;
			}
					
			String message = rootObject
					.toString();
			
			// The dialog is stopped in every callback branch, including both error paths.
			ProgressDiaglog.startProgressDialog(context);
		
			HttpUtil.doUserRequest(message, new TextHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					MyLog.v(TAG,  "loadAdvData"+" error:"+statusCode);
					// The page was not loaded, so the next call asks for it again.
					if(type == 0) {
						mCurrListPage1--;
					} else {
						mCurrListPage2--;
					}
					ProgressDiaglog.stopProgressDialog();	
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					// A non-200 status is handled like a failure: the page counter is stepped back
					// so the same page is asked for again.
					if (statusCode != 200) {
						MyLog.v(TAG,  "loadAdvData"+" error:"+statusCode);
						if(type == 0) {
							mCurrListPage1--;
						} else {
							mCurrListPage2--;
						}
						ProgressDiaglog.stopProgressDialog();	

					} else {
						// The target list is the one of the type the request was sent with, whichever
						// tab is selected when the response arrives. Only a reply without an error
						// is cached and shown: a refresh after a refused page would show the last
						// row again, which asks for the next page at once.
						if(type == 0) {
							if(parseJson(responseString,mAllList1) != null) {
								saveToCache(CACHE_USERINFO_HOME_PAGE+type+page,responseString); 
								adapter0.notifyDataSetChanged();
							}
						} else {
							if(parseJson(responseString,mAllList2) != null) {
								saveToCache(CACHE_USERINFO_HOME_PAGE+type+page,responseString); 
								adapter1.notifyDataSetChanged();
							}
						}
	 					ProgressDiaglog.stopProgressDialog();	
	 				}
				}
			});
		}		
	}

}
