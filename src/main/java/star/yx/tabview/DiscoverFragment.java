/*
 * Shows two paged lists under a tabbed pager: stories on the first tab and dates on the second.
 * Each list is filled from JSON replies to numbered requests sent through HttpUtil, and pages are
 * cached with the inherited loadCache and saveToCache. onCreateView resets both page counters and
 * the story rows, then initView builds the tabs, binds each list to its adapter and starts the
 * first load of each. The adapters call back through loadNextPage(int), which bumps the matching
 * counter and fetches that page from cache or network. Parsing appends rows to mAllList0 or
 * mAllList1 and marks the end of paging when a page has fewer than 20 rows.
 */
package star.yx.tabview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.allthelucky.common.view.ViewPagerIndicatorView;
import com.elvono.commonUtil.MyLog;
import com.elvono.commonUtil.ProgressDiaglog;
import com.elvono.httputil.HttpUtil;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ixnonia.app.R;
import com.ixnonia.app.activity.DetailStoryActivity;
import com.ixnonia.app.activity.PostDateActivity;
import com.ixnonia.app.activity.PostDateActivity.DateInfo;
import com.ixnonia.app.activity.RegisterLoginWelcome;
import com.ixnonia.app.activity.WriteStoryActivity;
import com.ixnonia.app.adapter.DateListViewAdapter;
import com.ixnonia.app.adapter.HomeListViewAdapter;
import com.ixnonia.app.adapter.StoryListViewAdapter;
import com.ixnonia.app.adapter.StoryListViewAdapter.StoryItem;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;
import com.yalantis.contextmenu.lib.ContextMenuDialogFragment;
import com.yalantis.contextmenu.lib.MenuObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the tab fragment, its own click listener for the add-action menu, and the page loader
 * the list adapters call when they need more rows.
 */
