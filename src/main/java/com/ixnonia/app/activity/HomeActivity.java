/*
 * Runs a home screen with three tabs. Each tab shows a list of users below an advert carousel and
 * a header that features one user at a time. initView builds the tabs and then calls loadData,
 * which fills tab 0, then tab 1, then the first page of tab 2; each step reads a cached reply
 * first and sends a JSON request only when the cache gives nothing usable. parseJson files every
 * reply into the tab's row list, header users, top users and city set, choosing the tab by which
 * list field it is given. loadNextPage fetches further pages, and the condition dialogs filter a
 * tab by gender or city; the choice is stored in shared preferences and checkFilter applies it
 * again whenever data arrives.
 */
package com.ixnonia.app.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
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
import com.elvono.activity.BaseActivity;
import com.elvono.commonUtil.MyLog;
import com.elvono.commonUtil.ProgressDiaglog;
import com.elvono.data.WebItemInfo;
import com.elvono.httputil.HttpUtil;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ixnonia.app.R;
import com.ixnonia.app.adapter.HomeListViewAdapter;
import com.ixnonia.app.view.Dialog_SingleChoice_Fragment;
import com.ixnonia.app.view.Dialog_String_Fragment;
import com.ixnonia.app.view.ListViewWithHeader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;
import com.umeng.analytics.MobclickAgent;
import com.ralvalor.ngn.manager.RegisterManager;
import com.yalantis.contextmenu.lib.MenuObject;
import com.yalantis.contextmenu.lib.interfaces.OnMenuItemClickListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName                   HomeActivity
 * @Description                 主页浏览界面Activity类
 */
public class HomeActivity extends BaseActivity implements Dialog_String_Fragment.Fragment_Dialog_Listener, View.OnClickListener, OnMenuItemClickListener {

    private final String TAG = "HomeActivity";
    private static final int MESSAGE_UPDATE_PAGE = 0;
    /**
     * Static, so every instance of this activity shares it. It is true until the first onCreate
     * finishes and false after that.
     */
    private static boolean firstEnterIn = true;

    /**
     * Built while the activity is constructed, so it runs on the main thread. The indicator view
     * gets it, and the header runnable and parseJson's delayed header refreshes are posted to it.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_UPDATE_PAGE:
                mViewPagerIndicatorView.getCurrSelected();
                break;
            }
            super.handleMessage(msg);
        }
    };
    private final String mPageName = "AnalyticsHome";

    /**
     * Keys for cached replies. The page key is completed by appending the type and the page
     * number, as loadNextPageFromHttp and loadNewUserPageFromHttp do.
     */
    private String CACHE_USERINFO_HOME_1 = "home_info_1";
    private String CACHE_USERINFO_HOME_2 = "home_info_2";
    private String CACHE_ADV_LIST = "adv_cache_info_2";
    private String CACHE_USERINFO_HOME_PAGE = "home_page_cache_info_";
    private int CACHE_TIME_OUT = 1800;
    private int CACHE_ADV_TIME_OUT = 10800;

    /**
     * Users that each tab's header cycles through, for tabs 0, 1 and 2. parseJson only appends to
     * them, and runnableHeaderAnimation reads them by index.
     */
    ArrayList<UserBasicInfo> mNewUserList1 = new ArrayList<UserBasicInfo>();
    ArrayList<UserBasicInfo> mNewUserList2 = new ArrayList<UserBasicInfo>();
    ArrayList<UserBasicInfo> mNewUserList3 = new ArrayList<UserBasicInfo>();

    /**
     * Top users of each tab. parseJson fills them, and the same users are also appended, marked
     * isTop, to that tab's row list.
     */
    ArrayList<UserBasicInfo> mTopUserList1 = new ArrayList<UserBasicInfo>();
    ArrayList<UserBasicInfo> mTopUserList2 = new ArrayList<UserBasicInfo>();
    ArrayList<UserBasicInfo> mTopUserList3 = new ArrayList<UserBasicInfo>();

    /**
     * Rows shown in each tab's list. parseJson tells the tabs apart by the identity of these
     * fields, so they are never replaced, only cleared and refilled.
     */
    ArrayList<UserBasicInfo> mAllList1 = new ArrayList<UserBasicInfo>();
    ArrayList<UserBasicInfo> mAllList2 = new ArrayList<UserBasicInfo>();
    ArrayList<UserBasicInfo> mAllList3 = new ArrayList<UserBasicInfo>();

    /**
     * One counter shared by the tab 0 and tab 1 requests in loadData. A successful 200 reply sets
     * it back to 0.
     */
    final int RETRY_MAX_TIMES = 3;
    int retryTimes = 0;

    /**推荐页广告图片容器*/
    private FrameLayout frameLayout;

    private int frameheight;

    /**轮播图片数据源*/
    private int[] image_id = {
            R.drawable.bg_newyear_go_home,
            R.drawable.bg_newyear_go_travel
    };

    /**底部小点的图片*/
    private LinearLayout ll_point;

    /**ListView占位文字*/
    private final String[] msg = {"one","two","three","four","five","six","seven"};

    /**
     * Slides of the carousel header built most recently. It is replaced on every initHeadImage
     * call, and the auto-advance task reads its size.
     */
    private ArrayList<View> arrayList;

    DisplayImageOptions advoptions = null;
    /**
     * Daemon timer, created with true, that carries the carousel auto-advance tasks. It is
     * cancelled in onDestroy.
     */
    Timer timer = new Timer(true);
    Handler postHander = new Handler();
    
    /**
     * Adverts from the last parseAdvJson call. parseAdvJson clears the list first, so a reply that
     * fails to parse leaves it empty or partly filled.
     */
    private List<AdvInfo> advList = new ArrayList<HomeActivity.AdvInfo>();

    private ViewPagerIndicatorView mViewPagerIndicatorView;

    private View page0;
    private View page1;
    private View page2;

    private int window_width;

    /**
     * One advert entry. Fields missing from the reply stay null, or 0 for id.
     */
    class AdvInfo {
        String content;
        String title;
        String addtime;
        /**
         * Filled from the reply's description field; the carousel click opens it in
         * WebBrowserActivity.
         */
        String linkurl;
        int id;
    }

    private int mAddActionId;
    private DialogFragment mMenuDialogFragment;
    private FragmentManager fragmentManager;
    private ListViewWithHeader userList0;
    private ListViewWithHeader userList1;
    private ListViewWithHeader userList2;
    private HomeListViewAdapter adapter0;
    private HomeListViewAdapter adapter1;
    private HomeListViewAdapter adapter2;
    /**
     * Last page asked for, per tab. The first loads count as page 1, loadNextPage raises a counter
     * before each request, and failed requests lower it again.
     */
    private int mCurrListPage1 = 1;
    private int mCurrListPage2 = 1;
    private int mCurrListPage3 = 1;
    /**
     * Set when a tab's reply has fewer rows than PER_PAGE_MAX_COUNT or has error code 10006. While
     * set, loadNextPage sends no more requests for that tab.
     */
    private boolean mPage1NoData = false;
    private boolean mPage2NoData = false;
    private boolean mPage3NoData = false;
    /**
     * A data array shorter than this marks the tab as having no more pages. For example, 12 rows
     * sets the flag, while 20 rows allows another request.
     */
    private final int PER_PAGE_MAX_COUNT = 20;
    /**
     * Index of the next header user to show, per tab. It moves on after each use, and
     * runnableHeaderAnimation wraps it back to 0.
     */
    int mCurrHeaderIndex1 = 0;
    int mCurrHeaderIndex2 = 0;
    int mCurrHeaderIndex3 = 0;

    /**
     * Suffixes of the preference keys that saveFilterType and loadFilterType use to store each
     * tab's filter.
     */
    private final int FILTER_KEY_1 = 0;
    private final int FILTER_KEY_2 = 1;
    private final int FILTER_KEY_3 = 2;
    /**
     * One value shared by all tabs. Each filter choice sets it, and each loadFilterType call sets
     * it from preferences, so checkFilter uses it right after loading.
     */
    private String filterValue;
    private String[] filterConditions;

