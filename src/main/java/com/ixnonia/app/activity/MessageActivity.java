/*
 * Shows the current user's message list. A user who still has the default id sees a hint in place
 * of the list, and a tap anywhere on the screen opens the register/login screen. Any other user
 * triggers loadData, which posts a JSON request with the user's uid through HttpUtil and fills
 * MessageListViewAdapter from the reply's data array. Tapping a row opens
 * MessageDetailUserActivity with that row's from_uid and to_uid. The list view, the no-message
 * view and the adapter are fields shared by initListView, the row click listener and the response
 * handler.
 */
package com.ixnonia.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvono.activity.BaseActivity;
import com.elvono.commonUtil.MyLog;
import com.elvono.commonUtil.ProgressDiaglog;
import com.elvono.httputil.HttpUtil;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ixnonia.app.R;
import com.ixnonia.app.adapter.MessageListViewAdapter;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends BaseActivity {
    private ListView messageList;
    private TextView nullView;
    /**
     * Created with a null list and replaced only by setDateList, when a reply with err_code 0
     * carries a data array.
     */
    private MessageListViewAdapter mAdapter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_acvity_layout);
        SetTwoClickFlg();
        initListView();
    }
    private void initListView()
    {
       nullView = (TextView)findViewById(R.id.no_message);
       messageList =(ListView)findViewById(R.id.message_list);
       
       // The adapter starts empty, so the click handler below can get a null item; it then still
       // opens the detail screen, but with no "data" bundle, and that screen finishes at once
       // because it needs either "data" or "to_personal_info".
       mAdapter = new MessageListViewAdapter(this,null);
       messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            Intent intent = new Intent(MessageActivity.this.context, MessageDetailUserActivity.class);
            
            MessageListViewAdapter.MessageItem mItem = (MessageListViewAdapter.MessageItem)mAdapter.getItem(position);
            if (mItem !=null)
            {
                Bundle bundle = new Bundle();
                // These key names must match what MessageDetailUserActivity reads: "from_id" and
                // "to_uid" inside the bundle stored under the extra "data".
                bundle.putInt("from_id", mItem.from_uid);
                bundle.putInt("to_uid", mItem.to_uid);
                intent.putExtra("data", bundle);
            }

            MessageActivity.this.context.startActivity(intent);
           
        }
       });
       messageList.setAdapter(mAdapter);
       // not registered yet: show a hint that leads to the register screen
       if (UserBasicInfo.getInstance().uid.equals(UserBasicInfo.DEFAULAT_ID))
       {           
           messageList.setVisibility(View.GONE);
           nullView.setVisibility(View.VISIBLE);
           nullView.setText(R.string.register_messge_show);
           // The listener goes on the whole layout rather than on the hint alone, so any tap on
           // the screen opens the welcome screen; FLAG_ACTIVITY_CLEAR_TOP closes activities above
           // an existing instance of it in the task.
           View whole_view = findViewById( R.id.whole_view);
           whole_view.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(MessageActivity.this, RegisterLoginWelcome.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                MessageActivity.this.startActivity(intent);
            }
        });
       }else
       {
           // The network load runs only for a user whose uid differs from the default id, because
           // the request sends that uid.
           loadData();
       }
    }
    private void loadData()
    {
        // The request body built here is {"request_code":1013,"data":{"uid":<current uid>}}.
        int code =1013;        
        JSONObject jsonReq =new JSONObject();

        try {
            jsonReq.put("request_code", code);

            JSONObject jsonSubReq = new JSONObject();
            jsonSubReq.put("uid", UserBasicInfo.getInstance().uid);
            jsonReq.put("data",jsonSubReq);
            
        } catch (JSONException e) {
            e.printStackTrace();
            MyLog.v("BaseActivity", "loadData message error.");
            // Returning before startProgressDialog means no dialog is opened when the request body
            // cannot be built.
            return;
        }
        String json = jsonReq.toString();
        // Each handled branch in the callbacks below calls stopProgressDialog to close the dialog
        // opened here.
        ProgressDiaglog.startProgressDialog(context);
        HttpUtil.doUserRequest(json, new TextHttpResponseHandler()
        {    
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    String responseString) {
                // A status other than 200 that arrives through onSuccess gets the same load-failed
                // message as onFailure.
                if(statusCode != 200){
                    
                    MyLog.v("BaseActivity", "[analyticJson] statusCode=" + statusCode);
                    ProgressDiaglog.stopProgressDialog();
                    showError(R.string.load_failed, getString(R.string.waiting_from_web));
                }else{
                    try {
                        MyLog.v("BaseActivity", "[analyticJson] responseString=" + responseString);
                        JSONObject jsonObject = new JSONObject(responseString);
                        // A non-zero err_code has three outcomes. 10006 swaps the list for the
                        // no-message view and shows no error. 10001 shows the token error. Any
                        // other code is logged with err_msg and shown as a load failure.
                        if(jsonObject.getInt("err_code") != 0){
                        ProgressDiaglog.stopProgressDialog();
                        if(10006 ==jsonObject.getInt("err_code"))
                        {
                            nullView.setVisibility(View.VISIBLE);
                            messageList.setVisibility(View.GONE);
                        }else if(10001 ==jsonObject.getInt("err_code"))
                        {
                            showError(R.string.token_error, getString(R.string.waiting_from_web));
                            
                        }else
                        {
                            MyLog.v("BaseActivity", "[analyticJson] errorcode:"+jsonObject.getInt("err_code")+",message:"+jsonObject.getString("err_msg"));
                            showError(R.string.load_failed, getString(R.string.waiting_from_web));
                        }
                        } else {
                            // Each array element becomes one MessageItem. Keys that are absent or
                            // JSON null leave that field unset. For example,
                            // {"content":"hi","from_uid":5} gives content "hi" and from_uid 5, and
                            // leaves the other fields untouched.
                            ArrayList<MessageListViewAdapter.MessageItem> allList = new ArrayList<MessageListViewAdapter.MessageItem>();
                            if (!jsonObject.isNull("data")) {
                                JSONArray jsonArray= jsonObject
                                .getJSONArray("data");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jo = (JSONObject) jsonArray
                                    .opt(i);
                                    MessageListViewAdapter.MessageItem date = new MessageListViewAdapter.MessageItem();                            
                                    if (!jo.isNull("content")) {
                                        date.content = jo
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
                                    }
                                    if (!jo.isNull("to_uid")) {
                                        date.to_uid = jo
                                        .getInt("to_uid");
                                    }
                                    allList.add(date);
                                }
                                // The adapter gets new data only when "data" is present; a reply
                                // with err_code 0 and null data leaves the list as it was.
                                mAdapter.setDateList(allList);
                            }
                            ProgressDiaglog.stopProgressDialog();
                        }
                    } catch(JSONException e){
                        ProgressDiaglog.stopProgressDialog();
                        e.printStackTrace();
                        showError(R.string.load_failed, getString(R.string.waiting_from_web));
                    }
                } 
            }
            @Override
            public void onFailure(int statusCode, Header[] headers,
                    String responseString, Throwable error) {
                // Network-level failures get the same load-failed message as a bad status code.
                ProgressDiaglog.stopProgressDialog();
                showError(R.string.load_failed, getString(R.string.waiting_from_web));
            }       
        });
    }

}
