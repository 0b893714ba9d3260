/*
 * Lets a user log in with a name and password and, on success, moves to the main screen. The
 * button handler checks both fields, stores them in the shared UserBasicInfo, shows a progress
 * dialog and calls login(), which sends them through HttpUtil and handles the reply
 * asynchronously. HTTP errors, a non-200 status, a non-zero err_code and unparsable JSON each call
 * login() again until retryTimes reaches RETRY_MAX_TIMES; then the dialog stops and an error is
 * shown. A good reply stores token and uid, launches MainActivity, and finishes this screen and
 * both welcome screens through their static mInstance fields.
 */
package com.ixnonia.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elvono.activity.BaseActivity;
import com.elvono.activity.MainActivityOld;
import com.elvono.commonUtil.MyLog;
import com.elvono.commonUtil.ProgressDiaglog;
import com.elvono.commonUtil.Utils;
import com.elvono.httputil.HttpUtil;
import com.loopj.android.http.TextHttpResponseHandler;
import com.markupartist.android.widget.ActionBar;
import com.ixnonia.app.R;
import com.privevex.wizardpager.wizard.model.UserBasicInfo;
import com.ralvalor.ngn.manager.RegisterManager;
import com.ralvalor.ngn.service.NativeManagerService;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import star.yx.tabview.MainActivity;