    /**
     * Active filter type per tab, taken from HomeListViewAdapter's constants; -1 means no filter.
     */
    private int currFilterType1 = -1;
    private int currFilterType2 = -1;
    private int currFilterType3 = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_layout);

        MobclickAgent.setDebugMode(true);
        MobclickAgent.openActivityDurationTrack(true);
        MobclickAgent.setScenarioType(getApplicationContext(), MobclickAgent.EScenarioType.E_UM_NORMAL);

        // Loaded before initView so that the condition dialog opened from any header has its
        // entries ready.
        filterConditions = getResources().getStringArray(R.array.filter_conditions);

        initView();

        SetTwoClickFlg();

        // Runs after initView, so the requests started above see the flag as true; it stays false
        // for any later instance.
        firstEnterIn = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The analytics page start and resume calls here pair with the page end and pause calls in
        // onPause.
        MobclickAgent.onPageStart(mPageName);
        MobclickAgent.onResume(context);

        // Starts the header rotation, whose first step comes 3300 ms later; onPause stops it, so
        // the header does not rotate while the activity is hidden.
        startHeightAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(context);

        stopHeaderAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        stopHeaderAnimation();
        // Cancelling the timer stops the carousel tasks that every initHeadImage call scheduled.
        timer.cancel();
    }

    private void initView() {
        window_width = (int) getResources().getDimension(R.dimen.window_width);

        page0 = LayoutInflater.from(this).inflate(R.layout.activity_home_pager_0, null);
        page1 = LayoutInflater.from(this).inflate(R.layout.activity_home_pager_1, null);
        page2 = LayoutInflater.from(this).inflate(R.layout.activity_home_pager_2, null);

        // Tab order here gives the indices 0, 1 and 2 that getCurrSelected returns and that page0,
        // page1 and page2 use everywhere else.
        List<ViewPagerIndicatorView.TabInfo> items = new ArrayList<ViewPagerIndicatorView.TabInfo>();
        items.add(new ViewPagerIndicatorView.TabInfo("推荐", page0));
        items.add(new ViewPagerIndicatorView.TabInfo("缘分", page1));
        items.add(new ViewPagerIndicatorView.TabInfo("新人", page2));

        mViewPagerIndicatorView = (ViewPagerIndicatorView) findViewById(R.id.viewpager_indicator_view);
        mViewPagerIndicatorView.setupLayout(items);
        mViewPagerIndicatorView.setHandler(mHandler);

        // Comes before initListView: a cached advert list is parsed at once, so the carousels
        // built next show the adverts instead of the bundled images.
        loadAdvData();

        initListView(page0);
        initListView(page1);
        initListView(page2);

        // The city sets must exist before loadData, because a cached reply is parsed at once and
        // parseJson adds cities to them.
        initData();

        // The dialog shown here is closed later by the request chain: by the tab 1 reply, by a
        // cached tab 2 page, or after the last failed retry.
        ProgressDiaglog.startProgressDialog(context);

        loadData(false);
    }

    private void startCall(String number) {
        // Calls only when the signed-in uid is not the default id and registration has succeeded.
        // If registration has not succeeded it just logs the status; with the default id it does
        // nothing.
        if (!UserBasicInfo.getInstance().uid.equals(UserBasicInfo.DEFAULAT_ID)) {
            if (RegisterManager.getInstance().getCurrentRegisterStatus() != RegisterManager.REGISTER_STATUS.REGISTER_SUCCESS) {
                Log.d(TAG,
                        "RegisterManager.getInstance().getRegisterStatus():"
                                + RegisterManager.getInstance().getCurrentRegisterStatus());
            } else {
                // Opens the calling screen with the number, a make-call flag and media type 1.
                Intent intent = new Intent(HomeActivity.this, TryingCallActivity.class);
                intent.putExtra("MEDIA_TYPE", 1);
                intent.putExtra("IS_MAKE_CALL", true);
                intent.putExtra("CALL_NUMBER", number);
                startActivity(intent);
            }
        }
    }

    /**
     * True only for the activity instance created first in the process, and only until its
     * onCreate ends.
     */
    private boolean needUpdate() {
        return firstEnterIn;
    }

    /**
     * Stores the raw advert reply under key in the activity's cache, so the next loadAdvData can
     * use it without a request.
     */
    private void saveADVToCache(String key, String jsonStr, int cacheTimeOut) {
        getCache().put(key, jsonStr);
    }

    /**
     * With false, fills tab 0 and then calls itself with true; with true, fills tab 1 and then
     * loads page 1 of tab 2. A cached reply counts only if it parses into at least one row;
     * otherwise the same tab is fetched with request code 1007.
     */
    private void loadData(final boolean selectTab2) {
        if (selectTab2) {
            String saveCache = loadCache(CACHE_USERINFO_HOME_2);
            if (saveCache != null) {
                MyLog.v(TAG, "loadPersonalData saveCache != null.");
                mAllList2.clear();
                parseJson(saveCache, mAllList2);
                if (mAllList2 != null && mAllList2.size() > 0) {
                    adapter1.setData(mAllList2);

                    // Applies any stored filter for tab 1 to the rows just set.
                    checkFilter(1);

                    // A usable cache for tab 1 skips its request and goes straight on to tab 2.
                    loadNewUserPageFromHttp(2, mCurrListPage3);
                    return;
                }
            }
        }
        else {
            String saveCache = loadCache(CACHE_USERINFO_HOME_1);
            if (saveCache != null) {
                MyLog.v(TAG, "loadPersonalData saveCache != null.");
                mAllList1.clear();
                parseJson(saveCache, mAllList1);
                if (mAllList1 != null && mAllList1.size() > 0) {
                    adapter0.setData(mAllList1);

                    checkFilter(0);

                    // Tab 0 came from cache, so the chain moves on to tab 1 without a request.
                    loadData(true);
                    return;
                }
            }
        }
        
        // Reached when there is no cache or it gave no rows. The type field picks the tab: 1 for
        // tab 1 here, 0 for tab 0 below.
        if (selectTab2) {
            mAllList2.clear();
            JSONObject message = new JSONObject();
            // request
            try {
                message.put("request_code", 1007);
                JSONObject data = new JSONObject();
                data.put("uid", UserBasicInfo.getInstance().uid);
                data.put("type", 1);
                message.put("data", data);
            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.v(TAG, "loadData message error.");
                return;
            }

            String jsonString = message.toString();
            // caller response handler
            HttpUtil.doUserRequest(jsonString, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString,
                        Throwable throwable) {
                    // Each failed attempt adds to retryTimes. Starting from 0, the original
                    // attempt and three retries run, and the fourth failure sees 3 < 3 as false,
                    // closes the dialog and shows the error. That ends the chain, so later tabs
                    // are not loaded.
                    if (retryTimes++ < RETRY_MAX_TIMES) {
                        loadData(selectTab2);
                    } else {
                        ProgressDiaglog.stopProgressDialog();
                        showError(R.string.load_failed, getString(R.string.waiting_from_web));
                    }
                }

                @Override
                public void onSuccess(int statusCode, org.apache.http.Header[] headers, String responseString) {
                    if (statusCode != 200) {
                        MyLog.v(TAG, "[analyticJson] statusCode=" + statusCode);
                        if (retryTimes++ < RETRY_MAX_TIMES) {
                            loadData(selectTab2);
                        } else {
                            ProgressDiaglog.stopProgressDialog();
                            showError(R.string.load_failed, getString(R.string.waiting_from_web));
                        }
                    } else {
                        // A 200 reply starts the count again, so tab 1 gets its own retries even
                        // after tab 0 used some.
                        retryTimes = 0;
                        mAllList2.clear();
                        parseJson(responseString, mAllList2);
                        if (mAllList2 != null && mAllList2.size() > 0) {
                            adapter1.setData(mAllList2);

                            checkFilter(1);

                            saveToCache(CACHE_USERINFO_HOME_2, responseString);
                        }
                        // The dialog is closed here even if parseJson gave no rows; tab 2's first
                        // page is still requested.
                        ProgressDiaglog.stopProgressDialog();
                        
                        // 加载Tab3的第一页数据
                        loadNewUserPageFromHttp(2, mCurrListPage3);
                    }
                }
            });
        }
        else {
            mAllList1.clear();
            JSONObject message = new JSONObject();
            // request
            try {
                // Same request code as tab 1, with type 0 and no page field; these first loads are
                // what the page counters count as page 1.
                message.put("request_code", 1007);
                JSONObject data = new JSONObject();
                data.put("uid", UserBasicInfo.getInstance().uid);
                data.put("type", 0);
                message.put("data", data);
            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.v(TAG, "loadData message error.");
                return;
            }

            String jsonString = message.toString();
            // caller response handler
            HttpUtil.doUserRequest(jsonString, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString,
                        Throwable throwable) {
                    if (retryTimes++ < RETRY_MAX_TIMES) {
                        loadData(selectTab2);
                    } else {
                        ProgressDiaglog.stopProgressDialog();
                        showError(R.string.load_failed, getString(R.string.waiting_from_web));
                    }
                }

                @Override
                public void onSuccess(int statusCode, org.apache.http.Header[] headers, String responseString) {
                    if (statusCode != 200) {
                        MyLog.v(TAG, "[analyticJson] statusCode=" + statusCode);
                        if (retryTimes++ < RETRY_MAX_TIMES) {
                            loadData(selectTab2);
                        } else {
                            ProgressDiaglog.stopProgressDialog();
                            showError(R.string.load_failed, getString(R.string.waiting_from_web));
                        }
                    } else {
                        // The cache is written only when the reply gave at least one row, so an
                        // empty reply is fetched again next time.
                        retryTimes = 0;
                        mAllList1.clear();
                        parseJson(responseString, mAllList1);
                        if (mAllList1 != null && mAllList1.size() > 0) {
                            adapter0.setData(mAllList1);

                            saveToCache(CACHE_USERINFO_HOME_1, responseString);

                            checkFilter(0);
                        }

                        // 继续加载下一个Tab的数据
                        loadData(true);
                    }
                }
            });
        }
    }

    /**
     * Appends the parsed users to allList and returns that same list, or null when the reply
     * carries an error code or does not parse. The tab's side collections
     * (new-user list, top list, address set, no-data flag) are picked by comparing allList by
     * reference with mAllList1, mAllList2 and mAllList3. Callers must therefore pass one of those
     * three fields itself: a copy matches no branch, and the delayed header refresh would then
     * fall to tab 2's header. Rows appended before a JSONException stay in the list.
     */
    private ArrayList<UserBasicInfo> parseJson(String responseString, final ArrayList<UserBasicInfo> allList) {
        try {
            MyLog.v(TAG, "[analyticJson] responseString=" + responseString);
            JSONObject analyticJson = new JSONObject(responseString);
            int errorcode = analyticJson.getInt("err_code");
            // A non-zero code adds nothing to the list. 10006 marks the tab as having no more
            // data, 10001 shows the token error, and any other code shows the load error.
            if (errorcode != 0) {
                if (10006 == analyticJson.getInt("err_code")) {
                    if (allList == mAllList1) {
                        mPage1NoData = true;
                    }
                    else if (allList == mAllList2) {
                        mPage2NoData = true;
                    }
                    else if (allList == mAllList3) {
                        mPage3NoData = true;
                    }
                } else if (10001 == analyticJson.getInt("err_code")) {
                    showError(R.string.token_error, getString(R.string.waiting_from_web));
                } else {
                    MyLog.v(TAG, "[analyticJson] errorcode:" + analyticJson.getInt("err_code") + ",message:"
                            + analyticJson.getString("err_msg"));
                    showError(R.string.load_failed, getString(R.string.waiting_from_web));
                }
                return null;
            } else {
                // When data is absent or JSON null, the list is left as it was and the reply still
                // counts as parsed.
                if (!analyticJson.isNull("data")) {
                    JSONArray jsonArray = analyticJson.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jo = (JSONObject) jsonArray.opt(i);
                        // An element can carry a list of new users for the header. They go to the
                        // tab's header list, and the header is redrawn 100 ms later on the main
                        // thread.
                        if (!jo.isNull("new_user_lists")) {
                            // 新人设置到头
                            JSONArray newUserJsonArray = jo.getJSONArray("new_user_lists");
                            for (int j = 0; j < newUserJsonArray.length(); j++) {
                                JSONObject userObject = (JSONObject) newUserJsonArray.opt(j);
                                UserBasicInfo user = getUser(userObject);
                                if (allList == mAllList1) {
                                    mNewUserList1.add(user);
                                }
                                else if (allList == mAllList2) {
                                    mNewUserList2.add(user);
                                }
                                else if (allList == mAllList3) {
                                    mNewUserList3.add(user);
                                }
                            }

                            // One delayed refresh is posted for each element that has
                            // new_user_lists. Each refresh moves that tab's header index on by
                            // one.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (allList == mAllList1) {
                                        refreshHeaderView(page0, mCurrHeaderIndex1++, mNewUserList1);
                                    }
                                    else if (allList == mAllList2) {
                                        refreshHeaderView(page1, mCurrHeaderIndex2++, mNewUserList2);
                                    }
                                    else {
                                        refreshHeaderView(page2, mCurrHeaderIndex3++, mNewUserList3);
                                    }
                                }
                            }, 100);
                        }

                        // Top users are added both to the tab's top list and to its rows, marked
                        // isTop, so they appear in the list ahead of the element's own user.
                        if (!jo.isNull("top_user_lists")) {
                            // 排名前列设置到头
                            JSONArray topUserJsonArray = jo.getJSONArray("top_user_lists");
                            for (int j = 0; j < topUserJsonArray.length(); j++) {
                                JSONObject userObject = (JSONObject) topUserJsonArray.opt(j);
                                UserBasicInfo user = getUser(userObject);
                                if (allList == mAllList1) {
                                    mTopUserList1.add(user);
                                }
                                else if (allList == mAllList2) {
                                    mTopUserList2.add(user);
                                }
                                else if (allList == mAllList3) {
                                    mTopUserList3.add(user);
                                }

                                // Rows are appended in order: an element's top users first, then
                                // the user built from the element itself.
                                user.isTop = true;
                                allList.add(user);
                            }
                        }

                        // In tab 2 every element's user also joins the header list, so tab 2's
                        // header cycles through all users on its pages.
                        if (allList == mAllList3) {
                            mNewUserList3.add(getUser(jo));
                        }

                        // Every element is also read as a user, so getUser's required fields must
                        // be present or the whole reply fails with a JSONException.
                        UserBasicInfo user = getUser(jo);
                        // 将地址添加到集合中
                        if (allList == mAllList1) {
                            // Only cities with text left after trimming are collected, and they
                            // are stored trimmed. The set keeps one copy of each, and the city
                            // dialog lists the set.
                            if (user.live_city != null && !addressSet1.contains(user.live_city)
                                    && user.live_city.trim().length() > 0) {
                                addressSet1.add(user.live_city.trim());
                            }
                        }
                        else if (allList == mAllList2) {
                            if (user.live_city != null && !addressSet2.contains(user.live_city)
                                    && user.live_city.trim().length() > 0) {
                                addressSet2.add(user.live_city.trim());
                            }
                        }
                        else if (allList == mAllList3) {
                            if (user.live_city != null && !addressSet3.contains(user.live_city)
                                    && user.live_city.trim().length() > 0) {
                                addressSet3.add(user.live_city.trim());
                            }
                        }
                        // The element's own user is appended after its top users, so rows keep the
                        // reply's order.
                        allList.add(user);
                    }

                    // Tab 2 gets one more header refresh after the whole page is read, so the
                    // header shows users from the new page.
                    if (allList == mAllList3) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshHeaderView(page2, mCurrHeaderIndex3++, mNewUserList3);
                            }
                        }, 100);
                    }

                    // The count is taken from the data array, not from allList. Top users added
                    // along the way do not count toward the page size.
                    if (jsonArray.length() < PER_PAGE_MAX_COUNT) {
                        // 设置某一页数据为空，当滑动到时，提示无更多数据
                        if (allList == mAllList1) {
                            mPage1NoData = true;
                        }
                        else if (allList == mAllList2) {
                            mPage2NoData = true;
                        }
                        else if (allList == mAllList3) {
                            mPage3NoData = true;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showError(R.string.load_failed, getString(R.string.waiting_from_web));
            return null;
        }

        return allList;
    }

    /**
     * GONE or INVISIBLE slides the header up by its own height over 300 ms and only then applies
     * the visibility; any other value slides it down into place.
     */
    private void setHeaderViewVisible(final int visible, final View header) {
        if (visible == View.GONE || visible == View.INVISIBLE) {
            // The animation goes from 0 to the height, and the update listener negates it. For a
            // 120 px header the offset runs from 0 to -120.
            ValueAnimator animation = ValueAnimator.ofFloat(0, header.getHeight()).setDuration(300);
            animation.setTarget(header);
            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                
                @Override
                public void onAnimationUpdate(ValueAnimator arg0) {
                    header.setTranslationY(-(Float) arg0.getAnimatedValue());
                }
            });
            animation.addListener(new AnimatorListenerAdapter() {

                // animation listener.
                @Override
                public void onAnimationEnd(Animator anim) {
                    header.setVisibility(visible);
                }
            });

            animation.start();
        }
        else {
            // The view is made visible first so the slide can be seen. The first animation frame
            // then replaces the position set by setY, because both set the translation.
            header.setVisibility(View.VISIBLE);
            header.setY(header.getHeight());
            // Runs from minus the height to 0. A 120 px header starts 120 px above its slot and
            // ends in place.
            ValueAnimator animation = ValueAnimator.ofFloat(-header.getHeight(), 0).setDuration(300);
            animation.setTarget(header);
            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                
                @Override
                public void onAnimationUpdate(ValueAnimator arg0) {
                    header.setTranslationY((Float) arg0.getAnimatedValue());
                }
            });
            animation.addListener(new AnimatorListenerAdapter() {

                // animation listener.
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Alpha is set back to 1 at the end, so a header faded elsewhere ends fully
                    // shown.
                    header.setAlpha(1);
                }
            });
            animation.start();
        }
    }

    /**
     * Clears the stop flag and schedules one step of runnableHeaderAnimation after 3300 ms; each
     * step schedules the next the same way.
     */
    private void startHeightAnimation() {
        bStopHeaderAnimation = false;
        mHandler.postDelayed(runnableHeaderAnimation, 3300);
    }

    /**
     * Sets the flag and removes the pending step, so the rotation stops until startHeightAnimation
     * is called again.
     */
    private void stopHeaderAnimation() {
        bStopHeaderAnimation = true;
        mHandler.removeCallbacks(runnableHeaderAnimation);
    }

    final int ANIMATION_TIME = 300;

    Runnable runnableHeaderAnimation = new Runnable() {
        
        @Override
        public void run() {

            // Only the selected tab's header changes. Each step wraps that tab's index, shows the
            // user at that index, moves the index on and slides the header in.
            if (mViewPagerIndicatorView.getCurrSelected() == 0) {
                // Wraps to 0 once the index passes the last user. With 3 users, index 3 is over 2,
                // so user 0 is shown and the index becomes 1. With an empty list, the index is
                // reset to 0 and refreshHeaderView returns at once.
                if (mCurrHeaderIndex1 > mNewUserList1.size() - 1) {
                    mCurrHeaderIndex1 = 0;
                }
                refreshHeaderView(page0, mCurrHeaderIndex1++, mNewUserList1);

                setHeaderViewVisible(View.VISIBLE, page0.findViewById(R.id.header_animator));
            }
            else if (mViewPagerIndicatorView.getCurrSelected() == 1) {
                if (mCurrHeaderIndex2 > mNewUserList2.size() - 1) {
                    mCurrHeaderIndex2 = 0;
                }
                refreshHeaderView(page1, mCurrHeaderIndex2++, mNewUserList2);

                setHeaderViewVisible(View.VISIBLE, page1.findViewById(R.id.header_animator));
            }
            else if (mViewPagerIndicatorView.getCurrSelected() == 2) {
                if (mCurrHeaderIndex3 > mNewUserList3.size() - 1) {
                    mCurrHeaderIndex3 = 0;
                }
                refreshHeaderView(page2, mCurrHeaderIndex3++, mNewUserList3);

                setHeaderViewVisible(View.VISIBLE, page2.findViewById(R.id.header_animator));
            }

            // The next step is scheduled only while the flag is clear.
            if (!bStopHeaderAnimation) {
                startHeightAnimation();
            }
        }
    };
    /**
     * Set by stopHeaderAnimation and cleared by startHeightAnimation; runnableHeaderAnimation
     * reads it to decide whether to schedule another step.
     */
    boolean bStopHeaderAnimation = false;
    /**
     * Fills a page's header with the user at index; index must be within userList, whose size must
     * not be 0. Each call also sets again the header's click listeners, which use the list and
     * index of the latest call.
     */
    private void refreshHeaderView(View page, final int index, final ArrayList<UserBasicInfo> userList) {
        // An empty list leaves the header and its listeners unchanged.
        if (userList.size() == 0) {
            return;
        }

        View tuijian_condition = page.findViewById(R.id.tuijian_condition);
        // Opens the condition dialog with position 0, so its answer reaches
        // onFragment_Dialog_Listener on the selectIndex branch.
        tuijian_condition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Dialog_SingleChoice_Fragment dialog = Dialog_SingleChoice_Fragment.newInstance();
                dialog.setCancelable(true);
                dialog.setTitle(getString(R.string.condition_filter));
                List<String> list = Arrays.asList(filterConditions);
                dialog.setDate(list);
                dialog.setPosition(0);
                dialog.setDismissListener(HomeActivity.this);
                dialog.show(getFragmentManager(), "Singlechoice");
            }
        });

        View header = page.findViewById(R.id.header_animator);
        // The header click opens the profile of the user shown now, fixed by index and list at
        // this call.
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                PersonalActivity.launch(HomeActivity.this, userList.get(index));
            }
        });

        TextView nameView = (TextView) page.findViewById(R.id.new_user_name);
        nameView.setText(userList.get(index).userName);

        TextView ageView = (TextView) page.findViewById(R.id.new_user_old);
        ageView.setText(String.valueOf(UserBasicInfo.getOld(userList.get(index).userBirthday)) + "岁");

        TextView tallView = (TextView) page.findViewById(R.id.new_user_tall);
        // Height is hidden both when the field is null and when it holds the text null.
        if (userList.get(index).tall == null || userList.get(index).tall.equals("null")) {
            tallView.setVisibility(View.GONE);
        }
        else {
            tallView.setText(userList.get(index).tall);
        }

        TextView cityView = (TextView) page.findViewById(R.id.new_user_address);
        cityView.setText(userList.get(index).live_city);

        TextView professionView = (TextView) page.findViewById(R.id.new_user_profession);
        professionView.setText(userList.get(index).profession_type);
    }

    /**
     * Builds a user from one reply object. The fields read with plain getString or getInt must be
     * present, or a JSONException stops the whole parseJson call. The fields with an isNull check
     * keep their defaults when absent.
     */
    private UserBasicInfo getUser(JSONObject jo) throws JSONException {
        UserBasicInfo user = new UserBasicInfo();

        if (!jo.isNull("name")) {
            user.userName = jo.getString("name");
        }

        // Required. A reply element without an id fails the whole page.
        user.uid = jo.getString("id");

        // new user
        if (!jo.isNull("realname")) {
            // Comes after name, so realname wins whenever both are present.
            user.userName = jo.getString("realname");
        }

        // Read without a null check. refreshHeaderView therefore also hides the height when this
        // holds the text null.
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

        //添加赞

        if (!jo.isNull("love_num")) {
            user.like_people = jo.getInt("love_num");
        }

        //vip_admin_enable是否vip

        if (!jo.isNull("vip_admin_enable")) {
            user.vip_admin_enable = jo.getInt("vip_admin_enable");
        }

        //show_admin_enable是否显示在首页推荐

        if (!jo.isNull("show_admin_enable")) {
            user.admin_show_home = jo.getInt("show_admin_enable");
        }

        //zhenhun_admin_enable是否申请真魂

        if (!jo.isNull("zhenhun_admin_enable")) {
            user.admin_request_zhenhun = jo.getInt("zhenhun_admin_enable");
        }

        //vip_admin_enable是否后台开放

        if (!jo.isNull("zhenhun_admin_enable")) {
            user.admin_show_topv = jo.getInt("vip_admin_enable");
        }

        user.profession_type = jo.getString("profession_type");

        return user;
    }

    /**
     * Every page gets the same search link. The page's list then gets its carousel header, and
     * after that its own adapter and row clicks.
     */
    private void initListView(View page) {
        View searchView = page.findViewById(R.id.header_search_view);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(HomeActivity.this, SearchActivity.class);
                startActivity(intent);
            }
        });

        // The page is found by identity with page0, page1 and page2, so only these three views are
        // set up.
        if (page == page0) {
            userList0 = (ListViewWithHeader) page.findViewById(R.id.home_list);
            initHeadImage(userList0);
            adapter0 = new HomeListViewAdapter(this, null);
            adapter0.setSelect(0);
            userList0.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    // Position 0 is the carousel header, so list position 1 is adapter row 0.
                    PersonalActivity.launch(HomeActivity.this, (UserBasicInfo) adapter0.getItem(arg2 - 1));
                }
            });
            // This adapter replaces the placeholder ArrayAdapter set in initHeadImage, which comes
            // after the header was added.
            userList0.setAdapter(adapter0);
        }
        else if (page == page1) {
            userList1 = (ListViewWithHeader) page.findViewById(R.id.home_list);
            initHeadImage(userList1);
            adapter1 = new HomeListViewAdapter(this, null);
            adapter1.setSelect(1);
            userList1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    MyLog.v(TAG, "SELECT id:" + arg2);
                    PersonalActivity.launch(HomeActivity.this, (UserBasicInfo) adapter1.getItem(arg2 - 1));
                }
            });
            userList1.setAdapter(adapter1);
        }
        else if (page == page2) {
            userList2 = (ListViewWithHeader) page.findViewById(R.id.home_list);
            initHeadImage(userList2);
            adapter2 = new HomeListViewAdapter(this, null);
            adapter2.setSelect(2);
            userList2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    MyLog.v(TAG, "SELECT id:" + arg2);
                    PersonalActivity.launch(HomeActivity.this, (UserBasicInfo) adapter2.getItem(arg2 - 1));
                }
            });
            userList2.setAdapter(adapter2);
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP makes an existing home screen in the task come to the front, and the
     * activities above it are finished.
     */
    public static Intent createIntent(Context context) {
        Intent i = new Intent(context, HomeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    /**指示器ImageView引用*/
    private ArrayList<ImageView> imageViews;

    /**
     * Adds one dot to ll_point per slide: one per advert when advList has entries, otherwise one
     * per bundled image. Dots are 10 px apart on each side.
     */
    void initPoint() {
        imageViews = new ArrayList<ImageView>();
        // Must use the same rule as initPagerChild, so the dots and the slides match in number.
        if (advList.size() == 0) {
            for (int i = 0; i < image_id.length; i++) {
                ImageView imageView = new ImageView(this);
                imageView.setBackgroundResource(R.drawable.indicator);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT));
                // 默认点之间一个单位距离
                layoutParams.leftMargin = 10;
                layoutParams.rightMargin = 10;

                // ll_point is the row of the header being built, because initHeadImage sets it
                // just before calling here.
                ll_point.addView(imageView, layoutParams);
                imageViews.add(imageView);
            }
        } else {
            for (int i = 0; i < advList.size(); i++) {
                ImageView imageView = new ImageView(this);
                imageView.setBackgroundResource(R.drawable.indicator);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT));
                // 默认点之间一个单位距离
                layoutParams.leftMargin = 10;
                layoutParams.rightMargin = 10;

                ll_point.addView(imageView, layoutParams);
                imageViews.add(imageView);
            }
        }
    }

    /**
     * Built once and reused. Adverts are cached in memory and on disk, and the bundled image shows
     * while loading, for an empty address and on failure.
     */
    private DisplayImageOptions getAdvImageOption() {
        if (advoptions == null) {
            advoptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.bg_newyear_go_home)
                    .showImageForEmptyUri(R.drawable.bg_newyear_go_home)
                    .showImageOnFail(R.drawable.bg_newyear_go_home).cacheInMemory(true).cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY).build();
        }

        return advoptions;
    }

    /**
     * Builds the slides for the header being created: adverts already in advList, or the bundled
     * images when there are none. Adverts that arrive later do not change slides that are already
     * built.
     */
    void initPagerChild() {
        // 初始化轮播条目Item的imageView并将imageView添加到ArrayList<View>为PagerAdapter提供数据源
        arrayList = new ArrayList<View>();
        // An empty advList means that, so far, no advert reply has been parsed with entries.
        if (advList.size() == 0) {
            for (int i = 0; i < image_id.length; i++) {
                ImageView myImageView = new ImageView(this);
                // 设置myImageView的显示图像
                myImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                // Bundled images are decoded in full for each slide of each header.
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), image_id[i]);
                myImageView.setImageBitmap(bitmap);

                arrayList.add(myImageView);

            }
        } else {
            MyLog.v(TAG, "advsize:" + advList.size());
            for (int i = 0; i < advList.size(); i++) {
                ImageView myImageView = new ImageView(this);
                // 设置myImageView的显示图像
                myImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                // The slide is filled later by ImageLoader, from the base address joined with the
                // advert's content field.
                ImageLoader.getInstance().displayImage("http://images.example/" + advList.get(i).content, myImageView,
                        this.getAdvImageOption());

                arrayList.add(myImageView);
            }

        }
        initPoint();
    }

    /**
     * Inflates a carousel header for the list. Its frame is fixed at 210 px, the first dot is lit,
     * and a timer task moves to the next slide every 5000 ms.
     */
    void initHeadImage(ListViewWithHeader lv_main) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View headview = inflater.inflate(R.layout.activity_home_header_page_view, null);
        final ViewPager viewPager = (ViewPager) headview.findViewById(R.id.viewpager);
        // Overwrites the shared fields, so initPoint and initPagerChild work on the header being
        // built now.
        ll_point = (LinearLayout) headview.findViewById(R.id.ll_point);
        frameLayout = (FrameLayout) headview.findViewById(R.id.fl_main);
        initPagerChild();

        ViewGroup.LayoutParams layoutParams = frameLayout.getLayoutParams();
        layoutParams.height = 210;
        frameLayout.setLayoutParams(layoutParams);

        /**初始化ViewPager SetAdapter*/
        viewPager.setCurrentItem(0);
        // The adapter holds this header's slide list. arrayList is replaced by the next call, but
        // this adapter keeps the list it was given.
        viewPager.setAdapter(new ViewPagerAdapter(arrayList));

        // Lights the first dot to match the first page shown.
        draw_Point(0);

        // The header is added before any adapter is set, and the list's click positions are offset
        // by one for it.
        lv_main.addHeaderView(headview);
        /**为ListView填充子项*/
        lv_main.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, msg));
        // The list is given the carousel pager it contains.
        lv_main.setViewPager(viewPager);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            /**ViewPager当前的某个条目被选中*/
            @Override
            public void onPageSelected(int arg0) {
                // Moves the lit dot to the page just selected.
                draw_Point(arg0);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
        });

        /**TimeTask 用异步机制，隔5秒切换一次*/
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's thread, so the page change is posted to the main
                // thread.
                HomeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int index = viewPager.getCurrentItem();
                        // Wraps from the last slide to the first. With 2 slides it goes 0, 1, 0.
                        if (index == arrayList.size() - 1) {
                            index = 0;
                        } else {
                            index++;
                        }
                        viewPager.setCurrentItem(index);

                    }
                });

            }
        }, 5000, 5000);
    }

    /**重绘每个条目的小点的颜色*/
    private void draw_Point(int index) {
        // Resets every dot, then lights the one for index. An index past the last dot leaves them
        // all unlit.
        for (int i = 0; i < imageViews.size(); i++) {
            imageViews.get(i).setImageResource(R.drawable.indicator);
        }

        if (index <= imageViews.size() - 1) {
            imageViews.get(index).setImageResource(R.drawable.indicator_focused);
        }
    }

    /**
     * 通过Matrix将图片缩放并封装为bitmap
     * @param b
     * @param width
     * @return
     */
    Bitmap getBitmap(Bitmap b, int width) {
        // Scales the bitmap to width with the same factor on both axes, so the aspect ratio is
        // kept. For example, 400x200 scaled to width 200 gives scale 0.5 and a 200x100 result.
        int w = b.getWidth();
        int h = b.getHeight();
        Matrix matrix = new Matrix();
        float scale = width / (float) w;
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(b, 0, 0, w, h, matrix, true);
    }

    @Override
    public void onClick(View arg0) {
        // Every view routed here must carry an Integer tag; a view without a tag fails when the
        // tag is unboxed.
        int tag = (Integer) arg0.getTag();

        if (tag == mAddActionId) {
            
            // Opens the timeline writer 100 ms after the click.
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
     * Returns four menu entries in order: close, send, like and add. Their icons come from a
     * resource, a decoded bitmap and a bitmap drawable.
     */
    private List<MenuObject> getMenuObjects() {

        List<MenuObject> menuObjects = new ArrayList<>();

        MenuObject close = new MenuObject();
        close.setResource(R.drawable.icn_close);

        MenuObject send = new MenuObject();
        send.setResource(R.drawable.icn_1);

        MenuObject like = new MenuObject();
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.icn_3);
        like.setBitmap(b);

        MenuObject addFr = new MenuObject();
        BitmapDrawable bd = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(),
                R.drawable.icn_4));
        addFr.setDrawable(bd);

        menuObjects.add(close);
        menuObjects.add(send);
        menuObjects.add(like);
        menuObjects.add(addFr);
        return menuObjects;
    }

    @Override
    public void onMenuItemClick(View clickedView, int position) {
        Log.v(TAG, "onMenuItemClick :" + position);

        switch (position) {
        case 0:
            // Only position 0 does anything. It opens the post screen 100 ms after the click.
            postHander.postDelayed(new Runnable() {

                @Override
                public void run() {
                    Intent intent = new Intent(HomeActivity.this, PostDateActivity.class);
                    startActivity(intent);

                }
            }, 100);

            break;

        default:
            break;
        }
    }

    /**
     * Fills advList from cache when the cached reply parses with error code 0; otherwise it sends
     * request 1015. A good reply is saved to the cache and replaces advList.
     */
    private void loadAdvData() {
        String saveCache = loadCache(CACHE_ADV_LIST);
        if (saveCache != null) {
            MyLog.v(TAG, "loadAdvData saveCache != null.");
            // A cached reply with an error code or bad JSON returns false, so a fresh request is
            // sent.
            if (parseAdvJson(saveCache)) {
                return;
            }
        }

        JSONObject message = new JSONObject();
        // request
        try {
            message.put("request_code", 1015);
            JSONObject data = new JSONObject();
            data.put("uid", UserBasicInfo.getInstance().uid);
            message.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
            MyLog.v(TAG, "loadData message error.");
            return;
        }

        String jsonString = message.toString();

        // caller response handler
        HttpUtil.doUserRequest(jsonString, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString,
                    Throwable throwable) {
                MyLog.v(TAG, "loadAdvData error:" + statusCode);
            }

            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, String responseString) {
                if (statusCode != 200) {
                    MyLog.v(TAG, "loadAdvData error:" + statusCode);
                } else {
                    
                    // Only replies whose error code is 0 are cached, even when they carry no
                    // adverts.
                    if (parseAdvJson(responseString)) {
                        saveADVToCache(CACHE_ADV_LIST, responseString, CACHE_TIME_OUT);
                    }
                }
            }
        });
    }

    /**
     * True only when err_code is 0. A reply with an error code, bad JSON or a failed field returns
     * false. The list is cleared first, so a partly read reply leaves only the entries before the
     * failure.
     */
    private boolean parseAdvJson(String responseString) {
        boolean ret = false;
        advList.clear();
        try {
            MyLog.v(TAG, "[analyticJson] responseString=" + responseString);
            JSONObject analyticJson = new JSONObject(responseString);
            int errorcode = analyticJson.getInt("err_code");
            // 10006 means there are no adverts, and advList stays empty; 10001 also shows the
            // token error.
            if (errorcode != 0) {
                if (10006 == analyticJson.getInt("err_code")) {
                    MyLog.v(TAG, "loadAdvData error:no adv list");
                } else if (10001 == analyticJson.getInt("err_code")) {
                    showError(R.string.token_error, getString(R.string.waiting_from_web));
                }
            } else {
                if (!analyticJson.isNull("data")) {
                    JSONArray jsonArray = analyticJson.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jo = (JSONObject) jsonArray.opt(i);
                        AdvInfo data = new AdvInfo();
                        if (!jo.isNull("content")) {
                            data.content = jo.getString("content");
                        }
                        if (!jo.isNull("title")) {
                            data.title = jo.getString("title");
                        }
                        if (!jo.isNull("addtime")) {
                            data.addtime = jo.getString("addtime");
                        }
                        if (!jo.isNull("id")) {
                            data.id = jo.getInt("id");
                        }
                        if (!jo.isNull("description")) {
                            // The description field holds the link that the slide's click opens.
                            data.linkurl = jo.getString("description");
                        }

                        advList.add(data);
                    }
                }
                // Set even when data is absent, so an empty advert reply still counts as a success
                // and is cached.
                ret = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            MyLog.v(TAG, "loadAdvData error:no adv list");
        }

        return ret;
    }

    /**
     * Serves a fixed list of slide views. The position a slide is placed at also becomes its tag,
     * which the click handler uses to find the advert.
     */
    public class ViewPagerAdapter extends PagerAdapter {

        private List<View> views;

        public ViewPagerAdapter(List<View> views) {
            this.views = views;
        }

        /**
         * Uses the older overloads that take a View container, which is cast to ViewPager.
         */
        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView(views.get(arg1));
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            return views != null ? views.size() : 0;
        }

        @Override
        public Object instantiateItem(View arg0, int arg1) {
            ((ViewPager) arg0).addView(views.get(arg1));
            // The tag is the slide's position, which the click handler compares with advList.
            views.get(arg1).setTag(Integer.valueOf(arg1));

            views.get(arg1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Integer index = (Integer) arg0.getTag();
                    // A slide without an advert at its position (a bundled fallback slide built
                    // before fewer adverts arrived) does nothing on click, and neither does an
                    // advert without a link.
                    if (index < advList.size()) {
                        AdvInfo info = advList.get(index);
                        if (info.linkurl != null && info.linkurl.length() > 0) {
                            Intent myIntent = new Intent(context, WebBrowserActivity.class);
                            Bundle d = new Bundle();
                            WebItemInfo iteminfo = new WebItemInfo(info.title, info.linkurl);

                            d.putSerializable("detail_info", iteminfo);
                            myIntent.putExtras(d);
                            startActivity(myIntent);
                        }
                    }
                }
            });
            return views.get(arg1);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the view itself, so the view is its own key.
            return arg0 == arg1;
        }
    }
    
    /**
     * 加载各Tab的下一页数据
     */
    public void loadNextPage(int select) {
        // Raises the page counter of the selected tab and fetches that page, unless the tab has no
        // more data. Tab 2 has its own request; tabs 0 and 1 share one.
        if (select == 0) {
            if (!mPage1NoData) {
                // Pre-increment: a counter at 1 asks for page 2. A failed request lowers it back
                // to 1, so the next call asks for page 2 again.
                loadNextPageFromHttp(0, ++mCurrListPage1);
            }
        }
        else if (select == 1) {
            if (!mPage2NoData) {
                loadNextPageFromHttp(1, ++mCurrListPage2);
            }
        }
        else if (select == 2) {
            if (!mPage3NoData) {
                loadNewUserPageFromHttp(2, ++mCurrListPage3);
            }
        }
    }

    /**
     * Loads a page of tab 2, from the page cache if present or with request 1017. Rows are
     * appended to mAllList3, and page 1 also hands that list to the adapter.
     */
    private void loadNewUserPageFromHttp(final int type, final int page) {
        // The key joins the prefix, the type and the page; type 2, page 3 reads
        // home_page_cache_info_23.
        String saveCache = loadCache(CACHE_USERINFO_HOME_PAGE + type + page);
        if (saveCache != null) {
            MyLog.v(TAG, "loadNewUserPageFromHttp saveCache != null.");
            parseJson(saveCache, mAllList3);
            // Only page 1 sets the adapter's data; later pages grow the same list, which the
            // adapter already holds.
            if (page == 1 && mAllList3 != null && mAllList3.size() > 0) {
                adapter2.setData(mAllList3);
            }

            // checkFilter returns true when it filtered the list again; otherwise the adapter is
            // told the rows changed.
            if (!checkFilter(2)) {
                adapter2.notifyDataSetChanged();
            }

            ProgressDiaglog.stopProgressDialog();
        }
        else {
            JSONObject message = new JSONObject();
            // request
            try {
                message.put("request_code", 1017);
                JSONObject data = new JSONObject();
                data.put("uid", UserBasicInfo.getInstance().uid);
                data.put("type", type);
                data.put("page", page);
                message.put("data", data);
            } catch (JSONException e) {
                e.printStackTrace();
                ProgressDiaglog.stopProgressDialog();
                MyLog.v(TAG, "loadNewUserPageFromHttp message error.");
                return;
            }

            String jsonString = message.toString();

            // The first page is part of the start-up chain, whose dialog is already open. A
            // filtered tab gets no dialog for later pages.
            if (page > 1 && !isFilter()) {
                ProgressDiaglog.startProgressDialog(context);
            }

            // caller response handler
            HttpUtil.doUserRequest(jsonString, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString,
                        Throwable throwable) {
                    MyLog.v(TAG, "loadNewUserPageFromHttp error:" + statusCode);
                    // A later page that was not loaded is asked for again by the next loadNextPage.
                    if (page > 1) {
                        mCurrListPage3--;
                    }
                    ProgressDiaglog.stopProgressDialog();
                }

                @Override
                public void onSuccess(int statusCode, org.apache.http.Header[] headers, String responseString) {
                    if (statusCode != 200) {
                        MyLog.v(TAG, "loadAdvData error:" + statusCode);
                        if (page > 1) {
                            mCurrListPage3--;
                        }
                        ProgressDiaglog.stopProgressDialog();
                    } else {
                        // Null from parseJson means an error code or bad JSON. Then nothing is
                        // cached and the page counter is left as it is.
                        boolean parsed = parseJson(responseString, mAllList3) != null;

                        // Checks the tab's current counter, not this reply's page, to tell a later
                        // page from the first load.
                        if (mCurrListPage3 > 1) {
                            ProgressDiaglog.stopProgressDialog();
                        }
                        else {
                            if (mAllList3 != null && mAllList3.size() > 0) {
                                adapter2.setData(mAllList3);
                            }
                            // After the first page of the last tab, the advert list is fetched
                            // again.
                            loadAdvData();
                        }

                        // A refused later page leaves the list as it is: a refresh would show the
                        // last row again, which asks for the next page at once.
                        if ((parsed || page == 1) && !checkFilter(2)) {
                            adapter2.notifyDataSetChanged();
                        }

                        if (parsed) {
                            // Only replies that parsed are cached, so an error reply is fetched
                            // again next time.
                            saveToCache(CACHE_USERINFO_HOME_PAGE + type + page, responseString);
                        }
                    }
                }
            });
        }
    }

    /**
     * Used for tabs 0 and 1. A cached page is appended at once to the list of the selected tab,
     * which loadNextPage just asked for; a network page goes to the list of its type, whichever
     * tab is selected when it arrives.
     */
    private void loadNextPageFromHttp(final int type, final int page) {
        // Same key scheme as tab 2: tab 0, page 2 uses home_page_cache_info_02.
        String saveCache = loadCache(CACHE_USERINFO_HOME_PAGE + type + page);
        if (saveCache != null) {
            MyLog.v(TAG, "loadAdvData saveCache != null.");
            // Any tab other than 0 sends the cached rows to tab 1.
            if (mViewPagerIndicatorView.getCurrSelected() == 0) {
                parseJson(saveCache, mAllList1);

                if (!checkFilter(0)) {
                    adapter0.notifyDataSetChanged();
                }
            }
            else {
                parseJson(saveCache, mAllList2);

                if (!checkFilter(1)) {
                    adapter1.notifyDataSetChanged();
                }
            }
        }
        else {
            JSONObject message = new JSONObject();
            // request
            try {
                message.put("request_code", 1007);
                JSONObject data = new JSONObject();
                data.put("uid", UserBasicInfo.getInstance().uid);
                data.put("type", type);
                data.put("page", page);
                message.put("data", data);
            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.v(TAG, "loadData message error.");
                return;
            }

            String jsonString = message.toString();

            // The loading dialog is skipped on a filtered tab.
            if (!isFilter()) {
                ProgressDiaglog.startProgressDialog(context);
            }

            // caller response handler
            HttpUtil.doUserRequest(jsonString, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString,
                        Throwable throwable) {
                    MyLog.v(TAG, "loadAdvData error:" + statusCode);
                    // The page was not loaded, so the next loadNextPage asks for it again.
                    if (type == 0) {
                        mCurrListPage1--;
                    }
                    else {
                        mCurrListPage2--;
                    }
                    ProgressDiaglog.stopProgressDialog();
                }

                @Override
                public void onSuccess(int statusCode, org.apache.http.Header[] headers, String responseString) {
                    if (statusCode != 200) {
                        MyLog.v(TAG, "loadAdvData error:" + statusCode);
                        if (type == 0) {
                            mCurrListPage1--;
                        }
                        else {
                            mCurrListPage2--;
                        }
                        ProgressDiaglog.stopProgressDialog();
                    } else {
                        if (type == 0) {
                            // The counter is lowered only for failed requests; a reply that parses
                            // to null keeps the page number it asked for.
                            boolean parsed = parseJson(responseString, mAllList1) != null;
                            if (parsed && !checkFilter(0)) {
                                adapter0.notifyDataSetChanged();
                            }

                            if (parsed) {
                                saveToCache(CACHE_USERINFO_HOME_PAGE + type + page, responseString);
                            }
                        }
                        else {
                            boolean parsed = parseJson(responseString, mAllList2) != null;
                            if (parsed && !checkFilter(1)) {
                                adapter1.notifyDataSetChanged();
                            }

                            if (parsed) {
                                saveToCache(CACHE_USERINFO_HOME_PAGE + type + page, responseString);
                            }
                        }

                        ProgressDiaglog.stopProgressDialog();
                    }
                }
            });
        }
    }

    /**
     * Reports whether the selected tab has a filter. Any selection other than 0 or 1 is read as
     * tab 2.
     */
    private boolean isFilter() {
        return mViewPagerIndicatorView.getCurrSelected() == 0 ? currFilterType1 != -1 :
            mViewPagerIndicatorView.getCurrSelected() == 1 ? currFilterType2 != -1 : currFilterType3 != -1;
    }

    /**
     * Cities seen in each tab's replies, filled by parseJson and listed by the city dialog. They
     * are created in initData before any parse.
     */
    private Set<String> addressSet1;
    private Set<String> addressSet2;
    private Set<String> addressSet3;

    /**
     * Creates empty city sets. It must run before the first parseJson call, which adds to them.
     */
    private void initData() {
        // 初始化地址集合
        addressSet1 = new HashSet<String>();
        addressSet2 = new HashSet<String>();
        addressSet3 = new HashSet<String>();
    }

    /**
     * Handles both dialogs for the selected tab. The city dialog answers with position 1 and a
     * city, and the condition dialog answers with a selectIndex. Nothing happens unless result is
     * true.
     */
    @Override
    public void onFragment_Dialog_Listener(Bundle args) {
        boolean isupdata = args.getBoolean("result");
        if (isupdata) {
            if (args.getInt("position") == 1) {
                String value = args.getString("data");
                // A missing or empty city leaves the filter unchanged.
                if (value == null || value.length() == 0) {
                    return;
                }
                
                // The chosen city becomes the tab's address filter. It is saved so checkFilter can
                // apply it again, applied to the adapter, and shown in the tab's condition label.
                filterValue = value;

                if (mViewPagerIndicatorView.getCurrSelected() == 0) {
                    currFilterType1 = HomeListViewAdapter.FILTER_TYPE_ADDRESS;

                    saveFilterType(FILTER_KEY_1, HomeListViewAdapter.FILTER_TYPE_ADDRESS, value);

                    adapter0.setFilterType(HomeListViewAdapter.FILTER_TYPE_ADDRESS);
                    adapter0.filter(value);
                    TextView tuijian_condition = (TextView) page0.findViewById(R.id.tuijian_condition_title);
                    tuijian_condition.setText(getString(R.string.condition_filter) + ":" + filterValue);
                }
                else if (mViewPagerIndicatorView.getCurrSelected() == 1) {
                    saveFilterType(FILTER_KEY_2, HomeListViewAdapter.FILTER_TYPE_ADDRESS, value);

                    currFilterType2 = HomeListViewAdapter.FILTER_TYPE_ADDRESS;

                    adapter1.setFilterType(HomeListViewAdapter.FILTER_TYPE_ADDRESS);
                    adapter1.filter(value);

                    TextView tuijian_condition = (TextView) page1.findViewById(R.id.tuijian_condition_title);
                    tuijian_condition.setText(getString(R.string.condition_filter) + ":" + filterValue);
                }
                else {
                    saveFilterType(FILTER_KEY_3, HomeListViewAdapter.FILTER_TYPE_ADDRESS, value);

                    currFilterType3 = HomeListViewAdapter.FILTER_TYPE_ADDRESS;

                    adapter2.setFilterType(HomeListViewAdapter.FILTER_TYPE_ADDRESS);
                    adapter2.filter(value);

                    TextView tuijian_condition = (TextView) page2.findViewById(R.id.tuijian_condition_title);
                    tuijian_condition.setText(getString(R.string.condition_filter) + ":" + filterValue);
                }
            }
            else {
                // In the condition dialog, 0 clears the filter, 1 opens the city dialog, 2 filters
                // by 男, 3 filters by 女, and 4 does nothing.
                int selectIndex = args.getInt("selectIndex");
                String value;
                switch (selectIndex) {
                // Gender filter: the same four steps as the city filter, run on the selected tab
                // with the value 男.
                case 2:// 男
                    value = "男";
                    filterValue = value;

                    if (mViewPagerIndicatorView.getCurrSelected() == 0) {
                        currFilterType1 = HomeListViewAdapter.FILTER_TYPE_GENDER;

                        adapter0.setFilterType(HomeListViewAdapter.FILTER_TYPE_GENDER);

                        adapter0.filter(value);
                        TextView tuijian_condition = (TextView) page0.findViewById(R.id.tuijian_condition_title);
                        tuijian_condition.setText(getString(R.string.condition_filter) + ":" + filterValue);

                        saveFilterType(FILTER_KEY_1, HomeListViewAdapter.FILTER_TYPE_GENDER, value);
                    }
                    else if (mViewPagerIndicatorView.getCurrSelected() == 1) {
                        currFilterType2 = HomeListViewAdapter.FILTER_TYPE_GENDER;

                        TextView tuijian_condition = (TextView) page1.findViewById(R.id.tuijian_condition_title);
                        tuijian_condition.setText(getString(R.string.condition_filter) + ":" + filterValue);
                        saveFilterType(FILTER_KEY_2, HomeListViewAdapter.FILTER_TYPE_GENDER, value);

                        adapter1.setFilterType(HomeListViewAdapter.FILTER_TYPE_GENDER);
                        adapter1.filter(value);
                    }
                    else {
                        currFilterType3 = HomeListViewAdapter.FILTER_TYPE_GENDER;

                        TextView tuijian_condition = (TextView) page2.findViewById(R.id.tuijian_condition_title);
                        tuijian_condition.setText(getString(R.string.condition_filter) + ":" + filterValue);
                        saveFilterType(FILTER_KEY_3, HomeListViewAdapter.FILTER_TYPE_GENDER, value);
                        adapter2.setFilterType(HomeListViewAdapter.FILTER_TYPE_GENDER);
                        adapter2.filter(value);
                    }
                    break;
                case 3:// 女
                    value = "女";
                    filterValue = value;

                    if (mViewPagerIndicatorView.getCurrSelected() == 0) {
                        currFilterType1 = HomeListViewAdapter.FILTER_TYPE_GENDER;

                        saveFilterType(FILTER_KEY_1, HomeListViewAdapter.FILTER_TYPE_GENDER, value);

                        adapter0.setFilterType(HomeListViewAdapter.FILTER_TYPE_GENDER);
                        adapter0.filter(value);
                        TextView tuijian_condition = (TextView) page0.findViewById(R.id.tuijian_condition_title);
                        tuijian_condition.setText(getString(R.string.condition_filter) + ":" + filterValue);
                    }
                    else if (mViewPagerIndicatorView.getCurrSelected() == 1) {
                        saveFilterType(FILTER_KEY_2, HomeListViewAdapter.FILTER_TYPE_GENDER, value);

                        currFilterType2 = HomeListViewAdapter.FILTER_TYPE_GENDER;

                        adapter1.setFilterType(HomeListViewAdapter.FILTER_TYPE_GENDER);
                        adapter1.filter(value);
                        TextView tuijian_condition = (TextView) page1.findViewById(R.id.tuijian_condition_title);
                        tuijian_condition.setText(getString(R.string.condition_filter) + ":" + filterValue);
                    }
                    else {
                        saveFilterType(FILTER_KEY_3, HomeListViewAdapter.FILTER_TYPE_GENDER, value);

                        currFilterType3 = HomeListViewAdapter.FILTER_TYPE_GENDER;

                        adapter2.setFilterType(HomeListViewAdapter.FILTER_TYPE_GENDER);
                        adapter2.filter(value);
                        TextView tuijian_condition = (TextView) page2.findViewById(R.id.tuijian_condition_title);
                        tuijian_condition.setText(getString(R.string.condition_filter) + ":" + filterValue);
                    }
                    break;
                case 1:// 地址
                    // Lists the cities seen so far in the selected tab; HashSet gives them in no
                    // fixed order.
                    Set<String> addressset = null;
                    if (mViewPagerIndicatorView.getCurrSelected() == 0) {
                        addressset = addressSet1;
                    }
                    else if (mViewPagerIndicatorView.getCurrSelected() == 1) {
                        addressset = addressSet2;
                    }
                    else {
                        addressset = addressSet3;
                    }

                    List<String> cityList = new ArrayList<String>();
                    Iterator it = addressset.iterator();
                    while (it.hasNext()) {
                        cityList.add(it.next().toString());
                    }
                    Dialog_SingleChoice_Fragment dialog = Dialog_SingleChoice_Fragment.newInstance();
                    dialog.setCancelable(true);
                    dialog.setTitle(getString(R.string.condition_filter_city));
                    dialog.setDate(cityList);
                    // Position 1 sends the city dialog's answer to the city branch above.
                    dialog.setPosition(1);
                    dialog.setDismissListener(this);
                    dialog.show(getFragmentManager(), "Singlechoice");
                    break;
                // Clears the tab's filter: the type goes back to -1, the stored value becomes
                // empty, and the adapter gets the full row list again.
                case 0:// 不筛选
                    value = "";
                    filterValue = "";

                    if (mViewPagerIndicatorView.getCurrSelected() == 0) {
                        currFilterType1 = -1;

                        TextView tuijian_condition = (TextView) page0.findViewById(R.id.tuijian_condition_title);
                        tuijian_condition.setText(getString(R.string.condition_filter));

                        saveFilterType(FILTER_KEY_1, -1, value);

                        adapter0.setFilterType(currFilterType1);
                        // setData brings back every row, because the filter only narrowed what the
                        // adapter shows.
                        adapter0.setData(mAllList1);
                    }
                    else if (mViewPagerIndicatorView.getCurrSelected() == 1) {
                        currFilterType2 = -1;

                        adapter1.setFilterType(currFilterType2);
                        adapter1.setData(mAllList2);

                        saveFilterType(FILTER_KEY_2, -1, value);

                        TextView tuijian_condition = (TextView) page1.findViewById(R.id.tuijian_condition_title);
                        tuijian_condition.setText(getString(R.string.condition_filter));
                    }
                    else {
                        currFilterType3 = -1;

                        adapter2.setFilterType(currFilterType3);
                        adapter2.setData(mAllList3);
                        saveFilterType(FILTER_KEY_3, -1, value);

                        TextView tuijian_condition = (TextView) page2.findViewById(R.id.tuijian_condition_title);
                        tuijian_condition.setText(getString(R.string.condition_filter));
                    }
                    break;
                // Cancel changes nothing.
                case 4:// 取消筛选
                    break;
                }
            }

        }
    }

    /**
     * Stores a tab's filter type and value under keys that end with the tab's key, for example
     * STRING_KEY_FILTER_KEY0. A type of -1 with an empty value means no filter.
     */
    private void saveFilterType(int KEY, int type, String value) {
        SharedPreferences sp = this.getSharedPreferences("HOME_LIST_FILTER_PRIVATE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("STRING_KEY_FILTER_KEY" + KEY, type);
        editor.putString("STRING_KEY_FILTER_VALUE" + KEY, value);
        // commit writes the values before returning, so a loadFilterType right after sees them.
        editor.commit();
    }

    /**
     * Returns the stored type, or -1 when none is stored. It also sets filterValue to the stored
     * value, or to an empty string.
     */
    private int loadFilterType(int KEY) {
        SharedPreferences sp = this.getSharedPreferences("HOME_LIST_FILTER_PRIVATE", Context.MODE_PRIVATE);
        // Setting the shared field is the side effect checkFilter relies on right after this call.
        filterValue = sp.getString("STRING_KEY_FILTER_VALUE" + KEY, "");
        return sp.getInt("STRING_KEY_FILTER_KEY" + KEY, -1);
    }

    /**
     * Applies a tab's stored filter again and returns true, or returns false when the tab has
     * none. Callers use false to know that they must refresh the adapter themselves.
     */
    private boolean checkFilter(int index) {
        if (index == 0) {
            currFilterType1 = loadFilterType(FILTER_KEY_1);
            // A stored filter is applied to the adapter with the value loadFilterType just set,
            // and shown in the label.
            if (currFilterType1 != -1) {
                TextView tuijian_condition = (TextView) page0.findViewById(R.id.tuijian_condition_title);
                tuijian_condition.setText(getString(R.string.condition_filter) + ":" + filterValue);

                adapter0.setFilterType(currFilterType1);
                adapter0.filter(this.filterValue);
            }
            else {
                TextView tuijian_condition = (TextView) page0.findViewById(R.id.tuijian_condition_title);
                tuijian_condition.setText(R.string.condition_filter);
                // Only tab 0 also sets its label back here; tabs 1 and 2 keep the label they had.
                return false;
            }
        }
        else if (index == 1) {
            currFilterType2 = loadFilterType(FILTER_KEY_2);
            if (currFilterType2 != -1) {
                TextView tuijian_condition = (TextView) page1.findViewById(R.id.tuijian_condition_title);
                tuijian_condition.setText(getString(R.string.condition_filter) + ":" + filterValue);

                adapter1.setFilterType(currFilterType2);
                adapter1.filter(this.filterValue);
            }
            else {
                // No stored filter for tab 1.
                return false;
            }
        }
        else {
            currFilterType3 = loadFilterType(FILTER_KEY_3);
            if (currFilterType3 != -1) {
                TextView tuijian_condition = (TextView) page2.findViewById(R.id.tuijian_condition_title);
                tuijian_condition.setText(getString(R.string.condition_filter) + ":" + filterValue);

                adapter2.setFilterType(currFilterType3);
                adapter2.filter(this.filterValue);
            }
            else {
                return false;
            }
        }

        // Reached only after a stored filter was applied.
        return true;
    }
}
