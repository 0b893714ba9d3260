/*
 * Shows two tabs in one pager: a paged list of stories and a paged list of dates. Each page of
 * data comes from a local cache when one is saved under that page's key, and otherwise from a JSON
 * request, with request code 1006 for stories and 1007 for dates. onCreate builds both tabs, loads
 * the first page of dates through loadData and the first page of stories through doGetStoryList;
 * loadNextPage and loadStoryNextPage fetch later pages while their no-more-data flag is clear.
 * Parsed items are appended to mAllList0 and mAllList1 and handed to the two adapters. Page
 * counters move forward before a request and step back when a later page fails, and a user whose
 * uid equals the default id is sent to the login screen instead of writing, opening or posting.
 */
package com.ixnonia.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.allthelucky.common.view.ViewPagerIndicatorView;
import com.elvono.activity.BaseActivity;
import com.elvono.commonUtil.MyLog;
import com.elvono.commonUtil.ProgressDiaglog;
import com.elvono.httputil.HttpUtil;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ixnonia.app.R;
import com.ixnonia.app.adapter.DateListViewAdapter;
import com.ixnonia.app.adapter.StoryListViewAdapter;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;
import com.yalantis.contextmenu.lib.ContextMenuDialogFragment;
import com.yalantis.contextmenu.lib.MenuObject;
import com.yalantis.contextmenu.lib.interfaces.OnMenuItemClickListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DateActivity  extends BaseActivity implements View.OnClickListener, OnMenuItemClickListener{
	final String TAG = "DateActivity";
	private FragmentManager fragmentManager;
	private DialogFragment mMenuDialogFragment;
	/**
	 * Compared in onClick with the Integer tag of the clicked view to decide whether the context
	 * menu opens.
	 */
	private int mAddActionId;
	private View page0;
	private View page1;
	private ViewPagerIndicatorView mViewPagerIndicatorView;
	
	private ListView listView_0;
	private ListView listView_1;
	StoryListViewAdapter mAdapter0;
	DateListViewAdapter mAdapter1;
	/**
	 * Story items in display order, appended page by page by analyze; the item click listener
	 * reads from this list by position.
	 */
	private ArrayList<StoryListViewAdapter.StoryItem> mAllList0 = new ArrayList<StoryListViewAdapter.StoryItem>();
	/**
	 * Date items appended page by page by parseJson and passed to mAdapter1.
	 */
	private ArrayList<PostDateActivity.DateInfo> mAllList1 = new ArrayList<PostDateActivity.DateInfo>();
	
	private TextView emptyView_0;
	private TextView emptyView_1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_date_layout);
		
		// Must run before initView, which reads and changes page0, page1 and the adapters.
		SetTwoClickFlg();
		initView();
	}

	
	private void initView() {			
		page0 = LayoutInflater.from(this).inflate(
				R.layout.story_home_layout, null);
		page1 = LayoutInflater.from(this).inflate(
				R.layout.story_date_layout, null);
		List<ViewPagerIndicatorView.TabInfo> items = new ArrayList<ViewPagerIndicatorView.TabInfo>();
		items.add(new ViewPagerIndicatorView.TabInfo("广场", page0));
		items.add(new ViewPagerIndicatorView.TabInfo("活动", page1));
		mViewPagerIndicatorView = (ViewPagerIndicatorView) findViewById(R.id.viewpager_indicator_view);
		// Each TabInfo pairs a title with its page, so the story list is tab 0 and the date list
		// tab 1, which the add button reads back through getCurrSelected.
		mViewPagerIndicatorView.setupLayout(items);
		
		// initListView tells the two pages apart by identity against page0 and page1, so both
		// fields must be set before these calls.
		initListView(page0);
		initListView(page1);
		
		// Adapters are created in initListView, so the loads must come after it.
		loadData();
		
		doGetStoryList(1);
		
		
		ImageButton btn = (ImageButton) findViewById(R.id.add_story);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(UserBasicInfo.getInstance().uid.equals(UserBasicInfo.DEFAULAT_ID)){
					Intent intent = new Intent();
					intent.setClass(DateActivity.this, RegisterLoginWelcome.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    	startActivity(intent);
				}else{
					// Tab 0 expects a result, so a posted story can trigger the reload in
					// onActivityResult; tab 1 starts PostDateActivity with no result.
					if(mViewPagerIndicatorView.getCurrSelected() == 0){
						Intent intent = new Intent(context, WriteStoryActivity.class);
						startActivityForResult(intent, REQUEST_CODE);
					}else{
						Intent intent =new Intent(context, PostDateActivity.class);  
						context.startActivity(intent);
					}
				}
			}
		});        
	}
	/**
	 * Request code for WriteStoryActivity; onActivityResult ignores every other code.
	 */
	private final int REQUEST_CODE = 1;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult, requestCode:" + requestCode + ", resultCode:" + resultCode);
		
		switch(requestCode){
		case REQUEST_CODE:
			switch(resultCode){
			case RESULT_OK:
				// A missing intent or a "post" extra other than 1 (the default is 0) leaves the
				// story list as it is.
				if(data != null){
					int value = data.getIntExtra("post", 0);
					Log.d(TAG, "onActivityResult, value:" + value);
					if(value == 1){
						// doGetStoryList reads the cache before asking the server, so every page
						// shown so far is dropped first; with mStoryCurrListPage at 3, the keys
						// for pages 1, 2 and 3 are removed.
						for(int i = 1; i <= mStoryCurrListPage; i++){
							removeKey(CACHE_TIMELINE_LIST + "_" + "PAGE" + "_" + i);
						}
						// The page is reset before the fetch because doGetStoryList builds its
						// request from mStoryCurrListPage, not from its argument. The list is
						// paged again from its start, and the adapter that shares mAllList0 is
						// told that it is empty until the refetch fills it.
						mStoryCurrListPage = 1;
						mStoryPageNoData = false;
						mAllList0.clear();
						mAdapter0.notifyDataSetChanged();
						doGetStoryList(mStoryCurrListPage);
					}
				}
				break;
			}
			break;
		}
	}


	private void initListView(View view){
		TextView nullView = (TextView) view.findViewById(R.id.no_message);
		ListView dateList = (ListView) view.findViewById(R.id.date_list);
        dateList.setSelected(false);
        // Story page: items open DetailStoryActivity with the item's id as "tid" and the whole
        // item as "story_item", bundled under "data".
        if(page0 == view){
        	mAdapter0  = new StoryListViewAdapter(this, null);
        	emptyView_0 = nullView;
        	listView_0 = dateList;
        	
        	dateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					
					if(UserBasicInfo.getInstance().uid.equals(UserBasicInfo.DEFAULAT_ID)){
						Intent intent = new Intent();
						intent.setClass(DateActivity.this, RegisterLoginWelcome.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    	startActivity(intent);
					}else{
						Intent intent = new Intent(DateActivity.this, DetailStoryActivity.class);
						// The list position indexes mAllList0 directly, so the list must hold the
						// same items in the same order as the adapter shows them.
						StoryListViewAdapter.StoryItem item = mAllList0.get(arg2);
						
						Bundle data = new Bundle();
						data.putInt("tid", item.id);
						data.putSerializable("story_item", item);
						intent.putExtra("data", data);
						startActivity(intent);
					}
				}
			});
        	
        	dateList.setAdapter(mAdapter0);
        }else{
        	mAdapter1 = new DateListViewAdapter(this, null);
        	dateList.setAdapter(mAdapter1);
        	emptyView_1 = nullView;
        	listView_1 = dateList;
        }
        
        // Only the date tab is replaced for guests: the list is hidden, a register hint shows, and
        // a tap anywhere on the page opens the login screen. Guests still see stories, but tapping
        // one leads to login.
        if(UserBasicInfo.getInstance().uid.equals(UserBasicInfo.DEFAULAT_ID)){
        	if(page1 == view){
        		dateList.setVisibility(View.GONE);
            	nullView.setVisibility(View.VISIBLE);
            	nullView.setText(R.string.register_date_show);
            	view.setOnClickListener(new View.OnClickListener() {	
        			@Override
        			public void onClick(View arg0) {
        				Intent intent = new Intent();
						intent.setClass(DateActivity.this, RegisterLoginWelcome.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    	startActivity(intent);    
        			}
        		});
        	}
        }
	}
	
	@Override
	public void onClick(View arg0) {
		// The clicked view must carry an Integer tag; a missing tag makes the unboxing throw.
		if ((Integer) arg0.getTag() == mAddActionId) {
        	if(UserBasicInfo.getInstance().uid.equals(UserBasicInfo.DEFAULAT_ID)){
				Intent intent = new Intent();
				intent.setClass(this, RegisterLoginWelcome.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	startActivity(intent);
			}else{
	            fragmentManager = getSupportFragmentManager();
	            // A menu that is already shown is dismissed before a new one is made, so only the
	            // newest dialog stays open.
	            if (fragmentManager.findFragmentByTag(ContextMenuDialogFragment.TAG) != null
	            		&& mMenuDialogFragment != null) {
	                mMenuDialogFragment.dismiss();
	            }
        		try{
        			// The menu is offset by the toolbar height; any exception from creating or
        			// showing it is only logged.
        			mMenuDialogFragment = ContextMenuDialogFragment.newInstance((int) getResources().getDimension(R.dimen.tool_bar_height), getMenuObjects());
        			mMenuDialogFragment.show(fragmentManager, ContextMenuDialogFragment.TAG);
        		} catch (Exception ex) {
        			MyLog.v(TAG, "message:" + ex.getMessage());
        		}
			}
		}
	}
	
	private List<MenuObject> getMenuObjects() {
        List<MenuObject> menuObjects = new ArrayList<MenuObject>();

        MenuObject close = new MenuObject();
        close.setResource(R.drawable.icn_close);

        MenuObject send = new MenuObject();
        send.setResource(R.drawable.icn_4);
        send.setTitle("发起约会");

        MenuObject inviteme = new MenuObject();
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.icn_6);
        inviteme.setBitmap(b);
        inviteme.setTitle("我的约会");

        // The order here sets the menu positions: close first, then the post item, then the item
        // that opens the user's own dates.
        menuObjects.add(close);
        menuObjects.add(send);
        menuObjects.add(inviteme);
        return menuObjects;
    }

	/**
	 * Runs each menu action 100 ms after the click, once onMenuItemClick has returned.
	 */
	Handler postHander = new Handler();
	private int mCurrPosition = -1;
	@Override
	public void onMenuItemClick(View clickedView, int position) {
		Log.v(TAG, "onMenuItemClick :" + position);
		mCurrPosition = position;
		// Position 0 is the close item and has no case, so it starts nothing.
		switch (position) {
		case 1://发起约会
			postHander.postDelayed(new Runnable(){   
			    public void run(){ 
			    	// A user whose profile is incomplete gets a tip instead of the post screen.
			    	if(UserBasicInfo.getInstance().checkIsNotFullInfo()){
	        			BaseActivity.showError(DateActivity.this, R.string.tip_text, getString(R.string.tip_pop_request_text));
	        		}else{
				    	Intent intent =new Intent(context, PostDateActivity.class);  
						context.startActivity(intent);
					}
			    }   
			}, 100);  
			break;
		case 2://我的约会
			postHander.postDelayed(new Runnable(){  
			    public void run(){
			    	Intent intent =new Intent(context, DateManagerActivity.class);  
					context.startActivity(intent);
			    }   
			}, 100); 
			break;
		case 3://关注用户
			postHander.postDelayed(new Runnable(){  
			    public void run(){
			    	Intent intent =new Intent(context, CareUserManagerActivity.class);  
					context.startActivity(intent);
			    }   
			}, 100); 
			break;
		}
	}
	
	
	/**
	 * Cache key for the first page of dates; later pages append their page number to it.
	 */
	private String CACHE_DATA_INFO = "cache_data_info_1";
	private void loadData(){
		String saveCache = loadCache(CACHE_DATA_INFO);
		if (saveCache != null) {
			MyLog.v(TAG, "loadPersonalData saveCache != null.");
			// The cached response replaces whatever the list held, so this path always starts from
			// an empty list.
			mAllList1.clear();
			parseJson(saveCache, mAllList1);
			// parseJson clears nothing and returns null on an error, so the adapter is only set
			// when cached items were parsed.
			if(mAllList1 != null && mAllList1.size() > 0){
				mAdapter1.setDateList(mAllList1);
			}
			
		} else {
			if(mAllList1 != null && mAllList1.size() > 0){
				mAllList1.clear();
			}
			JSONObject rootObject = new JSONObject();
			try {
				// No page field is sent, unlike loadNextPageFromHttp, which adds one for each
				// later page.
				rootObject.put("request_code", 1007);

				JSONObject data = new JSONObject();
				data.put("uid", UserBasicInfo.getInstance().uid);

				rootObject.put("data", data);
			} catch (JSONException e) {
				e.printStackTrace();
				MyLog.v(TAG, "loadData message error.");
				return;
			}

			String json = rootObject.toString();
			
			// Every exit of the response handler below stops this dialog, and parseJson also stops
			// it on an error.
			ProgressDiaglog.startProgressDialog(context);
			HttpUtil.doUserDateRequest(json, new TextHttpResponseHandler() {
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					if (statusCode != 200) {
						MyLog.v(TAG, "[analyticJson] statusCode=" + statusCode);
						ProgressDiaglog.stopProgressDialog();
						showError(R.string.load_failed, getString(R.string.waiting_from_web));
						return;
					}
					
					// parseJson returns null for an error response, and the adapter is then
					// left as it is.
					ArrayList<PostDateActivity.DateInfo> result = parseJson(responseString, mAllList1);
					if(result != null){
						mAdapter1.setDateList(mAllList1);
					}
					
					ProgressDiaglog.stopProgressDialog();
				}
				
				public void onFailure(int statusCode, Header[] headers, String responseString,
						Throwable throwable) {
					ProgressDiaglog.stopProgressDialog();
					showError(R.string.load_failed, getString(R.string.waiting_from_web));
				}
			});
		}
	}
	
	/**
	 * Page of dates last asked for; parseJson reads it to tell a first-page error, which shows the
	 * empty view, from a later one.
	 */
	private int mCurrListPage = 1;
	/**
	 * Set once a page comes back short, empty or with code 10006 after page 1; loadNextPage then
	 * asks for nothing more.
	 */
	private boolean mPageNoData = false;
	/**
	 * A page with fewer items than this is taken as the last; with 20 items another page may
	 * follow, with 7 none is asked for.
	 */
	private final int mPerPageCount = 20;
	/**
	 * Appends parsed dates to allList and returns that same list, or null when the response carries
	 * an error code or does not parse. A missing required field throws JSONException, which stops
	 * the loop but keeps the items already added.
	 */
	private ArrayList<PostDateActivity.DateInfo> parseJson(String responseString, ArrayList<PostDateActivity.DateInfo> allList){
		try {
			MyLog.v(TAG, "[analyticJson] responseString=" + responseString);
			JSONObject rootObject = new JSONObject(responseString);
			// Code 10006 means no dates: on page 1 the empty view replaces the list, on a later
			// page only paging stops. Code 10001 shows a token error, and any other code a load
			// failure.
			if (rootObject.getInt("err_code") != 0) {
				ProgressDiaglog.stopProgressDialog();
				if (10006 == rootObject.getInt("err_code")) {
					if (mCurrListPage == 1) {
						emptyView_1.setVisibility(View.VISIBLE);
						listView_1.setVisibility(View.GONE);
					} else
						mPageNoData = true;
				} else if (10001 == rootObject.getInt("err_code")) {
					showError(R.string.token_error, getString(R.string.waiting_from_web));
				} else {
					MyLog.v(
									TAG,
									"[analyticJson] errorcode:" + rootObject.getInt("err_code")
											+ ",message:" + rootObject.getString("err_msg"));
					showError(R.string.load_failed, getString(R.string.waiting_from_web));
				}
				return null;
			} else {
				if (!rootObject.isNull("data")) {
					JSONArray jsonArray = rootObject.getJSONArray("data");
					for (int i = 0; i < jsonArray.length(); i++) {	
						// An element that is not a JSON object fails this cast with an exception
						// the catch below does not take.
						JSONObject jo = (JSONObject) jsonArray.opt(i);
						PostDateActivity.DateInfo date = new PostDateActivity.DateInfo();
						if(!jo.isNull("realname"))
							date.realname =jo.getString("realname");
						if(!jo.isNull("name"))
							date.username =jo.getString("name");
						
						// These fields have no null check, so a response without one of them
						// throws JSONException and the loop ends early.
						date.uid =jo.getString("uid");
						date.did =jo.getString("id");
						date.userImageUrl = jo.getString("avatar_normal");
						date.birthday =jo.getString("birthday");
						date.userTall =jo.getString("tall");
						date.userLiveCity =jo.getString("live_city");
						date.dateCreateTime =jo.getString("create_time");
						
						date.dateType = jo.getInt("date_topic");
						date.payType = jo.getInt("pay_type");
						date.time =jo.getString("date_time");
						date.address =jo.getString("date_address");
						date.detail =jo.getString("detail_describe");
						if(!jo.isNull("date_poster_image"))
							date.dateImageUrl = jo.getString("date_poster_image");
						allList.add(date);							
					}
					
					if (jsonArray.length() < mPerPageCount)
						mPageNoData = true;
				}
				else{
					mPageNoData = true;
				}
			}
		} catch (JSONException e) {
			ProgressDiaglog.stopProgressDialog();
			e.printStackTrace();
			showError(R.string.load_failed, getString(R.string.waiting_from_web));
			return null;
		}
		return allList;
	}
	
	/**
	 * Does nothing once mPageNoData is set.
	 */
	public void loadNextPage(){
		// The page number is incremented before the request; a failed request takes it back.
		if (!mPageNoData)
			loadNextPageFromHttp(++mCurrListPage);
	}
	
	private void loadNextPageFromHttp(final int page){
		// The page number is appended to the key, so page 2 is looked up under
		// "cache_data_info_12".
		String saveCache = loadCache(CACHE_DATA_INFO + page);
		if (saveCache != null) {
			MyLog.v(TAG, "loadAdvData saveCache != null.");
			parseJson(saveCache, mAllList1);
			// The cached response is parsed into the same list, and the adapter is refreshed even
			// when parsing returned null.
			mAdapter1.notifyDataSetChanged();
		} 
		else{
			JSONObject rootObject = new JSONObject();
			try {
				rootObject.put("request_code", 1007);
				JSONObject data = new JSONObject();
				data.put("uid", UserBasicInfo.getInstance().uid);
				// The page sent is the one just taken from mCurrListPage, so a retry after a
				// failure sends the same number.
				data.put("page", page);
				rootObject.put("data", data);
			} catch (JSONException e) {
				e.printStackTrace();
				MyLog.v(TAG, "loadData message error.");
				return;
			}

			String json = rootObject.toString();
			
			ProgressDiaglog.startProgressDialog(context);
			HttpUtil.doUserDateRequest(json, new TextHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					if (statusCode != 200) {
						MyLog.v(TAG, "loadAdvData error:" + statusCode);
						// Takes back the increment from loadNextPage so the next call asks for
						// this page again.
						mCurrListPage--;
						ProgressDiaglog.stopProgressDialog();
						return;
					}
					
					ArrayList<PostDateActivity.DateInfo> result = parseJson(responseString, mAllList1);
					// A refused page leaves the list as it is: a refresh would show the last row
					// again, which asks for the next page at once.
					if (result != null)
						mAdapter1.notifyDataSetChanged();
					// Saved under the page it answers; an error response is not saved.
					if (result != null && mAllList1.size() > 0)
						saveToCache(CACHE_DATA_INFO + page, responseString);
					ProgressDiaglog.stopProgressDialog();
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString,
						Throwable throwable) {
					MyLog.v(TAG, "loadAdvData error:" + statusCode);
					// Same rollback as for a non-200 status: the failed page is asked for again
					// next time.
					mCurrListPage--;
					ProgressDiaglog.stopProgressDialog();
					
				}
			});
		}
	}
	
	
	
	/**
	 * Story pages are cached under this prefix plus "_PAGE_" and the page number, for example
	 * "STORY_TIMELINE_LIST_PAGE_2".
	 */
	final String CACHE_TIMELINE_LIST = "STORY_TIMELINE_LIST";
	/**
	 * The request body uses mStoryCurrListPage, while the cache lookup and the saved cache key use
	 * page, so callers must set mStoryCurrListPage to page before calling. A failed later page takes
	 * mStoryCurrListPage back, so the next call asks for that page again.
	 */
	private void doGetStoryList(final int page){
		String saveCache = loadCache(CACHE_TIMELINE_LIST + "_" + "PAGE" + "_" + page);
		// A cached page is parsed without a request and is not saved again.
		if(saveCache != null){
			MyLog.v(TAG, "doGetStoryList saveCache != null.");
			analyze(saveCache);
		}else{
			JSONObject rootObject = new JSONObject();
			try {
				// Story requests carry only a page and no uid, and show no progress dialog.
				rootObject.put("request_code", 1006);
	
				JSONObject data = new JSONObject();
				data.put("page", mStoryCurrListPage);
				
				rootObject.put("data", data);
			} catch (JSONException e) {
				e.printStackTrace();
				MyLog.v(TAG, "PostRequest message error.");
				return;
			}
			
			String json = rootObject.toString();
						
			HttpUtil.doUserStoryRequest(json, new TextHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					if (statusCode != 200) {
						MyLog.v(TAG, "[analyticJson] statusCode=" + statusCode);
						// As in analyze, only a failed first page gives way to the empty view.
						if (page == 1) {
							emptyView_0.setVisibility(View.VISIBLE);
							listView_0.setVisibility(View.GONE);
						} else
							mStoryCurrListPage--;
						return;
					}
					else{
						// Only a response that analyze takes without an error is cached.
						if (analyze(responseString))
							saveToCache(CACHE_TIMELINE_LIST + "_" + "PAGE" + "_" + page, responseString);
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString,
						Throwable throwable) {
					if (page > 1)
						mStoryCurrListPage--;
				}
			});
		}
	}
	
	/**
	 * Story page last asked for; it is both sent in the request and checked by analyze for the
	 * first-page empty view.
	 */
	private int mStoryCurrListPage = 1;
	/**
	 * Set when a story page is short or has no data; loadStoryNextPage then asks for nothing more.
	 */
	private boolean mStoryPageNoData = false;
	
	
	/**
	 * Appends stories to mAllList0 and rebinds mAdapter0. An error code or null data shows the
	 * empty view only on page 1, so pages already shown stay visible. Returns true only when the
	 * response had no error code and parsed whole.
	 */
	private boolean analyze(String responseString){
		try{
			MyLog.v(TAG, "[analyze] responseString=" + responseString);
			JSONObject rootObject = new JSONObject(responseString);
			if (rootObject.getInt("err_code") != 0) {
				MyLog.v(TAG,
								"[analyze] errorcode:" + rootObject.getInt("err_code")
										+ ",message:" + rootObject.getString("err_msg"));
				if(mStoryCurrListPage == 1){
					emptyView_0.setVisibility(View.VISIBLE);
					listView_0.setVisibility(View.GONE);
				}
				return false;
			} 
			else {
				// Alias of mAllList0, so each page is appended after the earlier ones and the
				// adapter gets the whole list.
				ArrayList<StoryListViewAdapter.StoryItem> allList = mAllList0;
				if (!rootObject.isNull("data")) {
					JSONArray jsonArray = rootObject.getJSONArray("data");
					MyLog.v(TAG, "[analyze] jsonArray.length()=" + jsonArray.length());
					for (int i = 0; i < jsonArray.length(); i++){
						JSONObject jo = (JSONObject) jsonArray.opt(i);
						StoryListViewAdapter.StoryItem timeline = new StoryListViewAdapter.StoryItem();

						if(!jo.isNull("create_time")){
							timeline.create_time = jo.getString("create_time");
						}
						
						timeline.id = jo.getInt("id");
						
						if(!jo.isNull("content")){
							timeline.content = jo.getString("content");
						}
						if(!jo.isNull("subject")){
							timeline.subject = jo.getString("subject");
						}
						// These reads have no null check, and create_time, subject and id are read
						// again below without one, so a missing key among them throws
						// JSONException and drops the rest of the page.
						timeline.click_nums = jo.getString("click_nums");
						timeline.comment_nums = jo.getString("comment_nums");
						timeline.create_time = jo.getString("create_time");
						timeline.love_nums = jo.getString("love_nums");
						timeline.dislike_nums = jo.getString("dislike_nums");
						// A marker is kept only when it is present, not JSON null and not the text
						// "null".
						if (!jo.isNull("marker") && !jo.getString("marker").equals("null"))
							timeline.marker = jo.getString("marker");

						timeline.subject = jo.getString("subject");
						timeline.id = jo.getInt("id");
						
						if(!jo.isNull("image_0")){
							timeline.image_0 = jo.getString("image_0");
						}
						
						////////用户信息部分
						if(!jo.isNull("realname"))
							timeline.realname =jo.getString("realname");
						if(!jo.isNull("name"))
							timeline.username =jo.getString("name");
						
						timeline.uid =jo.getString("uid");
						timeline.userImageUrl = jo.getString("avatar_normal");
						timeline.birthday =jo.getString("birthday");
						timeline.userTall =jo.getString("tall");
						timeline.userLiveCity =jo.getString("live_city");
						
						allList.add(timeline);
					}
					
					if (jsonArray.length() < mPerPageCount)
						mStoryPageNoData = true;
	
					// The list is counted across all pages, so a later page with an empty array
					// keeps the stories already shown.
					if (allList != null && allList.size() != 0) {
						emptyView_0.setVisibility(View.GONE);
						listView_0.setVisibility(View.VISIBLE);
						mAdapter0.setData(allList);
						mAdapter0.notifyDataSetChanged();
					} else {
						emptyView_0.setVisibility(View.VISIBLE);
						listView_0.setVisibility(View.GONE);
					}
				} 
				else {
					// Missing data ends paging on any page but shows the empty view only on page
					// 1.
					if(mStoryCurrListPage == 1){
						emptyView_0.setVisibility(View.VISIBLE);
						listView_0.setVisibility(View.GONE);
					}
					mStoryPageNoData = true;
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Increments first, so the page argument and mStoryCurrListPage agree as doGetStoryList
	 * requires.
	 */
	public void loadStoryNextPage(){
		if (!mStoryPageNoData)
			doGetStoryList(++mStoryCurrListPage);
	}

}
