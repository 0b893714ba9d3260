/*
 * Shows the signed-in user's message list in a tab, or a sign-up prompt for a guest. onCreateView
 * inflates the layout and calls initListView, which wires the list and then branches on whether
 * the stored uid equals UserBasicInfo.DEFAULAT_ID. Only a non-guest reaches loadData, which posts
 * one request and fills the adapter from the JSON reply inside the HTTP callback. While that
 * request runs, a shared progress dialog is open, and the reply branches shown below close it.
 */
package star.yx.tabview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvono.commonUtil.MyLog;
import com.elvono.commonUtil.ProgressDiaglog;
import com.elvono.httputil.HttpUtil;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ixnonia.app.R;
import com.ixnonia.app.activity.MessageDetailUserActivity;
import com.ixnonia.app.activity.RegisterLoginWelcome;
import com.ixnonia.app.adapter.MessageListViewAdapter;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesFragment extends BaseFragment implements ITabClickListener {

	public static String TAG = "MessagesFragment";
	Context context = null;
	View mainView = null;

	private ListView messageList;
	private MessageListViewAdapter mAdapter;
	private TextView nullView;
	

	
	@Override
	public void fetchData() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mainView = inflater.inflate(R.layout.message_acvity_layout, container, false);
		context = getActivity();
		initView();
		return mainView;
	}
	
	private void initView(){
		initListView();
	}
	
	private void initListView(){
		nullView = (TextView) mainView.findViewById(R.id.no_message);
		messageList = (ListView) mainView.findViewById(R.id.message_list);
		// The adapter starts with a null list; rows only appear once loadData hands it a parsed
		// list through setDateList.
		mAdapter = new MessageListViewAdapter(context, null);
		messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(context,MessageDetailUserActivity.class);
				// When no item is found, the detail activity is still started, just without the
				// "data" bundle of user ids.
				MessageListViewAdapter.MessageItem item = (MessageListViewAdapter.MessageItem) mAdapter.getItem(position);
				if(item != null){
					Bundle bundle = new Bundle();
					bundle.putInt("from_id", item.from_uid);
					bundle.putInt("to_uid", item.to_uid);
					intent.putExtra("data", bundle);
				}
				context.startActivity(intent);
			}
		});
		messageList.setAdapter(mAdapter);
		// A uid equal to DEFAULAT_ID marks a guest: the list is hidden and a prompt is shown
		// instead. No request is sent, and a tap anywhere on the screen opens
		// RegisterLoginWelcome.
		if (UserBasicInfo.getInstance().uid
				.equals(UserBasicInfo.DEFAULAT_ID)) {
			messageList.setVisibility(View.GONE);
			nullView.setVisibility(View.VISIBLE);
			nullView.setText(R.string.register_messge_show);
			View wholeView = mainView.findViewById(R.id.whole_view);
			wholeView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(context, RegisterLoginWelcome.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
		}else{
			loadData();
		}
	}

	/**
	 * Builds a body shaped as {"request_code":1013,"data":{"uid":<current uid>}}. If building it
	 * throws, nothing is sent and no dialog is opened.
	 */
	private void loadData(){
		JSONObject json = new JSONObject();
		try {			
			json.put("request_code", 1013);
			JSONObject data = new JSONObject();
			data.put("uid",UserBasicInfo.getInstance().uid);
			json.put("data", data);
			
		} catch (JSONException e) {
			e.printStackTrace();
			MyLog.v(TAG, "loadData message error.");
			return;
		}
		
		String jsonstr = json.toString();
		// The dialog opens before the async call returns. Each callback branch below must stop it,
		// or it stays on screen.
		ProgressDiaglog.startProgressDialog(context);
		HttpUtil.doUserRequest(jsonstr, new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] header, String responseString,
					Throwable throwable) {
				ProgressDiaglog.stopProgressDialog();
				showError(R.string.load_failed,
						context.getString(R.string.waiting_from_web));
			}

			@Override
			public void onSuccess(int statusCode, Header[] header,
					String responseString) {

				// A reply that reaches onSuccess with a status other than 200 is still shown to
				// the user as a load failure.
				if (statusCode != 200) {
					MyLog.v(TAG, "[analyticJson] statusCode=" + statusCode);
					ProgressDiaglog.stopProgressDialog();
					showError(R.string.load_failed,
							context.getString(R.string.waiting_from_web));
				} else {
						try {
							MyLog.v(TAG, "[analyticJson] responseString="
									+ responseString);
							JSONObject jsonObj = new JSONObject(responseString);
							int ret = jsonObj.getInt("err_code");
							// err_code 0 is the only success value; any other code leaves the list
							// as it was.
							if(ret != 0){
								ProgressDiaglog.stopProgressDialog();
								// 10006: no messages, 10001: token error
								if(10006 == jsonObj.getInt("err_code")){
									nullView.setVisibility(View.VISIBLE);
									messageList.setVisibility(View.GONE);
								}else if(10001 == jsonObj.getInt("err_code")){
									showError(R.string.token_error,
											context.getString(R.string.waiting_from_web));
								}else{
									MyLog.v(TAG,
											"[analyticJson] errorcode:"
													+ jsonObj.getInt("err_code")
													+",message:"
													+ jsonObj.getString("err_msg"));
									showError(R.string.load_failed,
											context.getString(R.string.waiting_from_web));
								}
							}else{
								ArrayList<MessageListViewAdapter.MessageItem> allList = new ArrayList<MessageListViewAdapter.MessageItem>();
								// When "data" is missing or JSON null, setDateList is not called,
								// so on a first load the list stays empty.
								if (!jsonObj.isNull("data")) {
									JSONArray array = jsonObj.getJSONArray("data");
									for (int i = 0; i < array.length(); i++) {
										JSONObject jo = (JSONObject) array.opt(i);
										MessageListViewAdapter.MessageItem item = new MessageListViewAdapter.MessageItem();
										// Each field is copied only when the key is present and
										// not JSON null; otherwise the item keeps MessageItem's
										// default for that field.
										if (!jo.isNull("content")) {
											item.content = jo.getString("content");
										}
										if (!jo.isNull("name")) {
											item.name = jo.getString("name");
										}
										if (!jo.isNull("realname")) {
											item.realname = jo.getString("realname");
										}
										if (!jo.isNull("avatar_normal")) {
											item.avatar_normal = jo.getString("avatar_normal");
										}
										if (!jo.isNull("timeline")) {
											item.timeline = jo.getString("timeline");
										}
										if (!jo.isNull("from_uid")) {
											item.from_uid = jo.getInt("from_uid");
										}
										if (!jo.isNull("to_uid")) {
											item.to_uid = jo.getInt("to_uid");
										}
										allList.add(item);
									}
									// Replaces the adapter's rows with the new list rather than
									// appending, so repeated loads do not duplicate messages.
									mAdapter.setDateList(allList);
								}
								ProgressDiaglog.stopProgressDialog();
							}
						} catch (JSONException e) {
							ProgressDiaglog.stopProgressDialog();
							e.printStackTrace();
							showError(R.string.load_failed,
									context.getString(R.string.waiting_from_web));
						}
					

				}

			}
		});
	}

	/**
	 * Empty handler: re-tapping this tab triggers nothing.
	 */
	@Override
	public void onMenuItemClick() {
	}

	@Override
	public BaseFragment getFragment() {
		return this;
	}

}
