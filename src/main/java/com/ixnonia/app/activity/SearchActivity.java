/*
 * Searches users by keyword with server-side paging and shows the results in a list. A search from
 * the SearchView resets the paging state and calls loadNextPage, which requests page mCurrPage
 * through HttpUtil.searchUser. parseJson appends each returned user to mAllList, and the adapter
 * is handed that accumulated list. Further loads stop once mPage1NoData is set, which happens on
 * error code 10006, a zero lists_count or a short page. Tapping a row opens that user's
 * PersonalActivity.
 */
package com.ixnonia.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvono.activity.BaseActivity;
import com.elvono.commonUtil.MyLog;
import com.elvono.commonUtil.ProgressDiaglog;
import com.elvono.httputil.HttpUtil;
import com.loopj.android.http.TextHttpResponseHandler;
import com.markupartist.android.widget.ActionBar;
import com.ixnonia.app.R;
import com.ixnonia.app.adapter.ManagerCareUserListViewAdapter;
import com.ixnonia.app.view.SearchView;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity implements SearchView.SearchViewListener {
	SearchView mSearchView;
	/**
	 * Holds every user loaded so far for the current keyword across pages; onSearch clears it.
	 */
	ArrayList<UserBasicInfo> mAllList = new ArrayList<UserBasicInfo>();
	int mCurrPage = 1;
	/**
	 * Keeps the first loadNextPage after a search from incrementing, so the first request is for
	 * page 1.
	 */
	boolean mFirstSearch = true;
	/**
	 * Despite its name, this is set whenever the server indicates there are no more pages, not
	 * only on page 1.
	 */
	boolean mPage1NoData = false;
	String mKeyword;
	private ManagerCareUserListViewAdapter userAdapter;
	ListView userList;
	View nullView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity_layout);

		ActionBar actionbar = (ActionBar) findViewById(R.id.actionbar);
		actionbar.setTitle(getString(R.string.tab_search));
		actionbar.setHomeAction(new ActionBar.IntentAction(this, HomeActivity
				.createIntent(this), R.drawable.ic_title_home_default));
		actionbar.setDisplayHomeAsUpEnabled(true);

		initListView();
	}

	private void initListView() {
		mSearchView = (SearchView) findViewById(R.id.main_search_layout);
		mSearchView.setSearchViewListener(this);

		nullView = findViewById(R.id.no_message);

		userList = (ListView) findViewById(R.id.home_list);
		// The adapter starts with no data and is filled later through setData after each
		// successful page.
		userAdapter = new ManagerCareUserListViewAdapter(SearchActivity.this,
				null);
		userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				UserBasicInfo userInfo = (UserBasicInfo) userAdapter.getItem(arg2);
				PersonalActivity.launch(SearchActivity.this, userInfo);
			}
		});

		userList.setAdapter(userAdapter);
		userList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		userAdapter.notifyDataSetChanged();
	}

	/**
	 * Example: after onSearch("ab"), the first call requests page 1 and clears mFirstSearch; the
	 * next call increments to page 2, until mPage1NoData stops further calls.
	 */
	public void loadNextPage() {
		if (mKeyword == null || mKeyword.length() == 0) {
			return;
		}
		if (mPage1NoData) {
			return;
		}
		if (!mFirstSearch) {
			mCurrPage++;
		} else {
			mFirstSearch = false;
		}
		// Every path through both callbacks stops this dialog again.
		ProgressDiaglog.startProgressDialog(context);
		HttpUtil.searchUser(mKeyword, mCurrPage,
				new TextHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						if (statusCode != 200) {
							MyLog.v("BaseActivity", "[analyticJson] statusCode="
									+ statusCode);
							ProgressDiaglog.stopProgressDialog();
							showError(R.string.load_failed,
									getString(R.string.waiting_from_web));
						} else {
							// parseJson appends into mAllList and returns that same list, so
							// setData always receives all pages loaded so far, not just this one.
							final ArrayList<UserBasicInfo> allList = parseJson(
									responseString, mAllList);
							if (allList != null && allList.size() > 0) {
								userList.setVisibility(View.VISIBLE);
								nullView.setVisibility(View.GONE);
								userAdapter.setData(mAllList);
							} else if (mCurrPage == 1) {
								userList.setVisibility(View.GONE);
								nullView.setVisibility(View.VISIBLE);
							}
							ProgressDiaglog.stopProgressDialog();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						ProgressDiaglog.stopProgressDialog();
						showError(R.string.load_failed,
								getString(R.string.waiting_from_web));
					}
				});
	}

	/**
	 * json解析
	 * 
	 * @param responseString
	 *            json文本
	 */
	private ArrayList<UserBasicInfo> parseJson(String responseString,
			ArrayList<UserBasicInfo> allList) {
		// Error codes are checked first: 10006 sets the no-more-data flag, 10001 shows a token
		// error, and any other non-zero code is logged and shown as a load failure. With code 0,
		// one UserBasicInfo is appended to allList for each entry of data.lists.
		try {
			MyLog.v("BaseActivity", "[analyticJson] responseString=" + responseString);
			JSONObject rootJosn = new JSONObject(responseString);
			// A response with no err_code, or text that is not JSON, throws JSONException and ends
			// in the load-failed message in the catch below.
			if (rootJosn.getInt("err_code") != 0) {
				// The no-more-data flag makes later loadNextPage calls return early until a new
				// search resets it.
				if (10006 == rootJosn.getInt("err_code")) {
					//无数据了
					mPage1NoData = true;
				} else if (10001 == rootJosn.getInt("err_code")) {
					showError(R.string.token_error,
							getString(R.string.waiting_from_web));
				} else{
					MyLog.v("BaseActivity", "[analyticJson] errorcode:" + rootJosn.getInt("err_code") + ",message:" +
				rootJosn.getString("err_msg"));
					showError(R.string.load_failed,
								getString(R.string.waiting_from_web));
				}
			} else {
				if (!rootJosn.isNull("data")) {
					final JSONObject dataObject = rootJosn
							.getJSONObject("data");
					if (!dataObject.isNull("lists_count")) {
						int count = dataObject.getInt("lists_count");
						// A zero count sets the flag and returns before data.lists is read, so an
						// empty page needs no lists array.
						if (count == 0) {
							mPage1NoData = true;
							return allList;
						}
					}
					if (!dataObject.isNull("pagecount")) {
						dataObject.getInt("pagecount");
					}
					final JSONArray jsonArray = dataObject
							.getJSONArray("lists");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jo = (JSONObject) jsonArray.opt(i);
						UserBasicInfo user = new UserBasicInfo();
						// If both name and realname are present, realname wins: name "a" with
						// realname "b" leaves userName "b".
						if (!jo.isNull("name")) {
							user.userName = jo.getString("name");
						}
						// These fields are read with getString/getInt and must be present; a
						// missing one throws. Users added from earlier entries stay in the list,
						// and the rest of the page is skipped.
						user.uid = jo.getString("id");
						if (!jo.isNull("realname")) {
							user.userName = jo.getString("realname");
						}
						if (!jo.isNull("love_num")) {
							user.like_people = jo.getInt("love_num");
						}
						user.userBirthday = jo.getString("birthday");
						user.userKeynote = jo.getString("keynote");
						user.userSignname = jo.getString("signnote");
						if (!jo.isNull("live_city")) {
							user.live_city = jo.getString("live_city");
						}
						user.userHeaderImageUrl = jo
								.getString("avatar_normal");
						user.userGender = jo.getInt("gendar");
						user.create_time = jo.getString("create_time");
						user.profession_type = jo
								.getString("profession_type");
						allList.add(user);
					}
					// a short page means there is nothing more to load
					if (jsonArray.length() < 20 && allList == mAllList) {
						// The threshold assumes pages of 20: a page of 13 entries sets the flag.
						// The reference check holds for the call from loadNextPage, which passes
						// mAllList itself.
						mPage1NoData = true;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			showError(R.string.load_failed, getString(R.string.waiting_from_web));
		}
		return allList;
	}

	/**
	 * Autocomplete text from the SearchView is ignored here; only a submitted search loads data.
	 */
	@Override
	public void onRefreshAutoComplete(String text) {
	}

	@Override
	public void onSearch(String keyword) {
		// All paging state is reset before loading, so a new keyword starts at page 1 with an
		// empty list; otherwise a no-more-data flag left by the previous search would block the
		// first request.
		mKeyword = keyword;
		mAllList.clear();
		mCurrPage = 1;
		mPage1NoData = false;
		mFirstSearch = true;
		loadNextPage();
	}


}