public class DiscoverFragment extends BaseFragment implements ITabClickListener, 
			View.OnClickListener, HomeListViewAdapter.PageLoader {
	public static String TAG = "DiscoverFragment";
	/**
	 * Set from getActivity in onCreateView before initView runs; used to inflate pages, build
	 * intents and read strings.
	 */
	Context context = null;
	View mainView = null;
	private ViewPagerIndicatorView mViewPagerIndicatorView;
	private ListView listView_0;
	private ListView listView_1;
	private TextView emptyView_0;
	private TextView emptyView_1;
	StoryListViewAdapter mAdapter0;
	DateListViewAdapter mAdapter1;
	
    /**
     * Compared by identity in initListView to tell which page is being bound.
     */
    private View page0;
    private View page1;
    
    /**
     * Story rows in display order; analyze appends to it and hands it to mAdapter0, and item
     * clicks index into it by position.
     */
    private ArrayList<StoryListViewAdapter.StoryItem> mAllList0 = new ArrayList<StoryListViewAdapter.StoryItem>();
    /**
     * Date rows; parseJson appends to it and the list is given to mAdapter1 with setDateList.
     */
    private ArrayList<DateInfo> mAllList1 = new ArrayList<DateInfo>();
    private FragmentManager fragmentManager;
    /**
     * Kept so a menu still showing can be dismissed before a new one is created.
     */
    private DialogFragment mMenuDialogFragment;
    /**
     * Sent with the WriteStoryActivity launch and matched again in onActivityResult.
     */
    private final int REQUEST_CODE = 0x01;
    private int mCurrPosition = -1;
    private int mAddActionId;
    Handler postHander = new Handler();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mainView = inflater.inflate(R.layout.activity_date_layout, container, false);
        context = getActivity();
        // A recreated view loads both lists again from page 1.
        mStoryCurrListPage = 1;
        mStoryPageNoData = false;
        mAllList0.clear();
        mCurrListPage = 1;
        mPageNoData = false;
        // initView needs both context and mainView set, so it runs last.
        initView();
        return mainView;
    }
    
    /**
     * Has no body; both lists start loading from initView when the view is created.
     */
    @Override
    public void fetchData() {
        
    }
    
    private void initView() {
    	page0 = LayoutInflater.from(context).inflate(R.layout.story_home_layout, null);
    	page1 = LayoutInflater.from(context).inflate(R.layout.story_date_layout, null);
    	// Tab order matters: index 0 is the story page and index 1 the date page, which the add
    	// button checks through getCurrSelected.
    	List<ViewPagerIndicatorView.TabInfo> items = new ArrayList<ViewPagerIndicatorView.TabInfo>();
        items.add(new ViewPagerIndicatorView.TabInfo("广场", page0));
        items.add(new ViewPagerIndicatorView.TabInfo("活动", page1));
        mViewPagerIndicatorView = (ViewPagerIndicatorView) mainView.findViewById(R.id.viewpager_indicator_view);
        mViewPagerIndicatorView.setupLayout(items);
        
        // Both pages are bound before any load starts, because a cache hit parses at once and
        // touches the adapters and empty views these calls assign.
        initListView(page0);
        initListView(page1);
        // The first date page is requested without a page number; its cache key is CACHE_DATA_INFO
        // alone.
        loadData();
        
        // mStoryCurrListPage is 1 here after onCreateView, which keeps the request body in line
        // with this argument.
        doGetStoryList(1);
        
        ImageButton btn = (ImageButton) mainView.findViewById(R.id.add_story);
        btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A uid equal to UserBasicInfo.DEFAULAT_ID opens RegisterLoginWelcome with
				// CLEAR_TOP instead of any editor.
				if(UserBasicInfo.getInstance().uid.equals(UserBasicInfo.DEFAULAT_ID)) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), RegisterLoginWelcome.class);
			        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        startActivity(intent);
				} else {
					// Only the story editor is started for a result, so only a new story triggers
					// a reload; PostDateActivity returns without refreshing the date list.
					if(mViewPagerIndicatorView.getCurrSelected() == 0) {
						Intent intent = new Intent(context, WriteStoryActivity.class);
						startActivityForResult(intent, REQUEST_CODE);
					} else {
						Intent intent = new Intent(context, PostDateActivity.class);
						context.startActivity(intent);
					}
					
				}
			}
		});
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
   	    Log.d(TAG, "onActivityResult, requestCode:"+requestCode+", resultCode:"+resultCode);
        // Only REQUEST_CODE with RESULT_OK and a "post" extra of 1 reloads; a missing extra reads
        // as 0 and is ignored.
        switch (requestCode) {
            case REQUEST_CODE:
                switch (resultCode) {
		            case Activity.RESULT_OK:
		            	if(data != null) {
		            		int value = data.getIntExtra("post", 0);
		            		Log.d(TAG, "onActivityResult, value:"+value);
		            		if(value == 1) {
		            			// A new story was posted: drop cached pages and reload from the first page
		            			for(int i = 1; i <= mStoryCurrListPage; i++) {
		            				// With mStoryCurrListPage at 3, this removes
		            				// STORY_TIMELINE_LIST_PAGE_1, _2 and _3, the same keys
		            				// doGetStoryList writes.
		            				removeKey("STORY_TIMELINE_LIST_PAGE_"+i);
		            			}
		            			// The page is reset before the request because doGetStoryList puts
		            			// mStoryCurrListPage, not its argument, into the request body. The end
		            			// of the list may have moved, so paging starts again too.
		            			mStoryCurrListPage = 1;
		            			mStoryPageNoData = false;
		            			// analyze only appends to mAllList0, so the list is cleared first
		            			// or page 1 would be added again after the old rows. The adapter that
		            			// shares it is told it is empty until the reload fills it.
		            			mAllList0.clear();
		            			mAdapter0.notifyDataSetChanged();
		            			doGetStoryList(mStoryCurrListPage);
		            		}
		            	}
		                break;
		         }
            	break;
            default:
            	break;
        }
    }
    
    /**
     * Each page layout holds a R.id.no_message text and a R.id.date_list list; the identity check
     * on page0 decides which fields and adapter they are wired to, so page0 must already be
     * assigned.
     */
    private void initListView(View view) {
    	TextView nullView = (TextView)view.findViewById(R.id.no_message);
    	ListView dateList = (ListView) view.findViewById(R.id.date_list);
    	dateList.setSelected(false);
    	if(page0 == view) {
    		mAdapter0 = new StoryListViewAdapter(context, null, this);
    		emptyView_0 = nullView;
    		listView_0 = dateList; 
    		dateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if(UserBasicInfo.getInstance().uid.equals(UserBasicInfo.DEFAULAT_ID)) {
						Intent intent = new Intent();
						intent.setClass(context, RegisterLoginWelcome.class);
				        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				        startActivity(intent);
					} else {
						Intent intent = new Intent(context, DetailStoryActivity.class);
						// Position is used directly as an index into mAllList0, so that list must
						// match the rows the adapter shows.
						StoryListViewAdapter.StoryItem item = mAllList0.get(position);
						Bundle data = new Bundle();
						// The detail screen gets the story id under "tid" and the whole serialized
						// item, both inside a Bundle under the "data" extra.
						data.putInt("tid", item.id);
						data.putSerializable("story_item", item);
						intent.putExtra("data", data);
						context.startActivity(intent);
					}
				}
			});
    		dateList.setAdapter(mAdapter0);
    	} else {
    		mAdapter1 = new DateListViewAdapter(context, null, this);
    		dateList.setAdapter(mAdapter1);
    		emptyView_1 = nullView;
    		listView_1 = dateList;
    	}
    	 // Decided once when the view is built: on the date page the list is hidden and a prompt
    	 // shown, and a tap anywhere on the page opens the login screen. loadData still runs.
    	 if(UserBasicInfo.getInstance().uid.equals(UserBasicInfo.DEFAULAT_ID) && page1 == view) {
    		 dateList.setVisibility(View.GONE);
    		 nullView.setVisibility(View.VISIBLE);
 			 nullView.setText(R.string.register_date_show);
 			 view.setOnClickListener(new View.OnClickListener() {
 				
 				@Override
 				public void onClick(View v) {
 					Intent intent = new Intent();
 					intent.setClass(context, RegisterLoginWelcome.class);
 			        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
 			        startActivity(intent);
 				}
 			});
    	 }
    }
    
    @Override
    public void onClick(View v) {
    	// Any view routed here must carry an Integer tag, since it is unboxed for the comparison.
    	if((Integer)v.getTag() == mAddActionId) {
    		if(UserBasicInfo.getInstance().uid.equals(UserBasicInfo.DEFAULAT_ID)) {
				Intent intent = new Intent();
				intent.setClass(context, RegisterLoginWelcome.class);
		        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(intent);
			} else {
		    	fragmentManager = getActivity().getSupportFragmentManager();
		        // If a menu with this tag is already attached and a reference is held, it is
		        // dismissed first so two menus do not stack.
		        if (fragmentManager
		                .findFragmentByTag(ContextMenuDialogFragment.TAG) != null
		                && mMenuDialogFragment != null) {
		            mMenuDialogFragment.dismiss();
		        } 
		        // Any exception while creating or showing the menu is only logged, so the click
		        // then has no visible effect.
		        try {
			        // getDimension returns pixels as a float; the cast drops the fraction to give
			        // the menu height.
			        mMenuDialogFragment = ContextMenuDialogFragment.newInstance(
			                (int) getResources().getDimension(R.dimen.tool_bar_height),
			                getMenuObjects());
			        mMenuDialogFragment.show(fragmentManager, ContextMenuDialogFragment.TAG);
		        }catch(Exception ex) {
		        	MyLog.v(TAG, "message:"+ex.getMessage());
		        }
			}
     	}
    }
    
    /**
     * Has no body; nothing happens here on this callback.
     */
    @Override
    public void onMenuItemClick() {
        
    }
    
    /**
     * Builds the menu entries in display order: a close entry with only an icon, then two titled
     * entries. The third icon is decoded from resources on every call.
     */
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

        menuObjects.add(close);
        menuObjects.add(send);
        menuObjects.add(inviteme);

        return menuObjects;
    }
    
    private void loadData() {
		String saveCache = loadCache(CACHE_DATA_INFO);
    	// A cached first page is parsed with no network call and no progress dialog.
    	if (saveCache != null) {
    		MyLog.v(TAG, "loadPersonalData saveCache != null.");
    		mAllList1.clear();
    		// Parsing cached text can still set paging flags or show an error if the stored reply
    		// carries an error code.
    		parseJson(saveCache, mAllList1);
    		if(mAllList1 != null && mAllList1.size() > 0) {
    			mAdapter1.setDateList(mAllList1);
    		}
    	} else {
    		if(mAllList1 != null && mAllList1.size() > 0) {
    			mAllList1.clear();
    		}
    		JSONObject rootObject = new JSONObject();
	        try {
	        	rootObject.put("request_code", 1007);
	        	JSONObject dataObject = new JSONObject();
	        	dataObject.put("uid", UserBasicInfo.getInstance().uid);
	        	rootObject.put("data", dataObject);
	        } catch (JSONException e) {
	        	e.printStackTrace();
	        	MyLog.v(TAG, "loadData message error.");
	            return;
	        }
	        String json = rootObject.toString();
    		// Every exit of the handler below stops this dialog; parseJson also stops it on an
    		// error reply, and stopping twice follows.
    		ProgressDiaglog.startProgressDialog(context);
    		HttpUtil.doUserDateRequest(json, new TextHttpResponseHandler() {

    			@Override
    			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
    				ProgressDiaglog.stopProgressDialog();
    				showError(R.string.load_failed, context.getString(R.string.waiting_from_web));
    			}

    			@Override
    			public void onSuccess(int statusCode, Header[] headers, String responseString) {
    				if (statusCode != 200) {
    					MyLog.v(TAG, "[analyticJson] statusCode=" + statusCode);
    					ProgressDiaglog.stopProgressDialog();
    					showError(R.string.load_failed, context.getString(R.string.waiting_from_web));
    				} else {
    					ArrayList<DateInfo> result = parseJson(responseString, mAllList1);
    					// A null result means an error reply, so the adapter is not given the list
    					// on that path.
    					if(result != null) {
    						mAdapter1.setDateList(mAllList1);
    					}
    					ProgressDiaglog.stopProgressDialog();
    				}
    			}
    		});
    	}
    }
    
    /**
     * Parses a date reply into allList and returns it, or null after an error. err_code 10006
     * shows the empty view while mCurrListPage is 1 and otherwise ends paging. 10001 shows the
     * token error, and any other code shows load_failed.
     */
    private ArrayList<DateInfo> parseJson(String responseString, ArrayList<DateInfo> allList) {
		try {
			MyLog.v(TAG, "[analyticJson] responseString=" + responseString);
			JSONObject rootObject = new JSONObject(responseString);
			if (rootObject.getInt("err_code") != 0) {
				ProgressDiaglog.stopProgressDialog();
				if (10006 == rootObject.getInt("err_code")) {
					if(mCurrListPage == 1) {
						emptyView_1.setVisibility(View.VISIBLE);
						listView_1.setVisibility(View.GONE);
					} else {
						mPageNoData = true;
					}
				} else if (10001 == rootObject.getInt("err_code")) {
					showError(R.string.token_error, context.getString(R.string.waiting_from_web));
				} else {
					MyLog.v(TAG, "[analyticJson] errorcode:" + rootObject.getInt("err_code") + ",message:" + rootObject.getString("err_msg"));
					showError(R.string.load_failed, context.getString(R.string.waiting_from_web));
				}
				return null;
			} else {
				if(!rootObject.isNull("data")) {
					JSONArray jsonArray = rootObject.getJSONArray("data");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jo = (JSONObject) jsonArray.opt(i);
						DateInfo date = new DateInfo();
						
						// Keys checked with isNull are optional; every key read with a bare
						// getString or getInt is required, and a missing one throws JSONException,
						// handled below.
						if(!jo.isNull("realname")) {
							date.realname = jo.getString("realname");
						}
						
						if(!jo.isNull("name")) {
							date.username = jo.getString("name");
						}
						
						date.uid = jo.getString("uid");
						date.did = jo.getString("id");
						date.userImageUrl = jo.getString("avatar_normal");
						date.birthday = jo.getString("birthday");
						date.userTall = jo.getString("tall");
						date.userLiveCity = jo.getString("live_city");
						date.dateCreateTime = jo.getString("create_time");
						
						date.dateType = jo.getInt("date_topic");
						date.payType = jo.getInt("pay_type");
						date.time = jo.getString("date_time");
						date.address = jo.getString("date_address");
						date.detail = jo.getString("detail_describe");
						if(!jo.isNull("date_poster_image")) {
							date.dateImageUrl = jo.getString("date_poster_image");
						}
						allList.add(date);
					}
					// With mPerPageCount at 20, a page of 20 rows leaves paging open, while a page
					// of 12 sets mPageNoData and later loadNextPage calls do nothing.
					if(jsonArray.length() < mPerPageCount) {
						mPageNoData = true;
					}
				} else {
					mPageNoData = true;
				}
			}
		} catch (JSONException e) {
			ProgressDiaglog.stopProgressDialog();
			e.printStackTrace();
			showError(R.string.load_failed, context.getString(R.string.waiting_from_web));
			return null;
		}
		// The list passed in is returned for a reply read without error, null otherwise. Rows
		// parsed before a failing row stay in the list.
		return allList;
    }
    /**
     * Page of the date list last requested; it starts at 1 for the loadData request.
     */
    private int mCurrListPage = 1;
    private boolean mPageNoData = false;
	/**
	 * Page size shared by both lists: a shorter page marks that list's end.
	 */
	private final int mPerPageCount = 20;
    /**
     * The counter is raised before the request; each handler failure lowers it again. From 1 it
     * goes to 2 and requests page 2, and a failure puts it back to 1.
     */
    public void loadNextPage() {
		if(!mPageNoData) {
			mCurrListPage++;
			loadNextPageFromHttp(mCurrListPage);
		}
    }
    
    private void loadNextPageFromHttp(final int page) {
    	// Later pages append the number to the prefix, so page 2 reads the key
    	// "cache_data_info_12".
    	String saveCache = loadCache(CACHE_DATA_INFO+page);
    	if (saveCache != null) {
    		MyLog.v(TAG, "loadAdvData saveCache != null.");
    		// On a cache hit the parse result is not checked and the adapter is refreshed either
    		// way, with no dialog shown.
    		parseJson(saveCache, mAllList1);
    		mAdapter1.notifyDataSetChanged();
    	} else {
    		JSONObject rootObject = new JSONObject();
	        try {
	        	rootObject.put("request_code", 1007);
	        	JSONObject dataObject = new JSONObject();
	        	dataObject.put("uid", UserBasicInfo.getInstance().uid);
	        	// Unlike loadData, later pages send their page number.
	        	dataObject.put("page", page);
	        	rootObject.put("data", dataObject);
	        } catch (JSONException e) {
	        	e.printStackTrace();
	        	MyLog.v(TAG, "loadData message error.");
	            return;
	        }
	        String json = rootObject.toString();
    		ProgressDiaglog.startProgressDialog(context);
    		HttpUtil.doUserDateRequest(json, new TextHttpResponseHandler() {

    			@Override
    			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
    				MyLog.v(TAG, "loadAdvData error:" + statusCode);
    				// The page was not loaded, so the next loadNextPage asks for it again.
    				mCurrListPage--;
    				ProgressDiaglog.stopProgressDialog();
    			}

    			@Override
    			public void onSuccess(int statusCode, Header[] headers, String responseString) {
    				if (statusCode != 200) {
    					MyLog.v(TAG, "loadAdvData error:" + statusCode);
    					mCurrListPage--;
    					ProgressDiaglog.stopProgressDialog();
    				} else {
    					boolean read = parseJson(responseString, mAllList1) != null;
    					// A refused page leaves the list as it is: a refresh would show the last row
    					// again, which asks for the next page at once.
    					if(read)
    						mAdapter1.notifyDataSetChanged();
    					if(read && mAllList1.size() > 0) {
    						// The page is saved under the page it answers. Nothing is saved for an
    						// error reply or while the list is still empty.
    						saveToCache(CACHE_DATA_INFO+page, responseString);
    					}
    					ProgressDiaglog.stopProgressDialog();
    				}
    			}
    		});
    	}
    }
    
    
    /**
     * Same pattern as loadNextPage: the counter rises first and doGetStoryList receives the new
     * value, as its body requires.
     */
    public void loadStoryNextPage() {
		if(!mStoryPageNoData) {
			mStoryCurrListPage++;
			doGetStoryList(mStoryCurrListPage);
		}
    }
    
    private int mStoryCurrListPage = 1;
    private boolean mStoryPageNoData = false;
    /**
     * Page keys append "_PAGE_" and the number, giving STORY_TIMELINE_LIST_PAGE_2 for page 2, the
     * form onActivityResult removes.
     */
    final String CACHE_TIMELINE_LIST = "STORY_TIMELINE_LIST";
    /**
     * Prefix of the date cache keys: the first page uses it alone, later pages append their
     * number.
     */
    private String CACHE_DATA_INFO = "cache_data_info_1";
	/**
	 * The cache keys use the page argument, but the request body reads mStoryCurrListPage, so
	 * callers must pass the current value of that field. Every caller here does.
	 */
	private void doGetStoryList(final int page) {
		String saveCache = loadCache(CACHE_TIMELINE_LIST+"_PAGE_"+page);
		if (saveCache != null) {
			MyLog.v(TAG, "doGetStoryList saveCache != null.");
			// The cached text is parsed at once; its result is ignored and nothing is written
			// back.
			analyze(saveCache);
		} else {
			JSONObject rootObject = new JSONObject();
	        try {
	        	rootObject.put("request_code", 1006);
	        	JSONObject dataObject = new JSONObject();
	        	dataObject.put("page", mStoryCurrListPage);
	        	rootObject.put("data", dataObject);
	        } catch (JSONException e) {
	        	e.printStackTrace();
	        	MyLog.v(TAG, "PostRequest message error.");
	            return;
	        }
	        
	        String json = rootObject.toString();
			HttpUtil.doUserStoryRequest(json, new TextHttpResponseHandler() {

				// Story requests never start the progress dialog, so a failure has nothing to
				// stop. A later page that failed is asked for again by the next loadStoryNextPage.
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable erro) {
					// Page 1 is never lowered, so the counter stays at least 1. If page 3 fails,
					// it drops to 2, and the next loadStoryNextPage asks for 3 again.
					if(page > 1)
						mStoryCurrListPage--;
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					if (statusCode != 200) {
						MyLog.v(TAG, "[analyticJson] statusCode=" + statusCode);
						// As in analyze, only a failed first page gives way to the empty view.
						if(page == 1) {
							emptyView_0.setVisibility(View.VISIBLE);
							listView_0.setVisibility(View.GONE);
						} else
							mStoryCurrListPage--;
					} else {
						// A body that parses with err_code 0 is cached under its page, so a later
						// call for that page reads the cache instead of the network; an error is
						// asked for again next time.
						if(analyze(responseString)) {
							saveToCache(CACHE_TIMELINE_LIST+"_PAGE_"+page, responseString);
						}
					}
				}
			});
		}
	}
	
	@Override
	public void setInitialSavedState(Fragment.SavedState state) {
		// Only forwards to the superclass.
		super.setInitialSavedState(state);
	}
	
	/**
	 * Returns true only for a reply read without error (err_code 0).
	 */
	private boolean analyze(String responseString) {
		try {
			MyLog.v(TAG, "[analyze] responseString=" + responseString);
			JSONObject rootObject = new JSONObject(responseString);
			// An error reply adds no rows; the empty view replaces the list only on page 1, so
			// rows of earlier pages stay visible.
			if (rootObject.getInt("err_code") != 0) {
				MyLog.v(TAG, "[analyze] errorcode:" + rootObject.getInt("err_code") + ",message:" + rootObject.getString("err_msg"));
				if(mStoryCurrListPage == 1) {
					emptyView_0.setVisibility(View.VISIBLE);
					listView_0.setVisibility(View.GONE);
				}
			} else {
				// An alias, so rows are appended to the same list the adapter and item clicks use.
				ArrayList<StoryItem> allList = mAllList0;
				if(!rootObject.isNull("data")) {
					JSONArray jsonArray = rootObject.getJSONArray("data");
					MyLog.v(TAG, "[analyze] jsonArray.length()=" + jsonArray.length());
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jo = (JSONObject) jsonArray.opt(i);
						StoryItem timeline = new StoryItem();
						
						if(!jo.isNull("create_time")) {
							timeline.create_time = jo.getString("create_time");
						}
						
						timeline.id = jo.getInt("id");
			
						if(!jo.isNull("content")) {
							timeline.content = jo.getString("content");
						}
						
						if(!jo.isNull("subject")) {
							timeline.subject = jo.getString("subject");
						}
						// These unconditional reads, with the repeated subject, create_time and id
						// below, make those keys required even where an isNull check came first; a
						// missing one throws, and analyze returns false.
						timeline.click_nums = jo.getString("click_nums");
						timeline.comment_nums = jo.getString("comment_nums");
						timeline.create_time = jo.getString("create_time");
						timeline.love_nums = jo.getString("love_nums");
						timeline.dislike_nums = jo.getString("dislike_nums");
						// The marker is kept only when it is neither JSON null nor the literal
						// text "null".
						if(!jo.isNull("marker") && !jo.getString("marker").equals("null")) {
							timeline.marker = jo.getString("marker");
						}
						timeline.subject = jo.getString("subject");
						timeline.id = jo.getInt("id");
						
						if(!jo.isNull("image_0")) {
							timeline.image_0 = jo.getString("image_0");
						}
						
						if(!jo.isNull("realname")) {
							timeline.realname = jo.getString("realname");
						}
						
						if(!jo.isNull("name")) {
							timeline.username = jo.getString("name");
						}
						
						timeline.uid = jo.getString("uid");
						timeline.userImageUrl = jo.getString("avatar_normal");
						timeline.birthday = jo.getString("birthday");
						timeline.userTall = jo.getString("tall");
						timeline.userLiveCity = jo.getString("live_city");
						
						allList.add(timeline);
					}
					// A story page of 20 rows leaves paging open; 7 rows sets mStoryPageNoData,
					// and loadStoryNextPage stops.
					if(jsonArray.length() < mPerPageCount) {
						mStoryPageNoData = true;
					}
					// The list is shown once any rows exist; a first page with an empty array
					// shows the empty view instead.
					if(allList != null && allList.size() != 0) {
						emptyView_0.setVisibility(View.GONE);
						listView_0.setVisibility(View.VISIBLE);
						mAdapter0.setData(allList);
						mAdapter0.notifyDataSetChanged();
					} else {
						emptyView_0.setVisibility(View.VISIBLE);
						listView_0.setVisibility(View.GONE);
					}
				} else {
					// A null data field ends story paging on any page but hides the list only on
					// page 1.
					if(mStoryCurrListPage == 1) {
						emptyView_0.setVisibility(View.VISIBLE);
						listView_0.setVisibility(View.GONE);
					} 
					mStoryPageNoData = true;
				}
				// True also for an empty or null data field, so such replies are cached like any
				// other.
				return true;
			}
		} catch (JSONException e) {
			// A parse failure returns false, so nothing is cached; rows added before the failing
			// row stay in mAllList0.
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public BaseFragment getFragment() {
		return this;
	}
	
	/**
	 * The date list's adapter passes 1 and pages the dates; the story list's passes 0.
	 */
	@Override
	public void loadNextPage(int select) {
		// Any value other than 1 pages the story list, not only 0.
		if (select == 1) {
			loadNextPage();
		} else {
			loadStoryNextPage();
		}
	}
}
