/*
 * Shows one user's timeline posts and opens a tapped post in GalleryShowActivity. After the
 * activity is created, initListView sets up the list and calls doGetTimeline, which reads the
 * cached reply for the user's uid or requests a new one. analyze turns either reply into TimeLine
 * entries and switches between the list and the empty view. Only a fresh reply that analyze read
 * whole is cached.
 */
package com.ixnonia.app.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.elvono.commonUtil.MyLog;
import com.elvono.httputil.ACache;
import com.elvono.httputil.HttpUtil;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ixnonia.app.R;
import com.ixnonia.app.activity.GalleryShowActivity;
import com.ixnonia.app.adapter.PersonalTimeLineListViewAdapter;
import com.ixnonia.app.adapter.PersonalTimeLineListViewAdapter.TimeLine;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalTimeLineFragment extends Fragment {
	private View rootView;
	private ListView listView;
	private PersonalTimeLineListViewAdapter mAdapter;
	private TextView emptyView;
	UserBasicInfo mUserInfo;
	private String TAG = PersonalTimeLineFragment.class
			.getSimpleName();

	private ACache mCache;
	private static final String CACHE_TIMELINE_NAME = "user_timeline_info";
	/**
	 * The cache key of the timeline made last, e.g. "user_timeline_info42"; the screens that change
	 * or leave the signed-in user's timeline drop it. Each fragment reads its own user's key.
	 */
	public static String CACHE_TIMELINE_LIST = CACHE_TIMELINE_NAME;
	/**
	 * Lifetime passed to the cache with each timeline reply.
	 */
	private int CACHE_TIME_OUT = 7200;

	/**
	 * For the system, which makes the fragment again this way (after a rotation or a restore) and
	 * hands back the user saved by onSaveInstanceState.
	 */
	public PersonalTimeLineFragment() {
	}

	public PersonalTimeLineFragment(UserBasicInfo userInfo) {
		mUserInfo = userInfo;
		// Points the static key at this user; the load and save below build their key from
		// mUserInfo.uid themselves.
		CACHE_TIMELINE_LIST = CACHE_TIMELINE_NAME+mUserInfo.uid;
	}
	
	/**
	 * Builds a user holding only the uid, which is all that the timeline request and the cache key
	 * read.
	 */
	public PersonalTimeLineFragment(String uid) {
		if (mUserInfo == null) {
			mUserInfo = new UserBasicInfo();
			mUserInfo.uid = uid;
		}
		CACHE_TIMELINE_LIST = CACHE_TIMELINE_NAME+uid;
	}
	
	public void setUserInfo(UserBasicInfo userinfo)
	{
		mUserInfo = userinfo;
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.personall_timeline_layout,
				container, false);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Restores the user that the no-argument constructor left null, from the bundle written
		// under the same key in onSaveInstanceState.
		if (mUserInfo == null) {
			mUserInfo = (UserBasicInfo) savedInstanceState.getSerializable("user_info");
		}
		initListView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("user_info", mUserInfo);
	}

	private void initListView() {
		emptyView = (TextView) rootView.findViewById(R.id.timeline_empty);
		listView = (ListView) rootView.findViewById(R.id.timeline_list);
		mAdapter = new PersonalTimeLineListViewAdapter(getActivity(), null);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The TimeLine travels as a Serializable inside a Bundle, so the receiver reads
				// the extra timeline_info and then the entry timeline_info_obj inside it.
				TimeLine value = (TimeLine)mAdapter.getItem(position);
				Bundle bundle = new Bundle();
				bundle.putSerializable("timeline_info_obj",
						value);
				Intent intent = new Intent(getActivity(), GalleryShowActivity.class);
				intent.putExtra("timeline_info", bundle);
				getActivity().startActivity(intent);
			}
			
		});
		listView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();

		// Loads only after the adapter and both views are set, since analyze writes to them.
		doGetTimeline();
	}
	
	private ACache getCache(){
		if (mCache == null){
			// Made lazily because it needs the attached activity.
			mCache = ACache.get(getActivity());
		}
		return mCache;
	}
	
	private void saveToCache(String key, String val){
		getCache().put(key, val, CACHE_TIME_OUT);
	}
	
	private void removeKey(String key){
		getCache().remove(key);
	}
	
	private String loadCache(String key){
		return getCache().getAsString(key);
	}

	private void doGetTimeline() {
		// The name and uid are joined with no separator. A cached reply skips the request, and its
		// parse result is not checked.
		String saveCache = loadCache(CACHE_TIMELINE_NAME + mUserInfo.uid);
		if (saveCache != null) {
			MyLog.v(TAG, "doGetTimeline saveCache != null.");
			analyze(saveCache);
			return;
		}

		JSONObject rootObject = new JSONObject();
		try {
			rootObject.put("request_code", 1001);
			JSONObject dataObject = new JSONObject();
			dataObject.put("uid", mUserInfo.uid);
			rootObject.put("data", dataObject);
		} catch (JSONException e) {
			e.printStackTrace();
			MyLog.v(TAG, "PostRequest message error.");
			return;
		}

		String json = rootObject.toString();

		HttpUtil.doUserTimeLineRequest(json, new TextHttpResponseHandler() {

			// A failed request changes neither view and caches nothing.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String response, Throwable throwable) {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				// A non-200 status shows the empty view and caches nothing.
				if (statusCode != HttpStatus.SC_OK) {
					MyLog.v(TAG, "[analyticJson] statusCode=" + statusCode);
					emptyView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				} else {
					// Only a reply that parses into a list is kept, so an error is asked again.
					if (analyze(response)) {
						saveToCache(CACHE_TIMELINE_NAME + mUserInfo.uid, response);
					}
				}
			}

		});
	}
	
	/**
	 * A non-zero err_code or an empty array shows the empty view. Null data returns without
	 * changing either view. A missing id, click_nums, comment_nums, create_time or love_nums
	 * throws, and the whole list is dropped. Returns true only when a list (even an empty one) was
	 * read whole.
	 */
	private boolean analyze(String response)
	{
		JSONObject rootObject = null;
		try {
			MyLog.v(TAG, "[analyticJson] responseString=" + response);
			rootObject = new JSONObject(response);
			if (rootObject.getInt("err_code") != 0) {
				MyLog.v(TAG, "[analyticJson] errorcode:"
						+ rootObject.getInt("err_code") + ",message:"
						+ rootObject.getString("err_msg"));
				emptyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				return false;
			}
			ArrayList<TimeLine> allList = new ArrayList<TimeLine>();
			if (rootObject.isNull("data"))
				return false;
			JSONArray jsonArray = rootObject.getJSONArray("data");
			JSONObject jo;
			for (int i = 0; i < jsonArray.length(); i++) {
				// Each element is cast to JSONObject; content and image_0 may be absent, and the
				// counts are kept as strings.
				jo = (JSONObject) jsonArray.opt(i);
				TimeLine newdata = new TimeLine();
				if (!jo.isNull("create_time"))
					newdata.create_time = jo.getString("create_time");
				newdata.id = jo.getInt("id");
				if (!jo.isNull("content"))
					newdata.content = jo.getString("content");
				newdata.click_nums = jo.getString("click_nums");
				newdata.comment_nums = jo.getString("comment_nums");
				newdata.create_time = jo.getString("create_time");
				newdata.love_nums = jo.getString("love_nums");
				newdata.id = jo.getInt("id");
				if (!jo.isNull("image_0"))
					newdata.image_0 = jo.getString("image_0");
				allList.add(newdata);
			}
			// An empty array still reaches the return true below, so an empty timeline is cached
			// too.
			if (allList == null || allList.size() == 0) {
				emptyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			} else {
				listView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
				mAdapter.setData(allList);
				mAdapter.notifyDataSetChanged();
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			// A parse error leaves both views as they were, and the caller caches nothing.
			return false;
		} 
	}

}
