/*
 * Builds a home screen of three swipeable tabs, each a pull-to-refresh user list whose header
 * holds an advert banner carousel and a card that cycles through that tab's new users. initView
 * inflates the pages, loads adverts and calls loadData(false). That call fills tab 0 from cache or
 * request code 1007 and, while firstEnterIn is set, chains to loadData(true) for tab 1, which
 * chains to loadNewUserPageFromHttp for tab 2; that load clears firstEnterIn once it has a cached
 * page or a reply. Every tab's reply passes through parseJson, which picks the tab's side lists by
 * the identity of the list it is given. Later pages come through loadNextPage from the adapters,
 * and a per-tab city or gender filter chosen in dialogs is kept in SharedPreferences and reapplied
 * by checkFilter after each load.
 */
package star.yx.tabview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allthelucky.common.view.ViewPagerIndicatorView;
import com.elvono.commonUtil.MyLog;
import com.elvono.commonUtil.ProgressDiaglog;
import com.elvono.data.WebItemInfo;
import com.elvono.httputil.HttpUtil;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ixnonia.app.R;
import com.ixnonia.app.activity.PersonalActivity;
import com.ixnonia.app.activity.SearchActivity;
import com.ixnonia.app.activity.TryingCallActivity;
import com.ixnonia.app.activity.WebBrowserActivity;
import com.ixnonia.app.activity.WriteTimeLineActivity;
import com.ixnonia.app.adapter.HomeListViewAdapter;
import com.ixnonia.app.view.Dialog_SingleChoice_Fragment;
import com.ixnonia.app.view.Dialog_String_Fragment;
import com.ixnonia.app.view.ListViewWithHeader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;
import com.ralvalor.ngn.manager.RegisterManager;
import com.yalantis.contextmenu.lib.MenuObject;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页Fragment
 */
public class FirstPageFragment extends BaseFragment implements ITabClickListener,Dialog_String_Fragment.Fragment_Dialog_Listener,View.OnClickListener,HomeListViewAdapter.PageLoader {
	public static String TAG = "FirstPageFragment";
	Context context = null;
	View mainView = null;
	/**
	 * While true, each tab's load in loadData chains on to the next tab, so the single start-up
	 * call fills all three; loadNewUserPageFromHttp sets it to false once tab 2 has been answered.
	 */
	private boolean firstEnterIn = true;
	/**
	 * Handler,用于响应Messge
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_UPDATE_PAGE:
				mViewPagerIndicatorView.getCurrSelected();
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * getCurrSelected() on this view decides which tab (0, 1 or 2) the header cycle, isFilter and
	 * the filter dialog callback act on.
	 */
	private ViewPagerIndicatorView mViewPagerIndicatorView;
	private View page0;
	private View page1;
	private View page2;
	private int window_width;
	/**
	 * Pull-to-refresh frames of tabs 0, 1 and 2; initListView tags each with its tab number so one
	 * shared PtrHandler can tell them apart.
	 */
	PtrClassicFrameLayout mPtrFrame;
	PtrClassicFrameLayout mPtrFrame2;
	PtrClassicFrameLayout mPtrFrame3;
	private static final int MESSAGE_UPDATE_PAGE = 0;
	private ListViewWithHeader userList0;
	private ListViewWithHeader userList1;
	private ListViewWithHeader userList2;
	private HomeListViewAdapter adapter0;
	private HomeListViewAdapter adapter1;
	private HomeListViewAdapter adapter2;
	private FragmentManager fragmentManager;
	private int frameheight;
	/**
	 * Keys for the cached first page of tab 0 and tab 1; later pages of any tab, and every page of
	 * tab 2, use CACHE_USERINFO_HOME_PAGE followed by type and page.
	 */
	private String CACHE_USERINFO_HOME_1 = "home_info_1";
	private String CACHE_USERINFO_HOME_2 = "home_info_2";
	private String CACHE_ADV_LIST = "adv_cache_info_2";
	private String CACHE_USERINFO_HOME_PAGE = "home_page_cache_info_";
	/**
	 * In seconds: 60*30 = 1800.
	 */
	private int CACHE_TIME_OUT = 60*30; // 半小时
	/**
	 * In seconds: 60*60*3 = 10800.
	 */
	private int CACHE_ADV_TIME_OUT = 60 * 60 * 3; // 三小时
	/**
	 * Per-tab lists whose suffixes 1, 2, 3 belong to tabs 0, 1, 2: mNewUserList* feed the header
	 * card, mTopUserList* collect pinned users, and mAllList* are the rows bound to adapter0/1/2.
	 * parseJson tells the tabs apart by comparing against mAllList1/2/3, so these references must
	 * not be replaced.
	 */
	ArrayList<UserBasicInfo> mNewUserList1 = new ArrayList<UserBasicInfo>();
	ArrayList<UserBasicInfo> mNewUserList2 = new ArrayList<UserBasicInfo>();
	ArrayList<UserBasicInfo> mNewUserList3 = new ArrayList<UserBasicInfo>();
	ArrayList<UserBasicInfo> mTopUserList1 = new ArrayList<UserBasicInfo>();
	ArrayList<UserBasicInfo> mTopUserList2 = new ArrayList<UserBasicInfo>();
	ArrayList<UserBasicInfo> mTopUserList3 = new ArrayList<UserBasicInfo>();
	ArrayList<UserBasicInfo> mAllList1 = new ArrayList<UserBasicInfo>();
	ArrayList<UserBasicInfo> mAllList2 = new ArrayList<UserBasicInfo>();
	ArrayList<UserBasicInfo> mAllList3 = new ArrayList<UserBasicInfo>();
	/**
	 * retryTimes is shared by tabs 0 and 1: each failed first-page request increments it and
	 * retries while it was below 3, so a tab gets up to four attempts (counts 0, 1, 2 retry, 3
	 * stops). A 200 reply or a pull refresh resets it to 0.
	 */
	final int RETRY_MAX_TIMES = 3;
	int retryTimes = 0;
	/**
	 * Next position in each tab's new-user list for the header card; it only grows, and
	 * runnableHeaderAnimation wraps it back to 0 once it passes the last user.
	 */
	int mCurrHeaderIndex1 = 0;
	int mCurrHeaderIndex2 = 0;
	int mCurrHeaderIndex3 = 0;
	/**
	 * Milliseconds for each header slide; startHeightAnimation also adds it to the 3000 ms pause
	 * between cards.
	 */
	final int ANIMATION_TIME = 300;
	/**
	 * Shows the next new user of the selected tab, slides the card in and, unless
	 * stopHeaderAnimation has run, reposts itself through startHeightAnimation, so the card
	 * changes every 3300 ms. Example with two new users: the index goes 0, 1, then 2 > 1 resets it
	 * to 0.
	 */
	Runnable runnableHeaderAnimation = new Runnable() {
		
		@Override
		public void run() {
			if (mViewPagerIndicatorView.getCurrSelected() == 0) {
				// The range check comes before the draw, so an index left past the end by
				// parseJson's first draw, or by a list that shrank on reload, is wrapped too.
				if (mCurrHeaderIndex1 > mNewUserList1.size() - 1)
					mCurrHeaderIndex1 = 0;
				refreshHeaderView(page0, mCurrHeaderIndex1++, mNewUserList1);
				setHeaderViewVisible(View.VISIBLE,
						page0.findViewById(R.id.header_animator));
			} else if (mViewPagerIndicatorView.getCurrSelected() == 1) {
				if (mCurrHeaderIndex2 > mNewUserList2.size() - 1)
					mCurrHeaderIndex2 = 0;
				refreshHeaderView(page1, mCurrHeaderIndex2++, mNewUserList2);
				setHeaderViewVisible(View.VISIBLE,
						page1.findViewById(R.id.header_animator));
			} else if (mViewPagerIndicatorView.getCurrSelected() == 2) {
				if (mCurrHeaderIndex3 > mNewUserList3.size() - 1)
					mCurrHeaderIndex3 = 0;
				refreshHeaderView(page2, mCurrHeaderIndex3++, mNewUserList3);
				setHeaderViewVisible(View.VISIBLE,
						page2.findViewById(R.id.header_animator));
			}

			if (!bStopHeaderAnimation) {
				startHeightAnimation();
			}
		}
	};
	boolean bStopHeaderAnimation = false;
	
