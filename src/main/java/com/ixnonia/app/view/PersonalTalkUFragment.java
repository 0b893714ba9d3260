/*
 * Shows a list of questions with one user's answers and lets the signed-in user edit their own
 * answers. After the activity is created, loadQuestions fills mQuestionMapDatas from the cache or
 * the server. Only then does loadAnswers merge that user's answers into the same map by question
 * id, so the questions must be loaded first. Both replies are cached as raw JSON: the questions
 * under one shared key and the answers under a key that ends with the uid. A finished edit dialog
 * calls onFragment_Dialog_Listener, which updates the map and the list at once and then sends the
 * answer with postModify; a successful post drops the answer cache.
 */
package com.ixnonia.app.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.elvono.activity.BaseActivity;
import com.elvono.commonUtil.MyLog;
import com.elvono.commonUtil.ProgressDiaglog;
import com.elvono.httputil.ACache;
import com.elvono.httputil.HttpUtil;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ixnonia.app.R;
import com.ixnonia.app.adapter.PersonalTalkUListAdapter;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;
import com.privevex.wizardpager.wizard.model.UserBasicInfo.QuestionAnswer;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalTalkUFragment extends Fragment implements Dialog_String_Fragment.Fragment_Dialog_Listener{
	private String TAG = PersonalTalkUFragment.class.getSimpleName();
	private View rootView;
	private ListView listView;
	PersonalTalkUListAdapter mAdapter;
	UserBasicInfo mUserInfo;

	private ACache mCache;
	private String CACHE_QUESTION_LIST = "question_lists";
	private static final String CACHE_ANSWER_NAME = "answer_lists";
	/**
	 * The cache key of the answers of the fragment made last, e.g. "answer_lists_42"; logout drops
	 * it. Each fragment reads and drops its own user's key.
	 */
	public static String CACHE_ANSWER_LIST = CACHE_ANSWER_NAME;
	/**
	 * Lifetime passed to the cache with every put, for both the question and the answer replies.
	 */
	private int CACHE_TIME_OUT = 216000;
	
	/**
	 * Maps each question id to its question-and-answer entry. Questions fill it, then answers and
	 * edits are merged in, and the adapter is given this map each time the list is redrawn.
	 */
	Map<Integer,QuestionAnswer> mQuestionMapDatas=new HashMap<Integer,UserBasicInfo.QuestionAnswer>();

	/**
	 * For the system, which makes the fragment again this way (after a rotation or a restore) and
	 * hands back the user saved by onSaveInstanceState.
	 */
	public PersonalTalkUFragment() {
	}

	/**
	 * Sets the static answer key to this user's key, so that key follows the last fragment built;
	 * the loads and saves below build their key from mUserInfo.uid instead.
	 */
	public PersonalTalkUFragment(UserBasicInfo userInfo) {
		mUserInfo = userInfo;
		CACHE_ANSWER_LIST = CACHE_ANSWER_NAME+"_"+userInfo.uid;
	}
	
	/**
	 * Builds a user holding only the uid, which is all that the cache keys and the answer request
	 * read.
	 */
	public PersonalTalkUFragment(String uid) {
		if (mUserInfo == null) {
			mUserInfo = new UserBasicInfo();
			mUserInfo.uid = uid;
		}
		CACHE_ANSWER_LIST = CACHE_ANSWER_NAME+"_"+uid;
	}
	
	/**
	 * Replaces the user whose uid later loads and saves use, and redraws the list once the adapter
	 * exists.
	 */
	public void setUserInfo(UserBasicInfo userinfo)
	{
		mUserInfo = userinfo;
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.personall_talk_layout, container,
				false);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The no-argument constructor leaves the user null, so it is read back from the state
		// bundle that onSaveInstanceState wrote under the same key.
		if (mUserInfo == null) {
			mUserInfo = (UserBasicInfo) savedInstanceState.getSerializable("user_info");
		}
		// Must run after the user is set, since initListView starts the loads that read its uid.
		initializeComponents();
		initListView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("user_info", mUserInfo);
	}

	private void initListView() {
		listView = (ListView) rootView.findViewById(R.id.question_list);
		// The adapter starts with no data; it gets the map once the answers are merged or a load
		// fails.
		mAdapter = new PersonalTalkUListAdapter(getActivity(), null);
		mAdapter.setUserInfo(mUserInfo);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Only the logged-in user may edit their own answers
				if (mUserInfo.uid.equals(UserBasicInfo.getInstance().uid))
				{
					Dialog_String_Fragment dialog = Dialog_String_Fragment.newInstance();
					dialog.setCancelable(true);
					QuestionAnswer item = (QuestionAnswer)mAdapter.getItem(position);
					dialog.setTitle(item.question);
					dialog.setData(item.answer);
					// The dialog hands this position back in its result bundle, so the listener
					// can find the same item.
					dialog.setPosition(position);
					dialog.setDismissListener(PersonalTalkUFragment.this);
					dialog.show(getActivity().getFragmentManager(), "String");
				}
			}
			
		});
		listView.setAdapter(mAdapter);

		// Runs only after the adapter is set, because both parse methods write to it.
		loadQuestions();
	}

	private ACache getCache() {
		if (mCache == null) {
			// Made on first use because it needs the attached activity.
			mCache = ACache.get(getActivity());
		}
		return mCache;
	}

	private void saveToCache(String key, String val) {
		getCache().put(key, val, CACHE_TIME_OUT);
	}
	
	private void saveQuestionToCache(String key, String val) {
		getCache().put(key, val, CACHE_TIME_OUT);
	}
	
	private void removeKey(String key){
		getCache().remove(key);
	}
	
	private String loadCache(String key) {
		return getCache().getAsString(key);
	}


	private void loadQuestions() {
		// A cached reply is parsed like a fresh one and the request is skipped; the key holds no
		// uid, so one question list serves every user.
		String saveCache = loadCache(CACHE_QUESTION_LIST);
		if (saveCache != null) {
			MyLog.v(TAG, "loadQuestions saveCache != null.");
			AnalyzeQuestionJson(saveCache);
			return;
		}
		
		JSONObject rootObject = new JSONObject();
		try {
			rootObject.put("request_code", 1000);
			JSONObject dataObject = new JSONObject();
			dataObject.put("question_group_id", 0);
			rootObject.put("data", dataObject);
		} catch (JSONException e) {
			e.printStackTrace();
			MyLog.v(TAG, "loadQuestions message error.");
			return;
		}

		String json = rootObject.toString();

		HttpUtil.doUserTalkRequest(json, new TextHttpResponseHandler() {

			// A failed request only logs; nothing retries, so the list stays empty.
			@Override
			public void onFailure(int statusCode, Header[] headers, String response,
					Throwable throwable) {
				MyLog.v(TAG, "[loadQuestions] statusCode=" + statusCode
						+ ",responseString:" + response);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				if (statusCode != HttpStatus.SC_OK) {
					MyLog.v(TAG, "[loadQuestions] statusCode=" + statusCode);
					return;
				}
				AnalyzeQuestionJson(response);
			}
		});
	}

	private void AnalyzeQuestionJson(String response) {
		try {
			JSONObject rootObject = null;
			MyLog.v(TAG, "[loadAnswers] responseString=" + response);
			rootObject = new JSONObject(response);
			// A non-zero err_code returns before the answers are loaded or the adapter is given
			// any data.
			if (rootObject.getInt("err_code") != 0) {
				MyLog.v(TAG, "[loadQuestions] errorcode:"
						+ rootObject.getInt("err_code") + ",message:"
						+ rootObject.getString("err_msg"));
				return;
			}

			if (rootObject.isNull("data"))
				return;
			JSONArray jsonArray = rootObject.getJSONArray("data");
			JSONObject jo;
			for (int i = 0; i < jsonArray.length(); i++) {
				// Each element is cast to JSONObject. id and question_sequence are read with
				// getInt and getString, which throw when the field is missing, while the question
				// text is optional.
				jo = (JSONObject) jsonArray.opt(i);
				QuestionAnswer qa= new QuestionAnswer();
				qa.id = jo.getInt("id");
				if (!jo.isNull("question"))
					qa.question = jo.getString("question");
				qa.sequenceid = jo.getString("question_sequence");
				
				// A repeated id replaces the earlier entry, so the last one wins.
				mQuestionMapDatas.put(qa.id, qa);
			}
			// The reply is cached only after every entry has parsed, so a bad reply is requested
			// again next time.
			saveQuestionToCache(CACHE_QUESTION_LIST, response);
			// Answers are loaded only now, because they are matched against the filled map.
			loadAnswers();
		} catch (JSONException e) {
			MyLog.v(TAG, "[loadAnswers] json error, ="+ response);
			e.printStackTrace();
			// Shows the questions parsed before the bad entry, without answers; for example, if
			// entry 3 lacks question_sequence, entries 0 to 2 are listed.
			mAdapter.setData(mQuestionMapDatas);
			mAdapter.notifyDataSetChanged();
		}
	}

	private void loadAnswers() {
		// The key is built from the uid here, so it matches this fragment's user even after a
		// later fragment has reset the static CACHE_ANSWER_LIST.
		String saveCache = loadCache(CACHE_ANSWER_NAME + "_" + mUserInfo.uid);
		if (saveCache != null) {
			MyLog.v(TAG, "loadAnswers saveCache != null.");
			AnalyzeAnswerJson(saveCache);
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
			MyLog.v(TAG, "loadQuestions message error.");
			return;
		}

		String json = rootObject.toString();

		HttpUtil.doUserTalkRequest(json, new TextHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String response, Throwable throwable) {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				if (statusCode != HttpStatus.SC_OK) {
					MyLog.v(TAG, "[loadAnswers] statusCode=" + statusCode);
					return;
				}
				AnalyzeAnswerJson(response);
			}
		});
	}

	private void AnalyzeAnswerJson(String response) {
		try {
			JSONObject rootObject = null;
			MyLog.v(TAG, "[loadAnswers] responseString=" + response);
			rootObject = new JSONObject(response);
			if (rootObject.getInt("err_code") != 0) {
				MyLog.v(TAG, "[loadAnswers] errorcode:"
						+ rootObject.getInt("err_code") + ",message:"
						+ rootObject.getString("err_msg"));
				// The questions are still shown, just without answers.
				mAdapter.setData(mQuestionMapDatas);
				mAdapter.notifyDataSetChanged();
				return;
			}

			if (rootObject.isNull("data"))
				return;
			JSONArray jsonArray = rootObject.getJSONArray("data");
			JSONObject jo;
			for (int i = 0; i < jsonArray.length(); i++) {
				jo = (JSONObject) jsonArray.opt(i);
				// Answers are matched by question_id. For example, question_id 7 fills the
				// question whose id is 7, while an id with no loaded question is skipped.
				QuestionAnswer qa=mQuestionMapDatas.get(jo.getInt("question_id"));
				if (qa == null)
					continue;
				// A null answer_content keeps whatever answer the entry already had.
				if (!jo.isNull("answer_content"))
					qa.answer = jo.getString("answer_content");
				
				mQuestionMapDatas.remove(jo.getInt("question_id"));
				mQuestionMapDatas.put(jo.getInt("question_id"), qa);
			}
			// As with the questions, the answer reply is cached only after a full parse.
			saveToCache(CACHE_ANSWER_NAME + "_" + mUserInfo.uid, response);
			mAdapter.setData(mQuestionMapDatas);
			mAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
			mAdapter.setData(mQuestionMapDatas);
			mAdapter.notifyDataSetChanged();
		} 
	}

	private void initializeComponents() {
	}

	@Override
	public void onFragment_Dialog_Listener(Bundle result) {
		// A false result or an empty answer leaves both the list and the server untouched.
		boolean isupdata = result.getBoolean("result");
		if (false==isupdata)
			return;
		result.putBoolean("result", isupdata);
		int editPosition = result.getInt("position");
		String data = result.getString("data");
		if (data == null ||data.length() == 0)
			return;
		// The position was stored in the dialog when it opened, so it indexes the adapter as it
		// was at that moment.
		QuestionAnswer item = (QuestionAnswer)mAdapter.getItem(editPosition);
		item.answer = data;
		mQuestionMapDatas.remove(item.id);
		mQuestionMapDatas.put(item.id, item);
		// The list shows the new answer before the server replies, and a failed post does not undo
		// it.
		mAdapter.setData(mQuestionMapDatas);
		mAdapter.notifyDataSetChanged();
		
		postModify(item);
	}

	/**
	 * Sends one answer, identified by question id; the outcome affects only error messages and the
	 * cache, never the list.
	 */
	private void postModify(final QuestionAnswer item) {
		JSONObject rootObject = new JSONObject();
		try {
			rootObject.put("request_code", 1002);
			JSONObject dataObject = new JSONObject();
			dataObject.put("question_id", item.id);
			dataObject.put("answer_content", item.answer);
			rootObject.put("data", dataObject);
		} catch (JSONException e) {
			e.printStackTrace();
			MyLog.v(TAG, "postModify message error.");
			return;
		}

		String json = rootObject.toString();

		HttpUtil.doUserTalkRequest(json, new TextHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				// Network failure shows an error to the user, unlike the load requests, which fail
				// silently; not once the user has left the screen.
				if (getActivity() != null) {
					BaseActivity.showError(PersonalTalkUFragment.this.getActivity(), R.string.load_failed, getString(R.string.waiting_from_web));
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				if (statusCode != HttpStatus.SC_OK) {
					MyLog.v(TAG, "[postModify] statusCode=" + statusCode);
					ProgressDiaglog.stopProgressDialog();
					if (getActivity() != null) {
						BaseActivity.showError(PersonalTalkUFragment.this.getActivity(), R.string.load_failed, getString(R.string.waiting_from_web));
					}
				} else {

					JSONObject rootObject = null;
					try {
						MyLog.v(TAG, "[postModify] responseString=" + responseString);
						rootObject = new JSONObject(responseString); 
						// A non-zero err_code only logs and keeps the cached answers.
						if (rootObject.getInt("err_code") != 0) {
							MyLog.v(TAG, "[postModify] errorcode:"
									+ rootObject.getInt("err_code") + ",message:"
									+ rootObject.getString("err_msg"));
							return;
						}
						// Clears the signed-in user's isAnswerQuestion flag once the server
						// accepts the answer.
						UserBasicInfo.getInstance().isAnswerQuestion = false;
						// Drop the cached answers so the next load fetches fresh ones
						PersonalTalkUFragment.this.removeKey(CACHE_ANSWER_NAME + "_" + mUserInfo.uid);
					} catch (JSONException e) {
						e.printStackTrace();
					} 
				}
			}
		});
	}
	
}
