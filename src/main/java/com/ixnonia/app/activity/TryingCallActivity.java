/*
 * Shows the dialing or ringing screen for one call and hands off to a call screen once the call
 * connects. The launch intent says whether this places an outgoing call or shows an incoming one.
 * The activity registers itself with the shared call manager so session state changes reach
 * onSessionStateChange. A connected state opens the video or audio screen chosen from the
 * session's media type. Each disconnect state closes this screen, with a toast that depends on the
 * call direction and on whether the user pressed hang up. The callback is registered in onCreate
 * and removed in onDestroy, which also stops the ringtone.
 */
package com.ixnonia.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnonia.app.R;
import com.ralvalor.ngn.manager.LocalCallSession;
import com.ralvalor.ngn.manager.SessionCallback;
import com.ralvalor.ngn.manager.impl.CallManager;
import com.ralvalor.ngn.model.CALL_TYPE;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.media.NgnMediaType;

public class TryingCallActivity extends Activity implements View.OnClickListener,SessionCallback {
	private TextView mTvRemote;
	private ImageButton mBtPick;
	private ImageButton mBtHang;
	private ImageView mIvAvatar;
	
	public static final String IS_MAKE_CALL = "IS_MAKE_CALL";
	public static final String CALL_NUMBER = "CALL_NUMBER";
	
	
	private Intent mIntent;
	private String mCallNumber;
	private int mMediaType;
	
	/**
	 * Read from the IS_MAKE_CALL extra. It picks the branch both when the session starts and again
	 * when CALL_CONNECTED arrives.
	 */
	private boolean isOutGoing = false;
	/**
	 * Set only by the hang button. It suppresses the not-online and disconnected toasts, so a call
	 * the user ended is not reported as a failure.
	 */
	private boolean isUserHangup = false;
	
