/*
 * Shows a one-to-one conversation with another user and lets the current user post to them.
 * onCreate works out the other user's id (other_uid) from a "to_personal_info" or a "data" bundle,
 * and finishes if neither is present. It then finds the views, creates the shared list and
 * adapter, and requests the conversation. The reply's "from" and "to" arrays are merged into
 * mAllList, sorted by timeline and handed to ChatMsgViewAdapter. send adds the typed text to
 * mAllList at once and then posts it to the server. Because the load reply and send both append to
 * mAllList, initData must run before either of them.
 */
package com.ixnonia.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.elvono.activity.BaseActivity;
import com.elvono.commonUtil.MyLog;
import com.elvono.commonUtil.ProgressDiaglog;
import com.elvono.commonUtil.Utils;
import com.elvono.httputil.HttpUtil;
import com.loopj.android.http.TextHttpResponseHandler;
import com.markupartist.android.widget.ActionBar;
import com.ixnonia.app.R;
import com.ixnonia.app.adapter.ChatMsgEntity;
import com.ixnonia.app.adapter.ChatMsgViewAdapter;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDetailUserActivity extends BaseActivity implements View.OnClickListener {

    final String TAG = "MessageDetailUserActivity";
    /**
     * Number of sample entries initData builds. It must not exceed the length of msgArray or
     * dataArray (12 each), or indexing throws.
     */
    private static final int COUNT = 12;
    private ListView mListView;
    private Button mBtnSend;
    /**
     * The single list behind the adapter: the load reply appends fetched messages, send appends
     * local ones, and setItems receives this same list each time. It stays null until initData
     * runs.
     */
    ArrayList<ChatMsgEntity> mAllList = null; 
    private EditText mEditTextContent;
    private ChatMsgViewAdapter mAdapter;
    /**
     * Filled by initData with sample entries built from msgArray and dataArray.
     */
    private List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();
    /**
     * Fixed sample message texts, read by index in initData.
     */
    private String[] msgArray = new String[] { "有大吗", "有！你呢？", "我也有", "那上吧",
            "打啊！你放大啊！", "你TM咋不放大呢？留大抢人头啊？CAO！你个菜B", "2B不解释", "尼滚...", "今晚去网吧包夜吧？",
            "有毛片吗？", "种子一大堆啊~还怕没片？", "OK,搞起！！" };

    /**
     * Sample timestamps in yyyy-MM-dd HH:mm:ss form, paired by index with msgArray.
     */
    private String[] dataArray = new String[] { "2012-09-22 18:00:02",
            "2012-09-22 18:10:22", "2012-09-22 18:11:24", "2012-09-22 18:20:23",
            "2012-09-22 18:30:31", "2012-09-22 18:35:37", "2012-09-22 18:40:13",
            "2012-09-22 18:50:26", "2012-09-22 18:52:57", "2012-09-22 18:55:11",
            "2012-09-22 18:56:45", "2012-09-22 18:57:33" };
    /**
     * Id of the other party. It is sent as other_uid when the conversation loads and as to_uid
     * when a message is posted.
     */
    private int other_uid;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_send);
        ActionBar mActionBar = (ActionBar) findViewById(R.id.actionbar);
        mActionBar .setHomeAction(new ActionBar.IntentAction(this,HomeActivity.createIntent(this),R.drawable.ic_title_home_default));
        mActionBar.setDisplayHomeAsUpEnabled(true);
        Intent prevIntent = this.getIntent();
        // A "to_personal_info" bundle, which holds a UserBasicInfo under "personal_obj", takes
        // priority. Otherwise the "data" bundle built by MessageActivity is used.
        Bundle personalInfo = prevIntent.getBundleExtra("to_personal_info"); 
        if (personalInfo == null)
        {
            Bundle mbundle = prevIntent.getBundleExtra("data"); 
            if (mbundle == null)
            {
                // Without either bundle there is no other user, so the screen closes; the return
                // stops the rest of onCreate from touching views that were never set up.
                finish();
                return;
            }else
            {
                // Example: with current uid 7, a row with from_id 7 and to_uid 9 keeps other_uid
                // at 9. A row with from_id 9 and to_uid 7 replaces it with 9. Either way the
                // result is the other user's id.
                int from_id = mbundle.getInt("from_id");
                other_uid = mbundle.getInt("to_uid");
                int myid = Integer.valueOf(UserBasicInfo.getInstance().uid);
                // the other party is whichever side is not the current user
                if (from_id!=myid)
                    other_uid = from_id;
            }
        }else
        {
            UserBasicInfo toInfo =(UserBasicInfo) personalInfo.get("personal_obj");
            // Only this path sets the action bar title to the other user's name; the "data" path
            // leaves the title unchanged.
            other_uid = Integer.valueOf(toInfo.uid);
            mActionBar.setTitle(toInfo.userName);
        }

        // Order matters: initView finds mListView, and initData creates mAllList and mAdapter.
        // Only after both can setSelection run and loadData's reply use these fields.
        initView();
        initData();
        mListView.setSelection(mAdapter.getCount() - 1);
        loadData();
    }

    private void loadData()
    {
        // The request body is {"request_code":1014,"data":{"other_uid":<other_uid>}}. The reply's
        // data object holds "from" and "to" arrays.
        int code =1014;        
        JSONObject jsonReq =new JSONObject();

        try {
            jsonReq.put("request_code", code);

            JSONObject jsonSubReq = new JSONObject();
            jsonSubReq.put("other_uid", other_uid);
            jsonReq.put("data",jsonSubReq);

        } catch (JSONException e) {
            e.printStackTrace();
            MyLog.v(TAG, "loadData message error.");
            return;
        }
        String json = jsonReq.toString();
        ProgressDiaglog.startProgressDialog(context);
        HttpUtil.doUserRequest(json, new TextHttpResponseHandler()
        {    
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    String responseString) {
                // Unlike MessageActivity, this handler mostly stays silent on failure. A bad
                // status, err_code 10006, any other code, a JSON parse error and onFailure only
                // log and/or close the dialog. Only err_code 10001 shows an error.
                if(statusCode != 200){
                    
                    MyLog.v(TAG, "[analyticJson] statusCode=" + statusCode);
                    ProgressDiaglog.stopProgressDialog();
                }else{
                    try {
                        MyLog.v("MessageDetailUserActivity", "[analyticJson] responseString=" + responseString);
                        JSONObject jsonObject = new JSONObject(responseString);
                        if(jsonObject.getInt("err_code") != 0){
                        ProgressDiaglog.stopProgressDialog();
                        if(10006 ==jsonObject.getInt("err_code"))
                        {
                            ProgressDiaglog.stopProgressDialog();
                        }else if(10001 ==jsonObject.getInt("err_code"))
                        {
                            showError(R.string.token_error, getString(R.string.waiting_from_web));
                        }else
                        {
                            MyLog.v(TAG, "[analyticJson] errorcode:"+jsonObject.getInt("err_code")+",message:"+jsonObject.getString("err_msg"));
                        }
                        } else {
                            if (!jsonObject.isNull("data")) {
                                JSONObject jsonObject_data= jsonObject
                                .getJSONObject("data");
                                // optJSONArray gives null instead of throwing when "from" is
                                // missing. The isNull check below keeps the loop from running in
                                // that case.
                                JSONArray jsonArray= jsonObject_data
                                .optJSONArray("from");
                                // messages received from the other user
                                if (!jsonObject_data.isNull("from")) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jo = (JSONObject) jsonArray
                                        .opt(i);
                                        ChatMsgEntity date = new ChatMsgEntity();   
                                        if (!jo.isNull("content")) {
                                            date.message = jo
                                            .getString("content");
                                        }
                                        if (!jo.isNull("name")) {
                                            date.name = jo.getString("name");
                                        }
                                        if (!jo.isNull("realname")) {
                                            date.realname = jo
                                            .getString("realname");
                                        }
                                        if (!jo.isNull("avatar_normal")) {
                                            date.avatar_normal = jo
                                            .getString("avatar_normal");
                                        }
                                        if (!jo.isNull("timeline")) {
                                            date.timeline = jo
                                            .getString("timeline");
                                        }
                                        if (!jo.isNull("from_uid")) {
                                            date.from_uid = jo
                                            .getInt("from_uid");
                                        }else
                                        {
                                            // When the server omits from_uid, it is filled with
                                            // other_uid.
                                            date.from_uid=other_uid;
                                        }
                                        if (!jo.isNull("to_uid")) {
                                            date.to_uid = jo
                                            .getInt("to_uid");
                                        }
                                        // isComMeg records which array the entry came from: true
                                        // for "from" and false for "to".
                                        date.isComMeg = true;
                                        mAllList.add(date);
                                    }
                                }
                                // messages sent by the current user
                                JSONArray jsonToArray= jsonObject_data
                                .optJSONArray("to");
                                if (!jsonObject_data.isNull("to")) {
                                    // The key is read again with getJSONArray, which throws
                                    // JSONException if the value is not an array; the catch below
                                    // then closes the dialog.
                                    jsonToArray= jsonObject_data
                                    .getJSONArray("to");
                                    for (int i = 0; i < jsonToArray.length(); i++) {
                                        JSONObject jo = (JSONObject) jsonToArray
                                        .opt(i);
                                        ChatMsgEntity date = new ChatMsgEntity();                          
                                        if (!jo.isNull("content")) {
                                            date.message = jo
                                            .getString("content");
                                        }
                                        if (!jo.isNull("name")) {
                                            date.name = jo.getString("name");
                                        }
                                        if (!jo.isNull("realname")) {
                                            date.realname = jo
                                            .getString("realname");
                                        }
                                        if (!jo.isNull("avatar_normal")) {
                                            date.avatar_normal = jo
                                            .getString("avatar_normal");
                                        }
                                        if (!jo.isNull("timeline")) {
                                            date.timeline = jo
                                            .getString("timeline");
                                        }
                                        if (!jo.isNull("from_uid")) {
                                            date.from_uid = jo
                                            .getInt("from_uid");
                                        }else
                                        {
                                            // Entries in the "to" array that lack from_uid also
                                            // default to other_uid.
                                            date.from_uid=other_uid;
                                        }
                                        if (!jo.isNull("to_uid")) {
                                            date.to_uid = jo
                                            .getInt("to_uid");
                                        }
                                        date.isComMeg = false;
                                        mAllList.add(date);
                                    }
                                }
                            }
                            // Sorting merges the two arrays into one thread, ascending by the Date
                            // that Utils.getTime gives for each timeline, so the oldest message
                            // comes first.
                            Collections.sort(mAllList, new SortComparator());
                            mAdapter.setItems(mAllList);
                            // After sorting, the last position holds the newest entry.
                            mListView.smoothScrollToPosition(mAllList.size()-1);
                            ProgressDiaglog.stopProgressDialog();
                        }
                    } catch(JSONException e){
                        ProgressDiaglog.stopProgressDialog();
                        e.printStackTrace();
                    }
                } 
            }
            @Override
            public void onFailure(int statusCode, Header[] headers,
                    String responseString, Throwable error) {
                ProgressDiaglog.stopProgressDialog();
            }       
        });
    
    }
    public void initView() {
        mListView = (ListView) findViewById(R.id.listview);
        mBtnSend = (Button) findViewById(R.id.btn_send);
        // The activity itself is the click listener; onClick routes clicks by view id.
        mBtnSend.setOnClickListener(this);

        mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);

    }

    public void initData() {
        
        // Builds COUNT sample entries, alternating setMsgType: even indices get true and odd
        // indices get false. For example, index 0 gets true and index 1 gets false.
        for(int i = 0; i < COUNT; i++) {
            
            ChatMsgEntity entity = new ChatMsgEntity();
            entity.setDate(dataArray[i]);
            if (i%2 == 0) {
                entity.setName("肖B");
                entity.setMsgType(true);
            }else{
                entity.setName("必败");
                entity.setMsgType(false);
            }
            
            entity.setMessage(msgArray[i]);
            mDataArrays.add(entity);
        }
        
        // mAllList and the adapter are created only after the sample loop. The adapter starts with
        // null items and later receives mAllList through setItems.
        mAllList = new ArrayList<ChatMsgEntity>();
        mAdapter = new ChatMsgViewAdapter(this,null);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Only the send button registers this listener, so other ids fall through with no action.
        case R.id.btn_send:
            send();
            break;
        }
    }

    private void send() {
        String contString = mEditTextContent.getText().toString();
        // Empty input is ignored. Whitespace-only text still passes, because only the length is
        // checked.
        if (contString.length() > 0) {
            ChatMsgEntity entity = new ChatMsgEntity();
            // The real name is used only when userName is null; an empty userName is still used.
            if (UserBasicInfo.getInstance().userName != null) {
                entity.setName(UserBasicInfo.getInstance().userName);
            }
            else{ 
                entity.setName(UserBasicInfo.getInstance().userRealName);
            }
            entity.avatar_normal = UserBasicInfo.getInstance().userHeaderImageUrl;
            entity.setDate(getDate());
            entity.setMessage(contString);
            entity.setMsgType(false);

            // The message appears in the list before the server answers. If the post then fails,
            // the entry stays in the list and only an error is shown.
            mAllList.add(entity);
            mAdapter.setItems(mAllList);
            mAdapter.notifyDataSetChanged();// 通知ListView，数据已经改变
            mEditTextContent.setText("");// 清空编辑框数据
            // The text was captured in contString before the box was cleared, so clearing does not
            // change what is posted.
            PostWriteMessageRequest(contString);
            mListView.setSelection(mListView.getCount() - 1);// 发送一条消息时，ListView显示选择最后一项
        }
    }

    /**
     * Device local time in yyyy-MM-dd HH:mm:ss form, the same layout as dataArray. A new formatter
     * is built on each call, so no instance is shared.
     */
    private String getDate() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(new Date());
    }
    private void PostWriteMessageRequest(String contString)
    {    
        // The request body is
        // {"request_code":1003,"data":{"to_uid":<other_uid>,"content":<text>}}.
        int code =1003;        
        JSONObject jsonReq =new JSONObject();

        try {
            jsonReq.put("request_code", code);

            JSONObject jsonSubReq = new JSONObject();
            jsonSubReq.put("to_uid", other_uid);
            jsonSubReq.put("content", contString);
            jsonReq.put("data",jsonSubReq);

        } catch (JSONException e) {
            e.printStackTrace();
            MyLog.v(TAG, "PostRequest message error.");
            return;
        }
        String json = jsonReq.toString();
        ProgressDiaglog.startProgressDialog(context);
        HttpUtil.doUserRequest(json, new TextHttpResponseHandler()
        {    
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    String responseString) {
                // The dialog is closed first. A 200 response whose err_code is not 0 was not
                // stored, and shows the same error as a failed post.
                ProgressDiaglog.stopProgressDialog();
                // errCode starts at -1, so a body that cannot be parsed or has no err_code counts
                // as a failure in the check below.
                int errCode = -1;
                try {
                    errCode = new JSONObject(responseString).getInt("err_code");
                } catch(JSONException e){
                    e.printStackTrace();
                }
                if(statusCode != 200 || errCode != 0){
                    
                    MyLog.v(TAG, "[analyticJson] statusCode=" + statusCode);
                    ProgressDiaglog.stopProgressDialog();
                    showError(MessageDetailUserActivity.this, R.string.load_failed, getString(R.string.waiting_from_web));
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers,
                    String responseString, Throwable error) {
                ProgressDiaglog.stopProgressDialog();
                showError(MessageDetailUserActivity.this, R.string.load_failed, getString(R.string.waiting_from_web));
            }       
        });
    
    }
   /**
    * Orders ChatMsgEntity items ascending by the Date that Utils.getTime returns for timeline.
    * Equal times compare as 0, and Collections.sort is stable, so at the same time "from" entries
    * stay ahead of "to" entries, in the order they were added.
    */
   class SortComparator implements Comparator 
    {	
	@Override
	public int compare(Object lhs, Object rhs) {
	   ChatMsgEntity left = (ChatMsgEntity)lhs;
	   ChatMsgEntity right = (ChatMsgEntity)rhs;
	   Date time_1 = Utils.getTime(left.timeline);
	   Date time_2 = Utils.getTime(right.timeline);
	   // Returns 1, -1 or 0 by comparing the millisecond values. For example, 1000 against 2000
	   // gives -1, and 2000 against 2000 gives 0.
	   return time_1.getTime()>time_2.getTime()?1:((time_1.getTime()<time_2.getTime())?-1:0);   
	}
    }

}
