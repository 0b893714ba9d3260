/*
 * Shows one user's profile as a list and, on the signed-in user's own profile, lets each row be
 * edited through a dialog whose result is sent to the server. The user comes from a constructor or
 * setUserInfo, is saved in the instance state, and is restored in onActivityCreated before
 * initListView binds PersonalProfileListViewAdapter to it. On someone else's profile, tapping a QQ
 * or WeChat row copies the value and opens that app, and a signed-out viewer is sent to the login
 * welcome screen instead. An edit goes from the dialog callback into the adapter and then to
 * postModify, which clears this user's cached detail entry once the server reports success.
 */
package com.ixnonia.app.view;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.elvono.activity.BaseActivity;
import com.elvono.commonUtil.MyLog;
import com.elvono.commonUtil.ProgressDiaglog;
import com.elvono.httputil.ACache;
import com.elvono.httputil.HttpUtil;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ixnonia.app.R;
import com.ixnonia.app.activity.RegisterLoginWelcome;
import com.ixnonia.app.adapter.PersonalProfileListViewAdapter;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;
import com.ta.utdid2.android.utils.StringUtils;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalProfileFragment extends Fragment implements Dialog_String_Fragment.Fragment_Dialog_Listener {
	private ListView listView;
	private View rootView;
	private final String TAG = PersonalProfileFragment.class.getSimpleName();
	private PersonalProfileListViewAdapter mAdapter;
	/**
	 * The profile on screen, which may belong to someone other than UserBasicInfo.getInstance(),
	 * the signed-in user; comparing the two uids decides whether a tap edits a row or contacts the
	 * person.
	 */
	private UserBasicInfo mUserInfo = null;
	private ACache mCache;
	private static final String CACHE_USERINFO_NAME = "user_detial_info";
	/**
	 * Cache key for this profile: the base name followed by the uid, so uid 42 gives
	 * "user_detial_info42"; removeKey clears this entry after a successful edit.
	 */
	private String CACHE_USERINFO=CACHE_USERINFO_NAME;
	private int CACHE_TIME_OUT = 60*60*2; //2小时
	/**
	 * For the system, which makes the fragment again this way (after a rotation or a restore) and
	 * hands back the user saved by onSaveInstanceState.
	 */
	public PersonalProfileFragment() {
		super();
	}

	/**
	 * mUserInfo must not be null here, since its uid is read to build the cache key.
	 */
	public PersonalProfileFragment(UserBasicInfo mUserInfo) {
		super();
		this.mUserInfo = mUserInfo;
		CACHE_USERINFO+=mUserInfo.uid;
	}
	/**
	 * Builds a bare UserBasicInfo that holds only the uid; the adapter later receives this object.
	 */
	public PersonalProfileFragment(String uid) {
		super();
		if(mUserInfo==null) {
			mUserInfo = new UserBasicInfo();
			mUserInfo.uid=uid;
		} 
		
		CACHE_USERINFO+=uid;
	}
	public void setUserInfo(UserBasicInfo mUserInfo) {
		this.mUserInfo = mUserInfo;
		if(mAdapter!=null) {
			mAdapter.notifyDataSetChanged();
		}
		// The key is rebuilt from the base name rather than appended to, so calling this twice for
		// uid 42 still gives "user_detial_info42".
		CACHE_USERINFO=CACHE_USERINFO_NAME+mUserInfo.uid;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.personall_profile_layout, container,
				false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only true when the system recreated the fragment through the no-argument constructor;
		// the user is then read from the "user_info" entry written by onSaveInstanceState. Going
		// through setUserInfo also resets the cache key, and mAdapter is still null at this point,
		// so no notify happens.
		if(mUserInfo==null) {
			setUserInfo((UserBasicInfo) savedInstanceState.getSerializable("user_info"));
		}
		initListView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key must match the "user_info" read back in onActivityCreated.
		outState.putSerializable("user_info", mUserInfo);
	}
	
	/**
	 * Needs rootView, so it must run after onCreateView; it is called from onActivityCreated.
	 */
	private void initListView() {
		listView = (ListView)rootView.findViewById(R.id.profile_list);
		
		mAdapter = new PersonalProfileListViewAdapter(getActivity(),mUserInfo);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Viewing another person's profile.
				if(!mUserInfo.uid.equals(UserBasicInfo.getInstance().uid)) {//其它人
					// DEFAULAT_ID marks a signed-out viewer, who is sent to the login welcome
					// screen instead of getting contact details.
					if(UserBasicInfo.getInstance().uid.equals(UserBasicInfo.DEFAULAT_ID)) {//未登录
						Intent intent = new Intent();
						intent.setClass(getActivity(), RegisterLoginWelcome.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} else {
						// Only rows whose DB name is "qq" or "weixin" react here; taps on any
						// other row are ignored.
						if(mAdapter.getAnswerDBName(position)!=null) {
							if(mAdapter.getAnswerDBName(position).equals("qq")) {
								// Skips empty answers and answers equal to the register_show text.
								if(mAdapter.getCurAnswer(position)!=null&&mAdapter.getCurAnswer(position).length()!=0&&!mAdapter.getCurAnswer(position).equals(getActivity().getString(R.string.register_show))) {
									ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
									cmb.setText(mAdapter.getCurAnswer(position)); 
									Toast.makeText(getActivity(), "已经复制QQ号:"+mAdapter.getCurAnswer(position), 3000).show();
									// Calls the private two-string startActivity below, not
									// Fragment.startActivity.
									startActivity("com.tencent.mobileqq", "com.tencent.mobileqq.activity.SplashActivity");
								} 
							} else if(mAdapter.getAnswerDBName(position).equals("weixin")){
								if(mAdapter.getCurAnswer(position)!=null&&mAdapter.getCurAnswer(position).length()!=0&&!mAdapter.getCurAnswer(position).equals(getActivity().getString(R.string.register_show))) {
									ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
									String weixin = mAdapter.getCurAnswer(position);
									// The WeChat id is trimmed before copying, while the toast
									// shows the untrimmed text; an all-space id copies nothing,
									// yet the app is still opened.
									if(!StringUtils.isEmpty(weixin)) {
										weixin = weixin.trim();
										if(!StringUtils.isEmpty(weixin)) {
											cmb.setText(weixin); 
										}
										
									}
									Toast.makeText(getActivity(), "已经复制微信号:"+mAdapter.getCurAnswer(position), 3000).show();
									startActivity("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
								} 
							}
						} 
					}
				} else{
					// Own profile: rows at the segment positions do nothing when tapped, with
					// segment_3 compared against the row id rather than the position.
					if(position==PersonalProfileListViewAdapter.segment_0||position==PersonalProfileListViewAdapter.segment_1||position==PersonalProfileListViewAdapter.segment_2||PersonalProfileListViewAdapter.segment_3==id) {
						
					} else {
						// Each edit type opens its own dialog with this fragment as listener, so
						// the result comes back in onFragment_Dialog_Listener tagged with the same
						// position. The string dialog is seeded with the current answer rather
						// than a choice list, and an unmatched type opens nothing.
						if(mAdapter.getEditType(position)==PersonalProfileListViewAdapter.EDIT_TYPE_SINGLE) {
							Dialog_SingleChoice_Fragment dialog = Dialog_SingleChoice_Fragment.newInstance();
							dialog.setCancelable(true);
							dialog.setTitle(mAdapter.getCurTitle(position));
							dialog.setLx(mAdapter.getCurTitle(position));
							dialog.setDate(mAdapter.getEditChoises(position));
							dialog.setPosition(position);
							dialog.setDismissListener(PersonalProfileFragment.this);
							dialog.show(getActivity().getFragmentManager(), "Singlechoice");
						} else if(mAdapter.getEditType(position)==PersonalProfileListViewAdapter.EDIT_TYPE_MULTIPLY) {
							Dialog_MultipleChoice_Fragment dialog = Dialog_MultipleChoice_Fragment.newInstance();
							dialog.setCancelable(true);
							dialog.setTitle(mAdapter.getCurTitle(position));
							dialog.setLx(mAdapter.getCurTitle(position));
							dialog.setDate(mAdapter.getEditChoises(position));
							dialog.setPosition(position);
							dialog.setDismissListener(PersonalProfileFragment.this);
							dialog.show(getActivity().getFragmentManager(), "Multiplechoice");
						} else if(mAdapter.getEditType(position)==PersonalProfileListViewAdapter.EDIT_TYPE_SPINNER_SINGLE) {
							Dialog_Spinner_SingleChoice_Fragment dialog = Dialog_Spinner_SingleChoice_Fragment.newInstance();
							dialog.setCancelable(true);
							dialog.setTitle(mAdapter.getCurTitle(position));
							dialog.setLx(mAdapter.getCurTitle(position));
							dialog.setDate(mAdapter.getEditChoises(position));
							dialog.setPosition(position);
							dialog.setDismissListener(PersonalProfileFragment.this);
							dialog.show(getActivity().getFragmentManager(), "Singlechoice");
						} else if(mAdapter.getEditType(position)==PersonalProfileListViewAdapter.EDIT_TYPE_STRING) {
							Dialog_String_Fragment dialog = Dialog_String_Fragment.newInstance();
							dialog.setCancelable(true);
							dialog.setTitle(mAdapter.getCurTitle(position));
							dialog.setData(mAdapter.getCurAnswer(position));
							dialog.setPosition(position);
							dialog.setDismissListener(PersonalProfileFragment.this);
							dialog.show(getActivity().getFragmentManager(), "String");
						}
					}
					
				}
				
			}
		});
		listView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}
	
	private boolean isAvilible(Context context, String packageName) {
		PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		for (int i = 0; i < pinfo.size(); i++) {
			if (pinfo.get(i).packageName.equalsIgnoreCase(packageName))
				return true;
		}
		return false;
	}
	/**
	 * Builds an explicit launcher intent for another app's component; NEW_TASK starts it in its
	 * own task. Any exception, such as the app not being installed, is only logged, so the tap
	 * still copies the value but nothing opens.
	 */
	private void startActivity(final String packageName,
			final String activityName) {
		// Launch the given activity of another app
		Intent intent = new Intent();
		ComponentName cmp = new ComponentName(packageName, activityName);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setComponent(cmp);

		try {
			startActivityForResult(intent, 0);
		} catch (Exception ex) {
			MyLog.d(TAG, "ex:" + ex.getMessage());
		}
	}
	
	@Override
	public void onFragment_Dialog_Listener(Bundle args) {
		// The keys "result", "position" and "data" must match what the dialogs put in the Bundle;
		// a false result or empty data changes nothing.
		boolean isupdata = args.getBoolean("result");
		if(isupdata) {
			int position = args.getInt("position");
			String data = args.getString("data");
			if(data!=null&&data.length()!=0) {
				
				// The adapter is updated before the request is sent, so the list shows the new
				// value whatever the server replies; the value sent is what getSpecialValue
				// returns for that row and data.
				mAdapter.setAnswer(position, data);
				postModify(mAdapter.getAnswerDBName(position),mAdapter.getSpecialValue(position, data));
			}
		}
		
	}
	
	private void postModify(final String attrName,String attrValue) {
		// Taken while the fragment is attached: the answer may come after the user left the screen.
		getCache();
		HttpUtil.modifyAttr(attrName,attrValue,new TextHttpResponseHandler() {
			@Override
			public void onFailure(final int statusCode, final Header[] headers,
					final String responseString, final Throwable throwable) {
				// No message once the user has left the screen.
				if(getActivity()!=null) {
					BaseActivity.showError(getActivity(), R.string.load_failed, getString(R.string.waiting_from_web));
				}
			}

			@Override
			public void onSuccess(final int statusCode, final Header[] headers,
					final String responseString) {
				
				// A reply other than 200 is handled as a failure here even though it arrives in
				// onSuccess, and the shared progress dialog is stopped.
				if (statusCode != 200) {
					MyLog.v(TAG, "[analyticJson] statusCode=" + statusCode);
					ProgressDiaglog.stopProgressDialog();
					if(getActivity()!=null) {
						BaseActivity.showError(getActivity(), R.string.load_failed, getString(R.string.waiting_from_web));
					}
					return;
				}
				try {
					MyLog.v(TAG, "[postModify] responseString=" + responseString);
					JSONObject rootObject = new JSONObject(responseString);

					// An err_code of 0 means the change was accepted; a missing key throws
					// JSONException, which is caught below and only printed.
					int errCode = rootObject.getInt("err_code");
					if (errCode != 0) {
						MyLog.v(TAG, "[postModify] errorcode:"
								+ rootObject.getInt("err_code")
								+ ",message:"
								+ rootObject.getString("err_msg"));
						return;
					} else {
						// Drops this profile's cached detail entry so later reads of the key miss
						// it, then saves the signed-in user's singleton.
						removeKey(CACHE_USERINFO);
						UserBasicInfo.getInstance().saveUserBasicInfo();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
		
	}
	
	
	/**
	 * Created once from the current activity and reused for every later call.
	 */
	private ACache getCache() {
		if(mCache==null) {
			mCache = ACache.get(getActivity());
		}
		return mCache;
	}
	private void removeKey(String key) {
		getCache().remove(key);
	}
}