	/**
	 * These banner fields are reassigned by each initHeadImage call, so after initView has built
	 * all three list headers they hold tab 2's banner.
	 */
	private LinearLayout ll_point;
	private ArrayList<View> arrayList;
	private ArrayList<ImageView> imageViews;
	private FrameLayout frameLayout;
	/**
	 * Local banner images, used when advList is still empty as initPagerChild runs.
	 */
	private int image_id[] = {
			R.drawable.bg_newyear_go_home,
			R.drawable.bg_newyear_go_travel,
	};
    /**
     * Rows of the ArrayAdapter that initHeadImage sets on a list; initListView replaces that
     * adapter with a HomeListViewAdapter right afterwards.
     */
    private final String[] msg = { "one", "two", "three","four","five","six","seven"};
	/**
	 * Created on first use by getAdvImageOption and reused for every advert image.
	 */
	DisplayImageOptions advoptions = null;
	/**
	 * Created per view in onCreateView; each list header schedules its banner page turns on it and
	 * onDestroyView cancels it.
	 */
	Timer timer;
	/**
	 * Delays the compose-screen launch in onClick by 100 ms.
	 */
	Handler postHander = new Handler();
	/**
	 * Filled by parseAdvJson, which clears it first; banner taps index into it by page position.
	 */
	private List<AdvInfo> advList = new ArrayList<AdvInfo>();

