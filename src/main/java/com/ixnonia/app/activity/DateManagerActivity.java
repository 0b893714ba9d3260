/*
 * Shows two tabbed lists of dates for the current user and fills them from the server. onCreate
 * sets up the layout and action bar, then initView inflates one page per tab, registers both with
 * the indicator view, and gives each its list and adapter. Only after that does it send two
 * requests, codes 1001 and 1008, each carrying the user's uid. Each asynchronous response is
 * parsed into DateItemInfo rows for the matching adapter, or switches that page to its empty-state
 * label. The callbacks write to the list and adapter fields, so initListView has to run before
 * loadData.
 */
package com.ixnonia.app.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.allthelucky.common.view.ViewPagerIndicatorView;
import com.elvono.activity.BaseActivity;
import com.elvono.commonUtil.MyLog;
import com.elvono.commonUtil.ProgressDiaglog;
import com.elvono.httputil.HttpUtil;
import com.loopj.android.http.TextHttpResponseHandler;
import com.markupartist.android.widget.ActionBar;
import com.ixnonia.app.R;
import com.ixnonia.app.adapter.DateManagerListViewAdapter;
import com.ixnonia.app.adapter.DateManagerListViewAdapter.DateItemInfo;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields ending in 0 belong to the page filled by request 1001 (joined == false), and fields
 * ending in 1 to the page filled by request 1008 (joined == true).
 */
public class DateManagerActivity extends BaseActivity {