public class LoginActivity extends BaseActivity implements
		RegisterManager.RegisterCallback{
	
	public final String TAG = "LoginActivity";
	
	/**
	 * retryTimes++ < RETRY_MAX_TIMES compares before incrementing, so failures at counts 0, 1 and
	 * 2 retry and the fourth failure shows the error: one request plus three retries. The shown
	 * code only ever increases retryTimes, so the count carries over from one tap to the next.
	 */
	final int RETRY_MAX_TIMES = 3;
	int retryTimes = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.activity_login_layout);
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle(getString(R.string.login));

		actionBar.setHomeAction(new ActionBar.IntentAction(this,
				HomeActivity.createIntent(this), R.drawable.ic_title_home_default));
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		EditText edit_username = (EditText) findViewById(R.id.edit_username);
		EditText edit_password = (EditText) findViewById(R.id.edit_password);
	    
		// The fields are filled from the stored credentials, so a returning user need not type
		// them again.
		edit_username.setText(UserBasicInfo.getInstance().userName);
		edit_password.setText(UserBasicInfo.getInstance().userPasswd);
	    
		Button login = (Button) findViewById(R.id.login);
		login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
			    EditText edit_username = (EditText) findViewById(R.id.edit_username);
				EditText edit_password = (EditText) findViewById(R.id.edit_password);
		
				// An empty field shows a tip and returns before the credentials are saved or any
				// request or dialog starts.
				if (edit_username == null || edit_username.length() == 0 || edit_username.getText().length() == 0) {
					showError(R.string.message_tip,  getString(R.string.login_need_input_name));
					return;
				}
				
				if ( edit_password.length() == 0) {
					showError(R.string.message_tip, getString(R.string.login_need_input_password));
					return;
				}
				// The credentials are saved before the request is sent, so they stay even if the
				// login fails: the name in the preferences, the password in memory only.
				UserBasicInfo.getInstance().userName = edit_username.getText().toString();
				UserBasicInfo.getInstance().userPasswd = edit_password.getText().toString();
				UserBasicInfo.getInstance().saveUserBasicInfo();

				Log.d(TAG, "USER:"+ edit_username.getText() + ", UserBasicInfo.getInstance().userName:" + UserBasicInfo.getInstance().userName);
				
				// The dialog stays up across all retries until one of login()'s final branches
				// stops it.
				ProgressDiaglog.startProgressDialog(LoginActivity.this);
				
				login();
			}});
		

	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
	}
	
	private void startVoipService(){
	
		Intent intent = new Intent(this, NativeManagerService.class);
		startService(intent);
	}
	
	
	private void login(){
		// Each call sends a new request; a retry is simply login() called again from inside the
		// callback, so one dialog spans every attempt.
		HttpUtil.login(UserBasicInfo.getInstance(), new TextHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString,
					Throwable throwable) {
				if(retryTimes++ < RETRY_MAX_TIMES){
					login() ;
				}
				else{
					ProgressDiaglog.stopProgressDialog();
					showError(R.string.login_failed, getString(R.string.server_failed));
				}
			
			}

			@Override
			public void onSuccess(int statusCode, org.apache.http.Header[] headers, String responseString) {
				// A completed request with any status other than 200 is handled like a network
				// failure, ending in the server_failed message once the retries are used up.
				if(statusCode != 200){
					
					MyLog.v(TAG, "[analyticJson] statusCode="+statusCode+",retryTimes:"+retryTimes);
					   
					if(retryTimes++ < RETRY_MAX_TIMES){
						login() ;
					}
					else{
						ProgressDiaglog.stopProgressDialog();
						showError(R.string.login_failed, getString(R.string.server_failed));
					}
					return ;
				}
				else{
					try {
						
						// the response carries the session token, so its body is not logged
						MyLog.v(TAG, "[analyticJson] response received");
						
						JSONObject rootObject = new JSONObject(responseString);
						
						// A non-zero err_code is reported as a wrong name or password once the
						// retries are used up.
						if (rootObject.getInt("err_code") != 0){
							MyLog.v(TAG, "[analyticJson] errorcode:"+ rootObject.getInt("err_code")+","
											+"message:" +rootObject.getString("err_msg") +",retryTimes:"+retryTimes);
							
							if(retryTimes++ < RETRY_MAX_TIMES){
								login() ;
							}
							else{
								ProgressDiaglog.stopProgressDialog();
								showError(R.string.login_failed, getString(R.string.login_password_username_error));
							}
						}else {
							
							// With data present, the token and uid replace the stored values and
							// isLogin is set; the info is then saved and loaded again before
							// moving on.
							if(!rootObject.isNull("data")){
								JSONObject dataObject = rootObject.getJSONObject("data");
								
								UserBasicInfo.getInstance().token= dataObject.getString("token") ;
								UserBasicInfo.getInstance().uid = dataObject.getString("uid") ;
								
								UserBasicInfo.getInstance().isLogin = true;
								MyLog.v(TAG, "[login end] uid="+UserBasicInfo.getInstance().uid );
								UserBasicInfo.getInstance().saveUserBasicInfo();
								UserBasicInfo.getInstance().loadUserBasicInfo();
								ProgressDiaglog.stopProgressDialog();
								// This screen and both welcome screens are finished so Back does
								// not return to them; each mInstance is null-checked because that
								// screen may never have been created.
								MainActivity.launch(LoginActivity.this.context);//挑转到首页
								LoginActivity.this.finish();
								if (RegisterLoginWelcome.mInstance != null)
									RegisterLoginWelcome.mInstance.finish();
								if (HomeRegisterLoginWelcome.mInstance != null)
									HomeRegisterLoginWelcome.mInstance.finish();
								
								// Any exception from sending the push info is swallowed, so it
								// cannot undo a login that has already completed.
								try {
									MainActivityOld.postUserPushInfo();
								} catch (Exception e) {
								}
							}
							
						}
					
						
					} catch (JSONException e) {
						// A reply that is not valid JSON, or lacks err_code, token or uid, lands
						// here and counts as a failed attempt like the other branches.
						e.printStackTrace();
						if(retryTimes++ < RETRY_MAX_TIMES)
							login() ;
						else{
							ProgressDiaglog.stopProgressDialog();
							showError(R.string.login_failed, getString(R.string.login_password_username_error));
						}
		
					}
				}
				
			}
			
		});
	}
	
	/**
	 * Registers this activity for RegisterManager callbacks, then registers using the user name
	 * when Utils.isLetterDigit accepts it, otherwise the uid.
	 */
	private void startRegister(){
		Log.d(TAG, "  startRegister");
		RegisterManager.getInstance().registerCallback(this);
		RegisterManager.getInstance().register( Utils.isLetterDigit(UserBasicInfo.getInstance().userName) ? UserBasicInfo.getInstance().userName : UserBasicInfo.getInstance().uid, "1234", "203.0.113.10", String.valueOf(5555), "voip.example");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	
	}
	

	/**
	 * REGISTER_SUCCESS stops the dialog and moves on to MainActivity, finishing the welcome
	 * screens. The three failure and unregister statuses first remove this activity as a callback,
	 * then do the same, so the user reaches MainActivity either way; other statuses are ignored.
	 */
	@Override
	public void registerstatus(RegisterManager.REGISTER_STATUS status, String message) {
		Log.d(TAG, "registerstatus status:"+status);
		switch (status) {
		case REGISTER_SUCCESS:
			ProgressDiaglog.stopProgressDialog();
			this.finish();
			MainActivity.launch(LoginActivity.this.context);
			if (RegisterLoginWelcome.mInstance != null)
				RegisterLoginWelcome.mInstance.finish();
			if (HomeRegisterLoginWelcome.mInstance != null)
				HomeRegisterLoginWelcome.mInstance.finish();
            break;
		case REGISTER_FAILED:
		case UNREGISTER_FAILED:
		case UNREGISTER_SUCCESS:
			RegisterManager.getInstance().unRegisterCallback(this);
			ProgressDiaglog.stopProgressDialog();
			this.finish();
			MainActivity.launch(LoginActivity.this.context);
			if (RegisterLoginWelcome.mInstance != null)
				RegisterLoginWelcome.mInstance.finish();
			if (HomeRegisterLoginWelcome.mInstance != null)
				HomeRegisterLoginWelcome.mInstance.finish();
			break;
		default:
			break;
		}
	}

}