	/**
	 * The page counters and firstEnterIn are reset so a recreated view reloads every tab from page
	 * 1. Each view gets a new timer for its banners; onDestroyView cancels it.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.activity_home_layout, container,
				false);
		/* initial */
		firstEnterIn = true;
		mCurrListPage3 = 1;
		mCurrListPage2 = 1;
		mCurrListPage1 = 1;
		// Set before initView, which inflates the pages and builds adapters and dialogs with it.
		context = getActivity();
		// Timer(true) runs on a daemon thread; it has to exist before initView, since
		// initHeadImage schedules the banner tasks on it.
		timer = new Timer(true);
		initView();
		return mainView;
	}

	/**
	 * The banners' page turns and the header animation end with the view they move.
	 */
	@Override
	public void onDestroyView() {
		timer.cancel();
		stopHeaderAnimation();
		super.onDestroyView();
	}

	/**
	 * The pages are inflated and the indicator set up before initListView and loadData, which look
	 * up views in page0 to page2 and read the selected tab. loadAdvData runs before the banners
	 * are built, so a cached advert list is already in advList and the banners show adverts; a
	 * network reply comes later and the banners already built keep the local images.
	 */
	private void initView() {
		window_width = (int) getResources().getDimension(R.dimen.window_width);
		filterConditions = getResources().getStringArray(R.array.filter_conditions);
		page0 = LayoutInflater.from(context).inflate(
				R.layout.activity_home_pager_0, null);
		page1 = LayoutInflater.from(context).inflate(
				R.layout.activity_home_pager_1, null);
		page2 = LayoutInflater.from(context).inflate(
				R.layout.activity_home_pager_2, null);
		 List<ViewPagerIndicatorView.TabInfo> mTabs = new ArrayList<ViewPagerIndicatorView.TabInfo>();
	        mTabs.add(new ViewPagerIndicatorView.TabInfo("推荐", page0));
	        mTabs.add(new ViewPagerIndicatorView.TabInfo("缘分", page1));
	        mTabs.add(new ViewPagerIndicatorView.TabInfo("新人", page2));
	        mViewPagerIndicatorView = (ViewPagerIndicatorView) mainView.findViewById(R.id.viewpager_indicator_view);
	        mViewPagerIndicatorView.setupLayout(mTabs);
	        // The indicator view posts its messages to mHandler.
	        mViewPagerIndicatorView.setHandler(mHandler);
	        loadAdvData();
	        initListView(page0);
	        initListView(page1);
	        initListView(page2);
	        // The city sets must exist before loadData, because parseJson adds to them even when
	        // it reads a cached reply synchronously.
	        initData();
	        // Closed by the last step of the start-up chain or by whichever failure path ends it.
	        ProgressDiaglog.startProgressDialog(context);
	        loadData(false);
	}

	/**
	 * Returns without calling while the user has the default id or the register manager is not in
	 * REGISTER_SUCCESS; otherwise opens TryingCallActivity with the number, MEDIA_TYPE 1 and
	 * IS_MAKE_CALL true.
	 */
	private void startCall(String number) {
		if(UserBasicInfo.getInstance().uid.equals(UserBasicInfo.DEFAULAT_ID)){
			return;
		}else if(RegisterManager.getInstance().getCurrentRegisterStatus() != RegisterManager.REGISTER_STATUS.REGISTER_SUCCESS){
			Log.d(TAG, "RegisterManager.getInstance().getRegisterStatus():"+RegisterManager.getInstance().getCurrentRegisterStatus());
			return;
		}
		Intent intent = new Intent(context, TryingCallActivity.class);
		intent.putExtra("MEDIA_TYPE", 1);
		intent.putExtra("IS_MAKE_CALL", true);
		intent.putExtra("CALL_NUMBER", number);
		startActivity(intent);
	}
	
	@Override
	public void fetchData() {
	}

	/**
	 * True only until tab 2's first load has finished.
	 */
	private boolean needUpdate() {
		return firstEnterIn;
	}
	
	/**
	 * Stores the raw advert reply under key so the next loadAdvData can parse it instead of asking
	 * the server.
	 */
	private void saveADVToCache(String key, String data, int timeout) {
		getCache().put(key, data);
	}

	/**
	 * selectTab2 picks tab 1 (true) or tab 0 (false); both fetch page 1 with request code 1007 and
	 * type 1 or 0. A cached reply is used only when it yields at least one user, otherwise the
	 * request is sent. The tab-0 branch ends in loadData(true) while firstEnterIn is set, and the
	 * tab-1 branch in loading tab 2's page 1, which is how one call from initView fills all three
	 * tabs.
	 */
	private void loadData(final boolean selectTab2) {
		MyLog.v(TAG, "loadData:"+selectTab2);
		if(selectTab2){
			String saveCache = loadCache(CACHE_USERINFO_HOME_2);
			if (saveCache != null) {
				MyLog.v(TAG, "selectTab2 loadPersonalData saveCache != null.");
				// parseJson appends to the list it is given, so the list is emptied before the
				// cached reply is read.
				mAllList2.clear();
				parseJson(saveCache, mAllList2);
				if (mAllList2 != null && mAllList2.size() > 0) {
					adapter1.setData(mAllList2);
					// Reapplies the tab's saved filter to the freshly bound rows.
					checkFilter(1);
					if(firstEnterIn){
						// Start-up chain: tab 1 came from cache, so tab 2 is loaded next.
						loadNewUserPageFromHttp(2, this.mCurrListPage3);
					}
					return;
				}
			}
			mAllList2.clear();
			JSONObject js_root = new JSONObject();
			try {
				js_root.put("request_code", 1007);
				JSONObject js_data = new JSONObject();
				js_data.put("uid", UserBasicInfo.getInstance().uid);
				js_data.put("type", 1);
				js_root.put("data", js_data);
			} catch (JSONException e1) {
				e1.printStackTrace();
				mPtrFrame2.refreshComplete();
				MyLog.v(TAG, "loadData message error.");
				return;
			}
			String paramsJson = js_root.toString();
			HttpUtil.doUserRequest(paramsJson, new TextHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					// Retrying calls loadData again, which checks the cache once more before
					// sending.
					if (retryTimes++ < RETRY_MAX_TIMES) {
						loadData(true);
					} else {
						mPtrFrame2.refreshComplete();
						ProgressDiaglog.stopProgressDialog();
						showError(R.string.load_failed,
								context.getString(R.string.waiting_from_web));
					}
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						String responseString) {
					// The pull spinner is closed on every reply, including those that will be
					// retried.
					mPtrFrame2.refreshComplete();
					if (statusCode != 200) {
						MyLog.v(TAG, "[analyticJson] statusCode=" + statusCode);
						if (retryTimes++ < RETRY_MAX_TIMES) {
							loadData(true);
						} else {
							ProgressDiaglog.stopProgressDialog();
							showError(R.string.load_failed,
									context.getString(R.string.waiting_from_web));
						}
						return;
					} else {
						// A 200 reply resets the shared counter, so tab 0's next failures get
						// their full retries.
						retryTimes = 0;
						mAllList2.clear();
						parseJson(responseString, mAllList2);
						if (mAllList2 != null && mAllList2.size() > 0) {
							adapter1.setData(mAllList2);
							checkFilter(1);
							// Only a reply that yields rows is cached, so an error reply is
							// fetched again next time.
							saveToCache(CACHE_USERINFO_HOME_2, responseString);
						}
					}
					// Closed before tab 2 loads; loadNewUserPageFromHttp opens its own dialog only
					// for pages after 1.
					ProgressDiaglog.stopProgressDialog();
					if(firstEnterIn)
						loadNewUserPageFromHttp(2, mCurrListPage3);
				}
			});
		}else{
			String saveCache = loadCache(CACHE_USERINFO_HOME_1);
			if (saveCache != null) {
				MyLog.v(TAG, "loadPersonalData saveCache != null.");
				mAllList1.clear();
				parseJson(saveCache, mAllList1);
				if (mAllList1 != null && mAllList1.size() > 0) {
					adapter0.setData(mAllList1);
					checkFilter(0);
					mPtrFrame.refreshComplete();
					// During start-up the dialog stays open for the tab-1 load that follows;
					// otherwise it closes here.
					if(firstEnterIn)
						loadData(true);
					else
						ProgressDiaglog.stopProgressDialog();
					return;
				}
			}
			mAllList1.clear();
			JSONObject js_root = new JSONObject();
			try {
				js_root.put("request_code", 1007);
				JSONObject js_data = new JSONObject();
				js_data.put("uid", UserBasicInfo.getInstance().uid);
				js_data.put("type", 0);
				js_root.put("data", js_data);
			} catch (JSONException e1) {
				e1.printStackTrace();
				mPtrFrame.refreshComplete();
				ProgressDiaglog.stopProgressDialog();
				MyLog.v(TAG, "loadData message error.");
				return;
			}
			String paramsJson = js_root.toString();
			HttpUtil.doUserRequest(paramsJson, new TextHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					// Same retry rule as tab 1, sharing retryTimes with it.
					if (retryTimes++ < RETRY_MAX_TIMES) {
						loadData(false);
					} else {
						mPtrFrame.refreshComplete();
						ProgressDiaglog.stopProgressDialog();
						showError(R.string.load_failed,
								context.getString(R.string.waiting_from_web));
					}
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						String responseString) {
					mPtrFrame.refreshComplete();
					if (statusCode != 200) {
						MyLog.v(TAG, "[analyticJson] statusCode=" + statusCode);
						if (retryTimes++ < RETRY_MAX_TIMES) {
							loadData(false);
						} else {
							ProgressDiaglog.stopProgressDialog();
							showError(R.string.load_failed,
									context.getString(R.string.waiting_from_web));
						}
						return;
					} else {
						retryTimes = 0;
						mAllList1.clear();
						parseJson(responseString, mAllList1);
						if (mAllList1 != null && mAllList1.size() > 0) {
							adapter0.setData(mAllList1);
							saveToCache(CACHE_USERINFO_HOME_1, responseString);
							checkFilter(0);
						}
					}
					// The header card cycle starts here, after a network reply for tab 0.
					startHeightAnimation();
					if(firstEnterIn)
						loadData(true);
					else
						ProgressDiaglog.stopProgressDialog();
				}
			});
	}}
	
	/**
	 * Appends the users in result to allList and returns the same list, or null for an error reply
	 * or one that does not parse, which is not to be cached. The list is matched by
	 * identity against mAllList1/2/3 to pick that tab's side state: the new-user and top lists,
	 * the no-more-data flag and the city set. A caller must pass one of those three lists exactly.
	 * Error code 10006 marks the tab as having no more pages, 10001 shows a token error and any
	 * other code shows load_failed.
	 */
	private ArrayList<UserBasicInfo> parseJson(String result,final ArrayList<UserBasicInfo> allList) {
		try {
			MyLog.v(TAG, "[analyticJson] responseString=" + result);
			
			JSONObject jsonRoot = new JSONObject(result);
			// getInt throws when err_code is absent, which ends in the catch below with
			// load_failed and null.
			if (jsonRoot.getInt("err_code") != 0) {
				if (10006 == jsonRoot.getInt("err_code")) {
					if(allList == mAllList1)
						mPage1NoData = true;
					else if(allList == mAllList2)
						mPage2NoData = true;
					else if(allList == mAllList3)
						mPage3NoData = true;
				} else if (10001 == jsonRoot
						.getInt("err_code")) {
					showError(R.string.token_error,
							context.getString(R.string.waiting_from_web));
				} else {
					MyLog.v(TAG, "[analyticJson] errorcode:"
							+ jsonRoot.getInt("err_code") + ",message:"
							+ jsonRoot.getString("err_msg"));
					showError(R.string.load_failed,
							context.getString(R.string.waiting_from_web));
				}
				return null;
			} else {
				// With err_code 0 and no data field the method reaches the final return and gives
				// back allList unchanged, which callers treat as a successful read.
				if (!jsonRoot.isNull("data")) {
					JSONArray jsonArray = jsonRoot.getJSONArray("data");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jo = (JSONObject) jsonArray.opt(i);
						/* 添加新人惊喜 */
						if (!jo.isNull("new_user_lists")) {
							// A row may carry a new_user_lists array; those users go only into the
							// tab's header list, not into its rows.
							JSONArray newUserJsonArray = jo.getJSONArray("new_user_lists");
							for (int j = 0; j < newUserJsonArray.length(); ++j) {
								JSONObject temp = (JSONObject) newUserJsonArray.opt(j);
								UserBasicInfo user = getUser(temp);
								if (allList == mAllList1)
									mNewUserList1.add(user);
								else if (allList == mAllList2)
									mNewUserList2.add(user);
								else if (allList == mAllList3)
									mNewUserList3.add(user);
							}
							// The first card is drawn 100 ms later on mHandler, and the index is
							// advanced so the timed cycle continues with the next user.
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (allList == mAllList1)
										refreshHeaderView(page0,
												mCurrHeaderIndex1++,
												mNewUserList1);
									else if (allList == mAllList2)
										refreshHeaderView(page1,
												mCurrHeaderIndex2++,
												mNewUserList2);
									else
										refreshHeaderView(page2,
												mCurrHeaderIndex3++,
												mNewUserList3);
								}
							}, 100);
						}
						
						/* 添加置顶 */
						if (!jo.isNull("top_user_lists")) {
							// Pinned users are marked isTop and added to the rows ahead of the row
							// that carries them, besides being kept in the tab's top list.
							JSONArray newUserJsonArray = jo.getJSONArray("top_user_lists");
							for (int j = 0; j < newUserJsonArray.length(); ++j) {
								JSONObject temp = (JSONObject) newUserJsonArray.opt(j);
								UserBasicInfo user = getUser(temp);
								if (allList == mAllList1)
									mTopUserList1.add(user);
								else if (allList == mAllList2)
									mTopUserList2.add(user);
								else if (allList == mAllList3)
									mTopUserList3.add(user);
								user.isTop = true;
								allList.add(user);
							}
						}
						// getUser builds a new object each call, so tab 2's header entry and its
						// row are separate instances.
						if (allList == mAllList3)
							// 新注册用户加入header
							mNewUserList3.add(getUser(jo));
						
						UserBasicInfo user = getUser(jo);
						
						// Each tab gathers the distinct non-blank cities of its rows, trimmed;
						// these are the choices the city filter dialog offers for that tab.
						if (allList == mAllList1) {
							if (user.live_city != null
									&& !addressSet1.contains(user.live_city)
									&& user.live_city.trim().length() > 0)
								addressSet1.add(user.live_city.trim());
						} else if (allList == mAllList2) {
							if (user.live_city != null
									&& !addressSet2.contains(user.live_city)
									&& user.live_city.trim().length() > 0)
								addressSet2.add(user.live_city.trim());
						} else if (allList == mAllList3) {
							if (user.live_city != null
									&& !addressSet3.contains(user.live_city)
									&& user.live_city.trim().length() > 0)
								addressSet3.add(user.live_city.trim());
						}
						allList.add(user);
					}
					// Tab 2's card is drawn once per page, 100 ms after the whole page has been
					// read.
					if(allList == mAllList3){
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								refreshHeaderView(page2,
										mCurrHeaderIndex3++,
										mNewUserList3);
							}
						}, 100);
					}
					// A reply shorter than a full page (PER_PAGE_MAX_COUNT rows) is
					// taken as the last page, and later loadNextPage calls for this tab do
					// nothing.
					if(jsonArray.length()<PER_PAGE_MAX_COUNT){
						if(allList == mAllList1)
							mPage1NoData = true;
						else if(allList==mAllList2)
							mPage2NoData = true;
						else if(allList==mAllList3)
							mPage3NoData = true;
					}
					return allList;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			showError(R.string.load_failed,
					context.getString(R.string.waiting_from_web));
			return null;
		}
		return allList;
	}
	
	/**
	 * For GONE or INVISIBLE, slides the header up by its own height over ANIMATION_TIME and
	 * applies the visibility when the slide ends; any other value shows the header and slides it
	 * down into place. Example: a 120 px header animates translationY from -120 to 0 over 300 ms.
	 */
	private void setHeaderViewVisible(final int visible,
			final View header) {
		if (visible == View.GONE || visible == View.INVISIBLE) {
			ValueAnimator animation = ValueAnimator.ofFloat(0, header.getHeight()).setDuration(ANIMATION_TIME);
			animation.setTarget(header);
			animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				public void onAnimationUpdate(ValueAnimator animator) {
					header.setTranslationY(-(Float) animator
							.getAnimatedValue());
				}
			});
			animation.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator anim) {
					header.setVisibility(visible);
				}
			});
			animation.start();
		} else {
			header.setVisibility(View.VISIBLE);
			header.setY(header.getHeight());

			ValueAnimator animation = ValueAnimator.ofFloat(
					-header.getHeight(), 0).setDuration(ANIMATION_TIME);
			animation.setTarget(header);
			animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				public void onAnimationUpdate(ValueAnimator animator) {
					header.setTranslationY((Float) animator
							.getAnimatedValue());
				}
			});
			animation.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					header.setAlpha(1);
				}
			});
			animation.start();
		}
	}
	
	/**
	 * Clears the stop flag and posts the cycle runnable after 3000 + 300 = 3300 ms; each call adds
	 * one more post of it to mHandler.
	 */
	private void startHeightAnimation() {
		bStopHeaderAnimation = false;
		mHandler.postDelayed(runnableHeaderAnimation, 3000 + ANIMATION_TIME);
	}

	/**
	 * The flag keeps a runnable that is already running from reposting, and removeCallbacks drops
	 * every pending post of it.
	 */
	private void stopHeaderAnimation() {
		bStopHeaderAnimation = true;
		mHandler.removeCallbacks(runnableHeaderAnimation);
	}
	
	/**
	 * Fills page's card with userList's entry at index and wires the filter button and card taps;
	 * an empty list returns before anything is touched. index must lie within userList.
	 */
	private void refreshHeaderView(final View page,final int index,final ArrayList<UserBasicInfo> userList){
		if(userList.size()==0)
			return;
		//静态
		final View tuijian_condition = page.findViewById(R.id.tuijian_condition);
		// The filter button receives its listener only here, after the empty-list check.
		tuijian_condition.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Dialog_SingleChoice_Fragment dialog = Dialog_SingleChoice_Fragment.newInstance();
				dialog.setCancelable(true);
				dialog.setTitle(getString(R.string.condition_filter));
				List<String> list = Arrays.asList(filterConditions);
				dialog.setDate(list);
				// Position 0 marks this as the condition list; onFragment_Dialog_Listener treats
				// position 1 as the city list.
				dialog.setPosition(0);
				dialog.setDismissListener(FirstPageFragment.this);
				dialog.show(getActivity().getFragmentManager(), "Singlechoice");
			}
		});
		//动态
		View header = page.findViewById(R.id.header_animator);
		header.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// index and userList are captured when the card is drawn, so a tap opens the user
				// shown on the card.
				PersonalActivity.launch(getActivity(), userList.get(index));
			}
		});
		TextView nameView = (TextView) page.findViewById(R.id.new_user_name);
		nameView.setText(userList.get(index).userName);
		TextView ageView = (TextView) page.findViewById(R.id.new_user_old);
		ageView.setText(String.valueOf(UserBasicInfo.getOld(userList.get(index).userBirthday))+"岁");
		TextView tallView = (TextView) page.findViewById(R.id.new_user_tall);
		// org.json getString returns the text null for a JSON null, so both a missing value and
		// that text hide the height.
		if(userList.get(index).tall==null||userList.get(index).tall.equals("null")){
			tallView.setVisibility(View.GONE);
		}else{
			tallView.setText(userList.get(index).tall);
		}
		TextView cityView = (TextView) page.findViewById(R.id.new_user_address);
		cityView.setText(userList.get(index).live_city);
		TextView professionView = (TextView) page.findViewById(R.id.new_user_profession);
		professionView.setText(userList.get(index).profession_type);
	}
	
	/**
	 * Maps one user object to a UserBasicInfo. id, tall, birthday, keynote, signnote,
	 * avatar_normal, gendar, create_time and profession_type are read unconditionally, so a
	 * missing one throws JSONException and ends the whole parseJson call; the other fields are
	 * taken only when present and not null. realname, when present, replaces name.
	 */
	private UserBasicInfo getUser(JSONObject jo) throws JSONException {
		UserBasicInfo user = new UserBasicInfo();
		
		if (!jo.isNull("name")) {
			user.userName = jo.getString("name");
		}
		user.uid = jo.getString("id");
		if (!jo.isNull("realname")) {
			user.userName = jo.getString("realname");
		}
		user.tall = jo.getString("tall");
		user.userBirthday = jo.getString("birthday");
		user.userKeynote = jo.getString("keynote");
		user.userSignname = jo.getString("signnote");
		if (!jo.isNull("live_city")) {
			user.live_city = jo.getString("live_city");
		}
		user.userHeaderImageUrl = jo.getString("avatar_normal");
		user.userGender = jo.getInt("gendar");
		user.create_time = jo.getString("create_time");
		if (!jo.isNull("is_vip")) {
			user.is_vip = jo.getInt("is_vip");
		}
		if (!jo.isNull("love_num")) {
			user.like_people = jo.getInt("love_num");
		}
		
		if (!jo.isNull("vip_admin_enable")) {
			user.vip_admin_enable = jo.getInt("vip_admin_enable");
		}
		if (!jo.isNull("show_admin_enable")) {
			user.admin_show_home = jo.getInt("show_admin_enable");
		}
		if (!jo.isNull("zhenhun_admin_enable")) {
			user.admin_request_zhenhun = jo.getInt("zhenhun_admin_enable");
		}
		if (!jo.isNull("zhenhun_admin_enable")) {
			user.admin_show_topv = jo.getInt("vip_admin_enable");
		}
		
		user.profession_type = jo.getString("profession_type");
		return user;
	}

	/**
	 * Wires one page: the search bar opens SearchActivity, the list gets a banner header and its
	 * own HomeListViewAdapter with this fragment as page loader, and the pull frame is tagged with
	 * the tab number for the shared refresh handler. page is matched by identity against page0 to
	 * page2, so initView must have inflated them first.
	 */
	private void initListView(final View page) {
		/** search */
		View searchView = page.findViewById(R.id.header_search_view);
		searchView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SearchActivity.class);
				context.startActivity(intent);
			}
		});
		PtrClassicFrameLayout ptrFrame = (PtrClassicFrameLayout) page.findViewById(R.id.rotate_header_list_view_frame);
		if(page == page0){
			userList0 = (ListViewWithHeader)page.findViewById(R.id.home_list);
			initHeadImage(userList0);
			adapter0 = new HomeListViewAdapter(context,null,this);
			adapter0.setSelect(0);
			ptrFrame.setTag(0);
			this.mPtrFrame = ptrFrame;
			userList0.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The banner header occupies row 0, so the list position minus one is the
					// adapter index.
					PersonalActivity.launch(context,
									(UserBasicInfo)adapter0.getItem(position-1));
					
				}
			});
			userList0.setAdapter(adapter0);
		}else if(page == page1){
			userList1 = (ListViewWithHeader)page.findViewById(R.id.home_list);
			initHeadImage(userList1);
			adapter1 = new HomeListViewAdapter(context,null,this);
			adapter1.setSelect(1);
			ptrFrame.setTag(1);
			this.mPtrFrame2 = ptrFrame;
			userList1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					MyLog.v(TAG, "SELECT id:"+position);
					PersonalActivity.launch(context,
									(UserBasicInfo)adapter1.getItem(position-1));
				}
			});
			userList1.setAdapter(adapter1);
		}else if(page == page2){
			userList2 = (ListViewWithHeader)page.findViewById(R.id.home_list);
			initHeadImage(userList2);
			adapter2 = new HomeListViewAdapter(context,null,this);
			adapter2.setSelect(2);
			ptrFrame.setTag(2);
			this.mPtrFrame3 = ptrFrame;
			userList2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					MyLog.v(TAG, "SELECT id:"+position);
					PersonalActivity.launch(context,
									(UserBasicInfo)adapter2.getItem(position-1));
				}
			});
			userList2.setAdapter(adapter2);
		}

		ptrFrame.setLastUpdateTimeRelateObject(this);
		ptrFrame.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				MyLog.d(TAG, "onRefresh");
				ProgressDiaglog.startProgressDialog(context);
				// A refresh resets the shared retry counter, drops the tab's first-page cache,
				// sets paging back to page 1, clears the no-more-data flag and loads page 1. For
				// tab 2 the key is CACHE_USERINFO_HOME_PAGE + 2 + 1, giving
				// home_page_cache_info_21, the key loadNewUserPageFromHttp reads for page 1;
				// cached later pages are kept.
				retryTimes = 0;
				if((Integer) frame.getTag()==0){
					removeKey(CACHE_USERINFO_HOME_1);
					mCurrListPage1 = 1;
					mPage1NoData = false;
					loadData(false);
				}else if((Integer) frame.getTag()==1){
					removeKey(CACHE_USERINFO_HOME_2);
					mCurrListPage2 = 1;
					mPage2NoData = false;
					loadData(true);
				}else{
					mCurrListPage3 = 1;
					mPage3NoData = false;
					removeKey(CACHE_USERINFO_HOME_PAGE + 2 + mCurrListPage3);
					loadNewUserPageFromHttp(2, mCurrListPage3);
				}
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						content, header);
			}
		});
		
		// Resistance 1.7, a release must pass 1.2 times the header height, the refresh starts on
		// release rather than while pulling, and the header stays visible while loading.
		ptrFrame.setResistance(1.7f);
		ptrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
		ptrFrame.setDurationToClose(200);
		ptrFrame.setDurationToCloseHeader(1000);
		ptrFrame.setPullToRefresh(false);
		ptrFrame.setKeepHeaderWhenRefresh(true);
	}

	/**
	 * Adds one dot per banner page to ll_point, counted the same way initPagerChild counts pages:
	 * local images when advList is empty, otherwise adverts. imageViews is replaced, so it holds
	 * only the dots of the latest banner.
	 */
	void initPoint(){
		imageViews = new ArrayList<ImageView>();
		if(advList.size()==0){
			for (int i = 0; i < image_id.length; i++) {
				ImageView imageView = new ImageView(getActivity());
				imageView.setBackgroundResource(R.drawable.indicator);
				android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); 
				// 10 px on each side of every dot.
				layoutParams.leftMargin = 10;
				layoutParams.rightMargin = 10;
				ll_point.addView(imageView,layoutParams);
				imageViews.add(imageView);
			}
		}else{
			for (int i = 0; i < advList.size(); i++) {
				ImageView imageView = new ImageView(context);
				imageView.setBackgroundResource(R.drawable.indicator);
				android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); 
				layoutParams.leftMargin = 10;
				layoutParams.rightMargin = 10;
				ll_point.addView(imageView,layoutParams);
				imageViews.add(imageView);
			}
		}
	}
 
	/**
	 * Loading, empty-URI and failed images all show the first local banner; results are cached in
	 * memory and on disk and scaled exactly to the view.
	 */
	private DisplayImageOptions getAdvImageOption() {
		if (advoptions == null)
			advoptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.bg_newyear_go_home) // resource or drawable
			.showImageForEmptyUri(R.drawable.bg_newyear_go_home) // resource or drawable
			.showImageOnFail(R.drawable.bg_newyear_go_home) // resource or drawable
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.build();
		return advoptions;
	}
	
    /**
     * With no adverts, decodes each local image at full size; otherwise loads each advert's
     * content path through ImageLoader into its own view. initPoint runs last so the dot count
     * matches the pages.
     */
    void initPagerChild(){
    	arrayList = new ArrayList<View>();
    	if(advList.size()==0){
	    	for (int i = 0; i < image_id.length; i++) {
				ImageView imageView = new ImageView(getActivity());
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), image_id[i]);
				imageView.setImageBitmap(bitmap);
				arrayList.add(imageView);
			}
    	}else{
    		MyLog.v(TAG, "advsize:"+advList.size());
	    	for (int i = 0; i < advList.size(); i++) {
				ImageView imageView = new ImageView(context);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				ImageLoader.getInstance().displayImage(
						"http://images.example/" + advList.get(i).content,
						imageView, getAdvImageOption());
				arrayList.add(imageView);
			}
    	}
		initPoint();
    }

    /**
     * Inflates a banner, makes it the list's header view and schedules a task on timer that turns
     * its pages. initPagerChild runs first so arrayList exists when the adapter is created, and
     * the banner frame is forced to 210 px high.
     */
    void initHeadImage(ListViewWithHeader lv_main){
    	
		View headview = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
				inflate(R.layout.activity_home_header_page_view, null);
		
		final ViewPager viewPager = (ViewPager)headview.findViewById(R.id.viewpager);
		ll_point = (LinearLayout)headview.findViewById(R.id.ll_point);
		frameLayout = (FrameLayout)headview.findViewById(R.id.fl_main);
    	initPagerChild();
    	ViewGroup.LayoutParams layoutParams = frameLayout.getLayoutParams();
		layoutParams.height = 210;
		frameLayout.setLayoutParams(layoutParams);
		
		viewPager.setCurrentItem(0);
		viewPager.setAdapter(new ViewPagerAdapter(arrayList));
		draw_Point(0);
		// On older Android versions a header view must be added before setAdapter is called.
		lv_main.addHeaderView(headview);
		lv_main.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, msg));
		lv_main.setViewPager(viewPager);
    	viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				draw_Point(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// 每5秒自动翻到下一张，末页后回到第一张
		timer.schedule(new TimerTask() {
			@Override
			public void run() {

				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {

						// With two pages the turn goes 0 to 1, then 1 equals size-1 and it returns
						// to 0.
						int index = viewPager.getCurrentItem();
						if (index == arrayList.size() - 1) {
							index = 0;
						} else {
							index = index + 1;
						}
						viewPager.setCurrentItem(index);
					}
				});
			}
		}, 5000, 5000);
    }
    
    /**
     * Resets every dot, then highlights the one at index; an index beyond the last dot leaves all
     * dots plain.
     */
    private void draw_Point(int index) {
		for (int i = 0; i < imageViews.size(); i++) {
			imageViews.get(i).setImageResource(R.drawable.indicator);
		}
		if(index<=imageViews.size()-1)
			imageViews.get(index).setImageResource(R.drawable.indicator_focused);
	}
    
    /**
     * Scales bitmap uniformly so its width becomes width with the aspect ratio kept and filtering
     * on. Example: 400×300 with width 200 gives scale 0.5 and a 200×150 result.
     */
    Bitmap getBitmap(Bitmap bitmap, int width) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Matrix matrix = new Matrix();
		float scale = (float) width / w;
		matrix.postScale(scale, scale); // 长和宽放大缩小的比例
		return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
	}

	/**
	 * Compared with the clicked view's tag in onClick; this class never assigns it, so it stays 0.
	 */
	private int mAddActionId;
	/**
	 * Opens WriteTimeLineActivity 100 ms after a click on a view whose Integer tag equals
	 * mAddActionId; a view without a tag fails when the null tag is unboxed.
	 */
	@Override
	public void onClick(View v) {
		if((Integer) v.getTag() == mAddActionId){
			postHander.postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(context, WriteTimeLineActivity.class);
					context.startActivity(intent);
				}
			}, 100);
		}
	}
	
	/**
	 * Returns four entries in the order close, send, like, add, with icons given through three
	 * setters: resource id for the first two, a decoded bitmap and a BitmapDrawable for the
	 * others.
	 */
	private List<MenuObject> getMenuObjects() {
        List<MenuObject> menuObjects = new ArrayList<MenuObject>();
	    MenuObject close = new MenuObject();
	    close.setResource(R.drawable.icn_close);
	 
	    MenuObject send = new MenuObject();
	    send.setResource(R.drawable.icn_1);
	 
	    MenuObject like = new MenuObject();
	 
	    Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.icn_3);
	    like.setBitmap(b);
	 
	    MenuObject addFr = new MenuObject();
	 
	    BitmapDrawable bd = new BitmapDrawable(getResources(),
	            BitmapFactory.decodeResource(getResources(), R.drawable.icn_4));
	    addFr.setDrawable(bd);
	 
	    menuObjects.add(close);
	    menuObjects.add(send);
	    menuObjects.add(like);
	    menuObjects.add(addFr);
	    return menuObjects;
	}

    /**
     * One advert: content is the image path appended to the banner base address, and linkurl comes
     * from the reply's description field and is opened in WebBrowserActivity on tap.
     */
    class AdvInfo {
		String title;
		String content;// 图片地址
		String linkurl;
		String addtime;
		int id;
	}
    
    /**
     * The pages are the given views themselves, so isViewFromObject compares by identity and
     * destroyItem removes the view at that position.
     */
    public class ViewPagerAdapter extends PagerAdapter {
		private List<View> views;

		public ViewPagerAdapter(List<View> views) {
			this.views = views;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
		}

		@Override
		public int getCount() {
			// A null list gives zero pages.
			return views != null ? views.size() : 0;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position));
			// The tag holds the page position used to index advList on click. A page with no advert
			// at its position (local images shown before the adverts arrived) does nothing.
			views.get(position).setTag(position);
			// A new listener replaces the old one each time the page is instantiated.
			views.get(position).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Integer index = (Integer)(v.getTag());
					if(advList.size() > index){
						AdvInfo info = advList.get(index);
						// Adverts with no link, or an empty one, do nothing when tapped.
						if(info.linkurl!=null&&info.linkurl.length()>0){
							Intent myIntent = new Intent(context, WebBrowserActivity.class);
							Bundle d = new Bundle();
							WebItemInfo iteminfo = new WebItemInfo(info.title,info.linkurl);
							d.putSerializable("detail_info", iteminfo);
							myIntent.putExtras(d);
							startActivity(myIntent);
						}
					}
				}
				
			});
			return views.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

    /**
     * Fills advList from the cached reply when parseAdvJson accepts it; otherwise asks with
     * request code 1015 and caches the reply only if it parses with err_code 0. Failed requests
     * are only logged. A page-1 reply for tab 2 also calls this.
     */
    private void loadAdvData() {
    	String saveCache = loadCache(CACHE_ADV_LIST);
		if (saveCache != null) {
			MyLog.v(TAG, "loadAdvData saveCache != null.");
			if(parseAdvJson(saveCache)){
				return;
			}
		}
		JSONObject js_root = new JSONObject();
		try {
			js_root.put("request_code", 1015);
			JSONObject js_data = new JSONObject();
			js_data.put("uid", UserBasicInfo.getInstance().uid);
			js_root.put("data", js_data);
		} catch (JSONException e1) {
			e1.printStackTrace();
			MyLog.v(TAG, "loadData message error.");
			return;
		}
		String paramsJson = js_root.toString();
		HttpUtil.doUserRequest(paramsJson, new TextHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				MyLog.v(TAG, "loadAdvData error:"+statusCode);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				if (statusCode != 200) {
					MyLog.v(TAG, "loadAdvData error:"+statusCode);
					return;
				} else {
					if(parseAdvJson(responseString)){
						saveADVToCache(CACHE_ADV_LIST, responseString, CACHE_TIME_OUT);
					}
				}
			}
		});
    
    }
    
    /**
     * advList is cleared first, so any failure leaves it empty. Returns true only for err_code 0,
     * with or without a data array; 10001 additionally shows the token error. Absent fields stay
     * null, or 0 for id.
     */
    private boolean parseAdvJson(String jsonResult) {
    	boolean bSuccess = false;
		advList.clear();
    	try {
			MyLog.v(TAG, "[analyticJson] responseString=" + jsonResult);
			
			JSONObject jsonRoot = new JSONObject(jsonResult);
			if (jsonRoot.getInt("err_code") != 0) {
				/** error handle */
				if (10006 == jsonRoot.getInt("err_code")) {
					MyLog.v(TAG, "loadAdvData error:no adv list");
				} else if (10001 == jsonRoot.getInt("err_code")) {
					showError(R.string.token_error,
							context.getString(R.string.waiting_from_web));
				}
			} else {
				if (!jsonRoot.isNull("data")) {
					JSONArray jsonArray = jsonRoot.getJSONArray("data");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jo = (JSONObject) jsonArray.opt(i);
						AdvInfo data = new AdvInfo();
						if (!jo.isNull("content"))
							data.content = jo.getString("content");
						if (!jo.isNull("title"))
							data.title = jo.getString("title");
						if (!jo.isNull("addtime"))
							data.addtime = jo.getString("addtime");
						if (!jo.isNull("id"))
							data.id = jo.getInt("id");
						if (!jo.isNull("description"))
							data.linkurl = jo.getString("description");
						advList.add(data);
					}
				}
				bSuccess = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			/** error */
			MyLog.v(TAG, "loadAdvData error:no adv list");
		}
    	return bSuccess;
    }
    
    //翻页
    private final int PER_PAGE_MAX_COUNT = 20;//分页的每页最大数
	/**
	 * Last page asked for per tab, starting at 1; loadNextPage increments before the request and
	 * failure paths step it back.
	 */
	private int mCurrListPage1 = 1;
	private int mCurrListPage2 = 1;
	private int mCurrListPage3 = 1;
	/**
	 * Set by parseJson on a short page or err_code 10006; only a pull refresh clears it again.
	 */
	private boolean mPage1NoData = false;
	private boolean mPage2NoData = false;
	private boolean mPage3NoData = false;

	@Override
	public void loadNextPage(int select) {
		if(select == 0){
			if(!mPage1NoData)
				loadNextPageFromHttp(0, ++mCurrListPage1);
		}else if(select == 1){
			if(!mPage2NoData)
				loadNextPageFromHttp(1, ++mCurrListPage2);
		}else if(select == 2){
			if(!mPage3NoData)
				loadNewUserPageFromHttp(2, ++mCurrListPage3);
		}
	}
	
	private void loadNewUserPageFromHttp(final int type,final int page) {
		// The cache key joins type and page as text, for example type 2, page 3 gives
		// "home_page_cache_info_23". From cache, page 1 replaces the list and binds it to the
		// adapter. Later pages are appended to that same, already bound list, so a notify is enough.
		String saveCache = loadCache(CACHE_USERINFO_HOME_PAGE+type+page);
		// A cached page leaves the page counter as it is; a page-1 hit also skips the advert
		// reload that a network reply triggers.
		if (saveCache != null) {
			MyLog.v(TAG, "loadNewUserPageFromHttp saveCache != null.");
			if(page == 1)
				mAllList3.clear();
			parseJson(saveCache, mAllList3);
			if(page == 1)
				adapter2.setData(mAllList3);
			// With a saved filter, checkFilter reapplies it in place of a plain notify.
			if(!checkFilter(2))
				adapter2.notifyDataSetChanged();
			firstEnterIn = false;
			mPtrFrame3.refreshComplete();
			ProgressDiaglog.stopProgressDialog();
		} else {
			JSONObject js_root = new JSONObject();
			try {
				js_root.put("request_code", 1017);
				JSONObject js_data = new JSONObject();
				js_data.put("uid", UserBasicInfo.getInstance().uid);
				js_data.put("type", type);
				js_data.put("page", page);
				js_root.put("data", js_data);
			} catch (JSONException e1) {
				e1.printStackTrace();
				ProgressDiaglog.stopProgressDialog();
				MyLog.v(TAG, "loadNewUserPageFromHttp message error.");
				return;
			}
			String paramsJson = js_root.toString();
			// Page-1 loads run inside the start-up or refresh dialog, and no dialog is shown while
			// the selected tab is filtered.
			if(!isFilter() && page > 1){
				ProgressDiaglog.startProgressDialog(context);
			}
			HttpUtil.doUserRequest(paramsJson, new TextHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					MyLog.v(TAG, "loadNewUserPageFromHttp error:"+statusCode);
					// A later page that was not loaded is asked for again by the next loadNextPage.
					if(page > 1)
						mCurrListPage3--;
					mPtrFrame3.refreshComplete();
					ProgressDiaglog.stopProgressDialog();
					firstEnterIn = false;
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						String responseString) {
					mPtrFrame3.refreshComplete();
					if (statusCode != 200) {
						MyLog.v(TAG, "loadAdvData error:"+statusCode);
						if(page > 1)
							mCurrListPage3--;
						ProgressDiaglog.stopProgressDialog();
						firstEnterIn = false;
						return;
					} else {
						// The list is replaced only while the counter is at page 1; later pages
						// append to the bound list.
						if(mCurrListPage3 == 1)
							mAllList3.clear();
						boolean read = parseJson(responseString, mAllList3) != null;
						if(mCurrListPage3 > 1){
							ProgressDiaglog.stopProgressDialog();
						}else{
							if (mAllList3 != null && mAllList3.size() > 0) {
								adapter2.setData(mAllList3);
							}
							// A page-1 reply also reloads the adverts.
							loadAdvData();
						}
						ProgressDiaglog.stopProgressDialog();
						firstEnterIn = false;
						// A refused later page leaves the list as it is, as in loadNextPageFromHttp.
						if((read || page == 1) && !checkFilter(2)){
							adapter2.notifyDataSetChanged();
						}
						// Only replies that parsed are cached, so an error reply is asked for
						// again.
						if(read)
							saveToCache(CACHE_USERINFO_HOME_PAGE+type+page, responseString);
					}
				}
			});
		}
	
	}
	

	/**
	 * Loads a later page of tab 0 or tab 1 into the list of tab type, whichever tab is shown when
	 * the reply arrives.
	 */
	private void loadNextPageFromHttp(final int type,final int page) {
		String saveCache = loadCache(CACHE_USERINFO_HOME_PAGE+type+page);
		// A cached page is appended without touching the counter or the dialog.
		if (saveCache != null) {
			MyLog.v(TAG, "loadAdvData saveCache != null.");
			if(type == 0){
				parseJson(saveCache, mAllList1);
				if(!checkFilter(0))
					adapter0.notifyDataSetChanged();
			}else{
				parseJson(saveCache, mAllList2);
				if(!checkFilter(1))
					adapter1.notifyDataSetChanged();
			}
		} else {
			JSONObject js_root = new JSONObject();
			try {
				js_root.put("request_code", 1007);
				JSONObject js_data = new JSONObject();
				js_data.put("uid", UserBasicInfo.getInstance().uid);
				js_data.put("type", type);
				js_data.put("page", page);
				js_root.put("data", js_data);
			} catch (JSONException e1) {
				e1.printStackTrace();
				MyLog.v(TAG, "loadData message error.");
				return;
			}
			String paramsJson = js_root.toString();
			// No dialog while the selected tab is filtered.
			if(!isFilter())
				ProgressDiaglog.startProgressDialog(context);
			HttpUtil.doUserRequest(paramsJson, new TextHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					MyLog.v(TAG, "loadAdvData error:"+statusCode);
					// The page was not loaded, so the next loadNextPage asks for it again.
					if(type == 0)
						mCurrListPage1--;
					else
						mCurrListPage2--;
					ProgressDiaglog.stopProgressDialog();
					mPtrFrame3.refreshComplete();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						String responseString) {
					if (statusCode != 200) {
						MyLog.v(TAG, "loadAdvData error:"+statusCode);
						if(type == 0)
							mCurrListPage1--;
						else
							mCurrListPage2--;
						ProgressDiaglog.stopProgressDialog();
						return;
					} else {
						// A refused page adds no rows and leaves the list as it is: a refresh would
						// show the last row again, which asks for the next page at once.
						if(type == 0){
							if(parseJson(responseString, mAllList1) != null) {
								saveToCache(CACHE_USERINFO_HOME_PAGE+type+page, responseString );
								if(!checkFilter(0))
									adapter0.notifyDataSetChanged();
							}
						}else{
							if(parseJson(responseString, mAllList2) != null) {
								saveToCache(CACHE_USERINFO_HOME_PAGE+type+page, responseString );
								if(!checkFilter(1))
									adapter1.notifyDataSetChanged();
							}
						}
						
					}
					ProgressDiaglog.stopProgressDialog();
				}
			});
		}
	
	}
	
	/**
	 * True when the selected tab has a saved filter type other than -1; any selection other than 0
	 * or 1 is read as tab 2.
	 */
	private boolean isFilter(){
		return mViewPagerIndicatorView.getCurrSelected() == 0?(currFilterType1!=-1):
			(mViewPagerIndicatorView.getCurrSelected() == 1?(currFilterType2!=-1):
				(currFilterType3!=-1));
	}
	
	//过滤
	/* filter */
	private String[] filterConditions;
	/**
	 * -1 means no filter; FILTER_KEY_1 to FILTER_KEY_3 are the SharedPreferences key suffixes of
	 * tabs 0 to 2.
	 */
	private int currFilterType1 = -1;
	private final int FILTER_KEY_1 = 0;
	private int currFilterType2 = -1;
	private final int FILTER_KEY_2 = 1;
	private int currFilterType3 = -1;
	private final int FILTER_KEY_3 = 2;
	/**
	 * Shared by all tabs: loadFilterType and the dialog callback overwrite it, and checkFilter
	 * reads it right after loading, so the two calls must stay together.
	 */
	private String filterValue;
	/**
	 * Reloads the saved filter of tab index; with none it returns false so the caller does a plain
	 * notify, otherwise it shows the condition in the tab's title, filters the adapter and returns
	 * true. Only tab 0 also resets its title when no filter is saved; any index other than 0 or 1
	 * means tab 2.
	 */
	private boolean checkFilter(int index){
		if(index==0){
		    currFilterType1 = loadFilterType(0);
			if(currFilterType1==-1){
				TextView tuijian_condition = (TextView)page0.findViewById(R.id.tuijian_condition_title);
				tuijian_condition.setText(R.string.condition_filter);
				return false;
			}else{
				TextView tuijian_condition = (TextView)page0.findViewById(R.id.tuijian_condition_title);
				tuijian_condition.setText(context.getString(R.string.condition_filter) + ":"  + filterValue);
				adapter0.setFilterType(currFilterType1);
				adapter0.filter(filterValue);
			}
		}else if(index==1){
		    currFilterType2 = loadFilterType(1);
			if(currFilterType2==-1){
				return false;
			}else{
				TextView tuijian_condition = (TextView)page1.findViewById(R.id.tuijian_condition_title);
				tuijian_condition.setText(context.getString(R.string.condition_filter) + ":"  + filterValue);
				adapter1.setFilterType(currFilterType2);
				adapter1.filter(filterValue);
			}
		}else{
		    currFilterType3 = loadFilterType(2);
			if(currFilterType3==-1){
				return false;
			}else{
				TextView tuijian_condition = (TextView)page2.findViewById(R.id.tuijian_condition_title);
				tuijian_condition.setText(context.getString(R.string.condition_filter) + ":"  + filterValue);
				adapter2.setFilterType(currFilterType3);
				adapter2.filter(filterValue);
			}
		}
		return true;
	}
	
	/*
	 * filter 
	 */
	private void initData() {
		// New sets on each view creation, so cities gathered by an earlier view are dropped.
		addressSet1 = new HashSet<String>();
		addressSet2 = new HashSet<String>();
		addressSet3 = new HashSet<String>();
	}
	
	/**
	 * Stores type and value under keys ending in the tab key, for example STRING_KEY_FILTER_KEY1
	 * and STRING_KEY_FILTER_VALUE1 for tab 1; commit writes synchronously.
	 */
	private void saveFilterType(int KEY,int type,String value){
		SharedPreferences sp = context.getSharedPreferences("HOME_LIST_FILTER_PRIVATE",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("STRING_KEY_FILTER_KEY"+KEY, type);
		editor.putString("STRING_KEY_FILTER_VALUE"+KEY, value);
		editor.commit();
	}
	
	/**
	 * Returns the saved type, or -1 when none is saved, and sets filterValue from the matching
	 * value key as a side effect.
	 */
	private int loadFilterType(int KEY){
		SharedPreferences sp = context.getSharedPreferences("HOME_LIST_FILTER_PRIVATE",
				Context.MODE_PRIVATE);
		filterValue = sp.getString("STRING_KEY_FILTER_VALUE"+KEY, "");
		return sp.getInt("STRING_KEY_FILTER_KEY"+KEY, -1);
	}
	
	/** filter */
	private Set<String> addressSet1;
	/**
	 * Cities of tab 1 and tab 2, filled by parseJson; a pull refresh does not empty them.
	 */
	private Set<String> addressSet2;
	private Set<String> addressSet3;
	/** end filter */
	
	private DialogFragment mMenuDialogFragment;
	@Override
	public void onFragment_Dialog_Listener(Bundle args) {
		boolean isupdata = args.getBoolean("result");
		if(isupdata){
			if(args.getInt("position")==1){
				//location
				String value = args.getString("data");
				// An empty or null city choice leaves the filter as it was.
				if(value!=null&&value.length()!=0){
					filterValue = value;
					if (mViewPagerIndicatorView.getCurrSelected() == 0) {
						currFilterType1 = HomeListViewAdapter.FILTER_TYPE_ADDRESS;
						saveFilterType(FILTER_KEY_1,HomeListViewAdapter.FILTER_TYPE_ADDRESS,value);
						adapter0.setFilterType(HomeListViewAdapter.FILTER_TYPE_ADDRESS);
						adapter0.filter(value);
						/* 静态 */
						TextView tuijian_condition = (TextView) page0.findViewById(R.id.tuijian_condition_title);
						tuijian_condition.setText(getString(R.string.condition_filter) + ":" + filterValue);
						
					} else if (mViewPagerIndicatorView.getCurrSelected() == 1) {
						saveFilterType(FILTER_KEY_2,HomeListViewAdapter.FILTER_TYPE_ADDRESS,value);
						currFilterType2 = HomeListViewAdapter.FILTER_TYPE_ADDRESS;
						adapter1.setFilterType(HomeListViewAdapter.FILTER_TYPE_ADDRESS);
						adapter1.filter(value);
						 /* 静态 */
						TextView tuijian_condition = (TextView) page1.findViewById(R.id.tuijian_condition_title);
						tuijian_condition.setText(getString(R.string.condition_filter) + ":" + filterValue);
					} else {
						saveFilterType(FILTER_KEY_3,HomeListViewAdapter.FILTER_TYPE_ADDRESS,value);
						currFilterType3 = HomeListViewAdapter.FILTER_TYPE_ADDRESS;
						adapter2.setFilterType(HomeListViewAdapter.FILTER_TYPE_ADDRESS);
						adapter2.filter(value);
						 /* 静态 */
						TextView tuijian_condition = (TextView) page2.findViewById(R.id.tuijian_condition_title);
						tuijian_condition.setText(getString(R.string.condition_filter) + ":" + filterValue);
					}
				}
			}else{
			int index = args.getInt("selectIndex");
				switch (index) {
				case 0:
					// nofilter
					
					filterValue="";
					if (mViewPagerIndicatorView.getCurrSelected() == 0) {
						currFilterType1 = -1;
						/* 静态 */
						TextView tuijian_condition = (TextView) page0.findViewById(R.id.tuijian_condition_title);
						tuijian_condition.setText(getString(R.string.condition_filter));
						saveFilterType(FILTER_KEY_1,-1,filterValue);
						adapter0.setFilterType(currFilterType1);
						// Clearing rebinds the full list instead of filtering it.
						adapter0.setData(mAllList1);
					} else if (mViewPagerIndicatorView.getCurrSelected() == 1) {
						currFilterType2 = -1;
						adapter1.setFilterType(currFilterType2);
						adapter1.setData(mAllList2);
						saveFilterType(FILTER_KEY_2,-1,filterValue);
						 /* 静态 */
						TextView tuijian_condition = (TextView) page1.findViewById(R.id.tuijian_condition_title);
						tuijian_condition.setText(getString(R.string.condition_filter));
					} else {
						currFilterType3 = -1;
						adapter2.setFilterType(currFilterType3);
						adapter2.setData(mAllList3);
						saveFilterType(FILTER_KEY_3,-1,filterValue);
						 /* 静态 */
						TextView tuijian_condition = (TextView) page2.findViewById(R.id.tuijian_condition_title);
						tuijian_condition.setText(getString(R.string.condition_filter));
					}
					break;
				case 1:
					// location
					Set<String> addressSet = addressSet1;
					if (mViewPagerIndicatorView.getCurrSelected() == 0) {
						addressSet = addressSet1;
					} else if (mViewPagerIndicatorView.getCurrSelected() == 1) {
						addressSet = addressSet2;
					} else {
						addressSet = addressSet3;
					}
					// The city choices come in the set's iteration order.
					List<String> cityList = new ArrayList<String>();
					for (Iterator iterator = addressSet.iterator(); iterator
							.hasNext();) {
						cityList.add(iterator.next().toString());
					}
					Dialog_SingleChoice_Fragment dialog = Dialog_SingleChoice_Fragment.newInstance();
					dialog.setCancelable(true);
					dialog.setTitle(getString(R.string.condition_filter_city));
					dialog.setDate(cityList);
					// Position 1 routes this dialog's answer to the city branch above.
					dialog.setPosition(1);
					dialog.setDismissListener(this);
					dialog.show(getActivity().getFragmentManager(), "Singlechoice");
					break;
				case 2:
					// male
					filterValue="男";
					if (mViewPagerIndicatorView.getCurrSelected() == 0) {
						currFilterType1 = HomeListViewAdapter.FILTER_TYPE_GENDER;
						adapter0.setFilterType(HomeListViewAdapter.FILTER_TYPE_GENDER);
						adapter0.filter(filterValue);
						 /* 静态 */
						TextView tuijian_condition = (TextView) page0.findViewById(R.id.tuijian_condition_title);
						tuijian_condition.setText(getString(R.string.condition_filter) + ":" + filterValue);
						saveFilterType(FILTER_KEY_1,HomeListViewAdapter.FILTER_TYPE_GENDER,filterValue);
					} else if (mViewPagerIndicatorView.getCurrSelected() == 1) {
						currFilterType2 = HomeListViewAdapter.FILTER_TYPE_GENDER;
						/* 静态 */
						 TextView tuijian_condition = (TextView) page1.findViewById(R.id.tuijian_condition_title);
						tuijian_condition.setText(getString(R.string.condition_filter) + ":" + filterValue);
						saveFilterType(FILTER_KEY_2,HomeListViewAdapter.FILTER_TYPE_GENDER,filterValue);
						adapter1.setFilterType(HomeListViewAdapter.FILTER_TYPE_GENDER);
						adapter1.filter(filterValue);
					} else {
						currFilterType3 = HomeListViewAdapter.FILTER_TYPE_GENDER;
						 /* 静态 */
						TextView tuijian_condition = (TextView) page2.findViewById(R.id.tuijian_condition_title);
						tuijian_condition.setText(getString(R.string.condition_filter) + ":" + filterValue);
						saveFilterType(FILTER_KEY_3,HomeListViewAdapter.FILTER_TYPE_GENDER,filterValue);
					adapter2.setFilterType(HomeListViewAdapter.FILTER_TYPE_GENDER);
					adapter2.filter(filterValue);
					}
					break;
				case 3:
					// female
					filterValue="女";
					if (mViewPagerIndicatorView.getCurrSelected() == 0) {
						currFilterType1 = HomeListViewAdapter.FILTER_TYPE_GENDER;
						saveFilterType(FILTER_KEY_1,HomeListViewAdapter.FILTER_TYPE_GENDER,filterValue);
					adapter0.setFilterType(HomeListViewAdapter.FILTER_TYPE_GENDER);
					adapter0.filter(filterValue);
					} else if (mViewPagerIndicatorView.getCurrSelected() == 1) {
						saveFilterType(FILTER_KEY_2,HomeListViewAdapter.FILTER_TYPE_GENDER,filterValue);
						currFilterType2 = HomeListViewAdapter.FILTER_TYPE_GENDER;
					adapter1.setFilterType(HomeListViewAdapter.FILTER_TYPE_GENDER);
					adapter1.filter(filterValue);
					} else {
						saveFilterType(FILTER_KEY_3,HomeListViewAdapter.FILTER_TYPE_GENDER,filterValue);
						currFilterType3 = HomeListViewAdapter.FILTER_TYPE_GENDER;
					adapter2.setFilterType(HomeListViewAdapter.FILTER_TYPE_GENDER);
					adapter2.filter(filterValue);//FILTER_TYPE_GENDER
					}
					((TextView) (mViewPagerIndicatorView.getCurrSelected() == 0 ? page0 : mViewPagerIndicatorView.getCurrSelected() == 1 ? page1 : page2)
							.findViewById(R.id.tuijian_condition_title)).setText(getString(R.string.condition_filter) + ":" + filterValue);
					break;

				default:
					break;
				}
			}
		}
	}

	@Override
	public void onMenuItemClick() {
	}

	@Override
	public BaseFragment getFragment() {
		return this;
	}
	
}