    private View page0;
    private View page1;
    private ListView userList0;
    private ListView userList1;
    private DateManagerListViewAdapter adapter0;
    private DateManagerListViewAdapter adapter1;
    private TextView no_message0;
    private TextView no_message1;
    /**
     * Lets the user switch between the two pages, using the titles given to setupLayout.
     */
    private ViewPagerIndicatorView mViewPagerIndicatorView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_manager_layout);

        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        // The home button starts the intent built by HomeActivity.createIntent.
        actionBar.setHomeAction(new ActionBar.IntentAction(this, HomeActivity.createIntent(this), R.drawable.ic_title_home_default));
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Must run after setContentView, because initView looks up viewpager_indicator_view in
        // this layout.
        initView();
    }

    /**
     * Inflates the same page layout twice with a null parent, so each page gets its own no_message
     * and data_list views under identical ids. Lookups are therefore done on the page view rather
     * than the activity, which keeps the two pages apart.
     */
    private void initView() {
        // 初始化界面
        page0 = LayoutInflater.from(DateManagerActivity.this).inflate(
                R.layout.activity_date_manager_layout_page, null);
        page1 = LayoutInflater.from(DateManagerActivity.this).inflate(
                R.layout.activity_date_manager_layout_page, null);
        // 无数据
        no_message0 = (TextView) page0.findViewById(R.id.no_message);
        // These labels keep the visibility set in the layout until a 10006 response makes one of
        // them visible.
        no_message1 = (TextView) page1.findViewById(R.id.no_message);

        // 分层
        Map<String, View> viewMap = new HashMap<String, View>(2);
        // Keys are the localized tab titles; if the two strings were equal, the second put would
        // replace page0 and only one tab would remain.
        viewMap.put(getString(R.string.date_manager_of_my), page0);
        viewMap.put(getString(R.string.date_manager_of_join), page1);
        mViewPagerIndicatorView = (ViewPagerIndicatorView) findViewById(R.id.viewpager_indicator_view);
        mViewPagerIndicatorView.setupLayout(viewMap);

        // Sets userList0/1 and adapter0/1, which the response handlers started by loadData
        // dereference.
        initListView(page0);
        initListView(page1);
        // Both requests go out back to back and are independent, so their responses may arrive in
        // either order.
        loadData(false);
        loadData(true);
    }

    // false为发出的约会    true为参加的约会
    private void loadData(boolean joined) {
        String message;
        if (!joined) {
            JSONObject jsonmessage = new JSONObject();
            try {
                // The request body looks like {"request_code":1001,"data":{"u_id":<uid>}}; only
                // the code differs from the joined branch.
                jsonmessage.put("request_code", 1001);
                JSONObject dataValue = new JSONObject();
                dataValue.put("u_id", UserBasicInfo.getInstance().uid);
                jsonmessage.put("data", dataValue);
            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.v("BaseActivity", "loadData message error.");
                // Returning here sends no request, and no progress dialog has been started yet.
                return;
            }
            message = jsonmessage.toString();
            // Only this request shows a progress dialog, so the handlers below stop it on their
            // failure, error and success paths.
            ProgressDiaglog.startProgressDialog(context);
            HttpUtil.doUserDateRequest(message, new TextHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    ProgressDiaglog.stopProgressDialog();
                    showError(R.string.load_failed, getString(R.string.waiting_from_web));
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    // onSuccess can receive other 2xx codes, and anything but 200 is reported as a
                    // load failure here.
                    if (statusCode != 200) {
                        MyLog.v("BaseActivity", "[analyticJson] statusCode=" + statusCode);
                        ProgressDiaglog.stopProgressDialog();
                        showError(R.string.load_failed, getString(R.string.waiting_from_web));
                        return;
                    }
                    try {
                        MyLog.v("BaseActivity", "[analyticJson] responseString=" + responseString);
                        JSONObject rootObject = new JSONObject(responseString);
                        // Zero means success. A missing err_code throws JSONException, which lands
                        // in the catch below and shows load_failed.
                        if (rootObject.getInt("err_code") != 0) {
                            // 10006 空集合
                            ProgressDiaglog.stopProgressDialog();
                            // This case is an empty result, so the page shows its label instead of
                            // the list and no error is raised.
                            if (10006 == rootObject.getInt("err_code")) {
                                no_message0.setVisibility(View.VISIBLE);
                                userList0.setVisibility(View.GONE);
                            } else if (10001 == rootObject.getInt("err_code")) {
                                // token验证失败
                                showError(R.string.token_error, getString(R.string.waiting_from_web));
                            } else {
                                // getString throws if err_msg is absent; the catch then still
                                // shows load_failed.
                                MyLog.v("BaseActivity", "[analyticJson] errorcode:" + rootObject.getInt("err_code")
                                        + ",message:" + rootObject.getString("err_msg"));
                                showError(R.string.load_failed, getString(R.string.waiting_from_web));
                            }
                        } else {
                            ArrayList<DateItemInfo> alllist = new ArrayList<DateItemInfo>();
                            // A null or missing data member leaves the adapter untouched. An empty
                            // array still calls setData with an empty list but keeps the
                            // no_message label hidden.
                            if (rootObject.isNull("data") == false) {
                                JSONArray ja = rootObject.getJSONArray("data");
                                JSONObject jo;
                                DateItemInfo date;
                                for (int i = 0; i < ja.length(); i++) {
                                    // Each element is expected to be a JSON object.
                                    jo = (JSONObject) ja.opt(i);
                                    date = new DateItemInfo();
                                    // Only id and to_uid are optional; when either is null the
                                    // field keeps its DateItemInfo default. Any other missing key
                                    // throws JSONException, which abandons the whole list, so the
                                    // adapter keeps its previous rows.
                                    if (jo.isNull("id") == false) {
                                        date.did = jo.getString("id");
                                    }
                                    date.uid = jo.getString("uid");
                                    date.dateCreateTime = jo.getString("create_time");
                                    // JSON date_topic goes to dateType, while JSON date_type goes
                                    // to openDate below; openDate is the field the click handlers
                                    // test.
                                    date.dateType = jo.getInt("date_topic");
                                    date.payType = jo.getInt("pay_type");
                                    date.time = jo.getString("date_time");
                                    date.address = jo.getString("date_address");
                                    date.detail = jo.getString("detail_describe");
                                    date.date_status = jo.getInt("date_status");
                                    if (jo.isNull("to_uid") == false) {
                                        date.to_uid = jo.getInt("to_uid");
                                    }
                                    date.openDate = jo.getInt("date_type");
                                    alllist.add(date);
                                }
                                // Replaces the adapter content for page0 only after every row has
                                // parsed.
                                adapter0.setData(alllist);
                            }
                            // The dialog is stopped after the list is filled, whether or not data
                            // was present.
                            ProgressDiaglog.stopProgressDialog();
                        }
                    } catch (JSONException e) {
                        ProgressDiaglog.stopProgressDialog();
                        e.printStackTrace();
                        showError(R.string.load_failed, getString(R.string.waiting_from_web));
                    }
                }
            });

        } else {
            // Same parsing as above, but with request code 1008, no progress dialog, and results
            // sent to no_message1, userList1 and adapter1.
            JSONObject jsonmessage = new JSONObject();
            try {
                jsonmessage.put("request_code", 1008);
                JSONObject dataValue = new JSONObject();
                dataValue.put("u_id", UserBasicInfo.getInstance().uid);
                jsonmessage.put("data", dataValue);
            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.v("BaseActivity", "loadData message error.");
                return;
            }
            message = jsonmessage.toString();
            HttpUtil.doUserDateRequest(message, new TextHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // No dialog was started for this request, so nothing needs stopping here.
                    showError(R.string.load_failed, getString(R.string.waiting_from_web));
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    if (statusCode != 200) {
                        MyLog.v("BaseActivity", "[analyticJson] statusCode=" + statusCode);
                        showError(R.string.load_failed, getString(R.string.waiting_from_web));
                        return;
                    }
                    try {
                        MyLog.v("BaseActivity", "[analyticJson] responseString=" + responseString);
                        JSONObject rootObject = new JSONObject(responseString);
                        if (rootObject.getInt("err_code") != 0) {
                            // 10006 空集合
                            if (10006 == rootObject.getInt("err_code")) {
                                // Only page1 switches to its empty label; page0 keeps the result
                                // of its own request.
                                no_message1.setVisibility(View.VISIBLE);
                                userList1.setVisibility(View.GONE);
                            } else if (10001 == rootObject.getInt("err_code")) {
                                // token验证失败
                                showError(R.string.token_error, getString(R.string.waiting_from_web));
                            } else {
                                MyLog.v("BaseActivity", "[analyticJson] errorcode:" + rootObject.getInt("err_code")
                                        + ",message:" + rootObject.getString("err_msg"));
                                showError(R.string.load_failed, getString(R.string.waiting_from_web));
                            }
                        } else {
                            ArrayList<DateItemInfo> alllist = new ArrayList<DateItemInfo>();
                            if (rootObject.isNull("data") == false) {
                                JSONArray ja = rootObject.getJSONArray("data");
                                JSONObject jo;
                                DateItemInfo date;
                                for (int i = 0; i < ja.length(); i++) {
                                    jo = (JSONObject) ja.opt(i);
                                    date = new DateItemInfo();
                                    if (jo.isNull("id") == false) {
                                        date.did = jo.getString("id");
                                    }
                                    date.uid = jo.getString("uid");
                                    date.dateCreateTime = jo.getString("create_time");
                                    date.dateType = jo.getInt("date_topic");
                                    date.payType = jo.getInt("pay_type");
                                    date.time = jo.getString("date_time");
                                    date.address = jo.getString("date_address");
                                    date.detail = jo.getString("detail_describe");
                                    date.date_status = jo.getInt("date_status");
                                    if (jo.isNull("to_uid") == false) {
                                        date.to_uid = jo.getInt("to_uid");
                                    }
                                    date.openDate = jo.getInt("date_type");
                                    alllist.add(date);
                                }
                                // Rows from the 1008 response replace the content of the second
                                // tab.
                                adapter1.setData(alllist);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showError(R.string.load_failed, getString(R.string.waiting_from_web));
                    }
                }
            });
        }
    }

    /**
     * Picks the page by reference comparison with page0, so any other view is set up as page1.
     * page0 must already be assigned when this is called.
     */
    private void initListView(View page) {
        // 初始化listView的内容
        if (page == page0) {
            userList0 = (ListView) page.findViewById(R.id.data_list);
            // The adapter starts with null data until loadData calls setData.
            adapter0 = new DateManagerListViewAdapter(this, null);
            userList0.setClickable(true);
            userList0.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    DateItemInfo item = (DateItemInfo) adapter0.getItem(position);
                    // Rows whose openDate is 0 ignore clicks. Otherwise the profile shown depends
                    // on who created the date: e.g. with item.uid "12", current uid "12" and
                    // to_uid 34, PersonalActivity opens for "34"; if the current uid were "7", it
                    // opens for "12".
                    if (item.openDate != 0) {
                        if (item.uid.equals(UserBasicInfo.getInstance().uid)) {
                            // to_uid is an int, so it is turned into a string for the launch call.
                            PersonalActivity.launch(context, String.valueOf(item.to_uid));
                        } else {
                            PersonalActivity.launch(context, item.uid);
                        }
                    }
                }
            });
            userList0.setAdapter(adapter0);
        } else {
            userList1 = (ListView) page.findViewById(R.id.data_list);
            userList1.setClickable(true);
            adapter1 = new DateManagerListViewAdapter(this, null);
            userList1.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Logs the clicked list position.
                    MyLog.v("BaseActivity", "SELECT id:" + position);
                    DateItemInfo item = (DateItemInfo) adapter1.getItem(position);
                    // On this tab a click always opens the profile of the row's uid, as long as
                    // openDate is not 0.
                    if (item.openDate != 0) {
                        PersonalActivity.launch(context, item.uid);
                    }
                }
            });
            // The adapter is attached after the listener is set; until loadData fills it, the list
            // has no rows.
            userList1.setAdapter(adapter1);
        }
    }
}