	private CallManager mCallManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_call_trying);
		mCallManager = CallManager.getInstance();
		// Registered before the session starts, so state changes reported after this point reach
		// this activity.
		mCallManager.registerCallback(this); 
		// Lets this screen appear over the lock screen and turn the display on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	
		// Order matters: getRemoteData fills mIntent, isOutGoing and mMediaType, and initView
		// binds the views that setLayoutByCallType writes to. Both must run before
		// startCallSession.
		getRemoteData();
		initView();
		
		startCallSession(isOutGoing);
	}

	private void initView() {
		mTvRemote = (TextView) findViewById(R.id.view_call_trying_textView_remote);
		mBtPick = (ImageButton) findViewById(R.id.view_call_trying_imageButton_pick);
		mBtHang = (ImageButton) findViewById(R.id.view_call_trying_imageButton_hang);
		mIvAvatar = (ImageView) findViewById(R.id.view_call_trying_imageView_avatar);
		mTvRemote = (TextView) findViewById(R.id.view_call_trying_textView_remote);
		
		mBtPick.setOnClickListener(this);
		mBtHang.setOnClickListener(this);
	}
	
	private void getRemoteData(){
		mIntent = getIntent();
 		isOutGoing = mIntent.getBooleanExtra(IS_MAKE_CALL, false);
 		// A missing MEDIA_TYPE defaults to 0, which outGoing treats as a video call.
 		mMediaType = mIntent.getIntExtra("MEDIA_TYPE",0);
	}
	
	private void startCallSession(boolean isOutgoing){
 		if(isOutgoing){
			outGoing(mIntent);
 		}else{
 			inComing(mIntent);
 		}
	}
	
	private void outGoing(Intent intent){
		String callNumber = intent.getStringExtra(CALL_NUMBER);
		// A missing or empty number ends the screen without calling the manager.
		if(TextUtils.isEmpty(callNumber)){
			Toast.makeText(getApplicationContext(),getString(R.string.call_failed),3000).show();
			finish();
			return;
		}
		mCallNumber = callNumber;
		
		NgnMediaType reqMediaType = null;
		if(mMediaType == 0){
			reqMediaType = NgnMediaType.AudioVideo;
		}else{
			reqMediaType = NgnMediaType.Audio;
		}
		
		// A media type of 0 gives a video call, and any other value, for example 1, gives an audio
		// call.
		CALL_TYPE callType = null;
		if(mMediaType == 0){
			callType = CALL_TYPE.CALL_TYPE_VIDEO;
		}else{
			callType = CALL_TYPE.CALL_TYPE_AUDIO;
		}
		// Each return code from -1 to -5 shows its own toast and closes the screen. Any other
		// value, for example 0, counts as a placed call and shows the dialing layout with the pick
		// button hidden.
		int ret = mCallManager.makeCall(callNumber,callType);
		switch (ret) {
		case -1:
			Toast.makeText(getApplicationContext(),getString(R.string.call_failed),3000).show();
			finish();
			break;
		case -2:
			Toast.makeText(getApplicationContext(),getString(R.string.call_failed_for_has_calling),3000).show();
			finish();
			break;
		case -3:
			Toast.makeText(getApplicationContext(),getString(R.string.call_network_delay_high),3000).show();
			finish();
			break;
		case -4:
			Toast.makeText(getApplicationContext(),getString(R.string.call_network_2G),3000).show();
			finish();
			break;
		case -5:
			Toast.makeText(getApplicationContext(),getString(R.string.call_network_3G),3000).show();
			finish();
			break;
		default:
			setLayoutByCallType(true,callNumber);
			break;
		}
		
	}
	
	private void inComing(Intent intent){
		
		// For incoming calls the session_id extra is the identifier later used by accept and
		// hangup. If it is absent, mCallNumber stays null and the layout is left as inflated.
		String callNumber = intent.getStringExtra("session_id");
		if(callNumber != null){
			mCallNumber = callNumber;
			setLayoutByCallType(false,callNumber);
		}
					
		
	}
	
	private void setLayoutByCallType(boolean isOutGoing, String userName){
		if(isOutGoing){
			mBtPick.setVisibility(View.GONE);
		}else{
			mBtPick.setVisibility(View.VISIBLE);
		}
		mTvRemote.setText(userName);
	}
	
	@Override
	protected void onDestroy() {
		// Runs however the screen ends, since every branch leaves through finish.
		NgnEngine.getInstance().getSoundService().stopRingTone();
		mCallManager.unRegisterCallback(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		switch (vid) {
		case R.id.view_call_trying_imageButton_pick:
			pickHangCall(true);
			break;
		case R.id.view_call_trying_imageButton_hang:
			isUserHangup = true;
			pickHangCall(false);
			break;

		default:
			break;
		}
	}

	/**
	 * Picking only accepts, and this screen closes when CALL_CONNECTED arrives. Hanging up closes
	 * here only if hangup returns false. Otherwise closing waits for a disconnect state.
	 */
	private void pickHangCall(boolean isPick){
		if(isPick){
			mCallManager.accept(mCallNumber);
		}else{
			if(!mCallManager.hangup(mCallNumber)){
				finish();
			}
		}
	}
	
	/**
	 * A video session goes to HomeActivity with ID_CALL_TYPE 0, and any other session goes to
	 * AudioActivity. The media type and identifier are passed on, and IS_MAKE_CALL is set to
	 * false.
	 */
	private void inComingCall(LocalCallSession avSession) {
        final NgnMediaType mediaType = avSession.getMediaType();
        Intent callintent;
        if (NgnMediaType.isVideoType(mediaType)) {
        	callintent = new Intent(this, HomeActivity.class);
        	
        	callintent.putExtra("ID_CALL_TYPE",0);
        }else{
        	callintent = new Intent(this, AudioActivity.class);
        }
        
        callintent.putExtra("MEDIA_TYPE", mMediaType);
        callintent.putExtra("session_id", mCallNumber);
        callintent.putExtra(IS_MAKE_CALL, false);
        
		startActivity(callintent);
		finish();
	}
	
	/**
	 * Same hand-off as inComingCall, except IS_MAKE_CALL is set to true.
	 */
	private void outGoingCall(LocalCallSession avSession){
		 final NgnMediaType mediaType = avSession.getMediaType();
	        Intent callintent;
	        if (NgnMediaType.isVideoType(mediaType)) {
	        	callintent = new Intent(this, HomeActivity.class);
	        	callintent.putExtra("ID_CALL_TYPE",0);
	        }else{
	        	callintent = new Intent(this, AudioActivity.class);
	        }
	        
	        callintent.putExtra("MEDIA_TYPE", mMediaType);
	        callintent.putExtra("session_id", mCallNumber);
	        callintent.putExtra(IS_MAKE_CALL, true);
	        
			startActivity(callintent);
			finish();
	}
	
	@Override
	public void onSessionStateChange(LocalCallSession.LOCAL_CALL_STATUS states, Object obj) {
		// The object is cast before the switch, although only the connected branch uses it.
		LocalCallSession session = (LocalCallSession) obj;
		System.out.println(">>>>>>>try states:"+states);
		switch (states) {
		case CALL_CONNECTED:
			if(isOutGoing){
				outGoingCall(session);
			}else{
				inComingCall(session);
			}
			
			break;
		case CALL_DISCONNECTED_FOR_NETWORK_DISCONNECTED:
			Toast.makeText(getApplicationContext(), getString(R.string.no_network), 3000).show();
			finish();
			break;
		case CALL_DISCONNECTED_FOR_USER_NOT_ONLINE:
			if(!isUserHangup){
				Toast.makeText(getApplicationContext(), getString(R.string.call_user_not_online), 3000).show();
			}
			
			finish();
			break;
		case CALL_DISCONNECTED_FOR_USER_BUSY:
			// A busy state shows a toast only for outgoing calls. An incoming call closes without
			// one.
			if(isOutGoing){
				Toast.makeText(getApplicationContext(), getString(R.string.call_busy), 3000).show();
			}
			finish();
			break;
		case  CALL_DISCONNECTED:
			if(!isUserHangup){
				Toast.makeText(getApplicationContext(), getString(R.string.call_busy), 3000).show();
			}
			
			finish();
			break;
		default:
			break;
		}
	}
}
