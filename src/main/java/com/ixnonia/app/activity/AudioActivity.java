/*
 * Runs the in-call screen for a voice call or a meeting, driven by extras on its launching intent.
 * onCreate reads those extras, wires the buttons and registers this activity with the network,
 * registration and call managers. From then on, state changes come back through networkStatus,
 * registerstatus and onSessionStateChange, which call startCall or endCall to update the timer and
 * the record button, or close the screen. A screen-dim wake lock is held only between onResume and
 * onPause. onDestroy unregisters from all three managers and hangs up the call.
 */
package com.ixnonia.app.activity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnonia.app.R;
import com.ralvalor.ngn.manager.LocalCallSession;
import com.ralvalor.ngn.manager.LocalCallSession.LOCAL_CALL_STATUS;
import com.ralvalor.ngn.manager.NetworkManager;
import com.ralvalor.ngn.manager.NetworkManager.NETWORK_STATUS;
import com.ralvalor.ngn.manager.NetworkManager.NetworkCallback;
import com.ralvalor.ngn.manager.RegisterManager;
import com.ralvalor.ngn.manager.RegisterManager.REGISTER_STATUS;
import com.ralvalor.ngn.manager.RegisterManager.RegisterCallback;
import com.ralvalor.ngn.manager.SessionCallback;
import com.ralvalor.ngn.manager.impl.CallManager;

public class AudioActivity extends Activity implements OnClickListener,
		NetworkCallback, RegisterCallback, SessionCallback {
	public static final String CALL_NUMBER = "call_number";
	public static final String DEFAULT_CALL_NUMBER_VALUE = "4000";
	private static final String TAG = "AudioActivity";

	private ImageButton mSetting;
	private ImageButton mHandsFree;
	private ImageButton mSendVideo;
	private ImageButton mSwitchMute;
	private Chronometer mTimer;
	private PowerManager.WakeLock mWakeLock;
	private KeyguardManager.KeyguardLock mKeyguardLock;
	/**
	 * Mirrors the record/stop icon on mSendVideo and is kept in step by changeButtonStatus.
	 */
	private boolean isSend = false; // 是否在发送视频
	private String mCallNumber;
	private CallManager mCallManager;
	private long mCurSessionID;

	private String mUserID;
	/**
	 * 0 takes the ready4AudioCall path; any other value takes the ready4Meeting path and changes
	 * what send_video and endCall do.
	 */
	private int mCallType = 0;
	private int mediaType = 1;

	private boolean isMute = false;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that later getIntent calls return this one; the fields
		// parsed in onCreate are not read again here.
		setIntent(intent);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_audio);
		mCallManager = CallManager.getInstance();

		getRemoteData();
		initView();
		initConfig();
		initViewByCallType(mCallType);

	}

	/**
	 * Call type 0 takes the call number from the "session_id" extra, and any other type uses the
	 * user ID, so the two fields can hold the same string. A missing MEDIA_TYPE extra sets
	 * mediaType to 0, overwriting its initial value of 1.
	 */
	private void getRemoteData() {
		final Intent intent = getIntent();
		mUserID = intent.getStringExtra("ID_CALL_USER");
		mCallType = intent.getIntExtra("ID_CALL_TYPE", 0);

		if (mCallType == 0) {
			mCallNumber = intent.getStringExtra("session_id");
		} else {
			mCallNumber = intent.getStringExtra("ID_CALL_USER");
		}

		mediaType = intent.getIntExtra("MEDIA_TYPE", 0);

	}

	private void initView() {
		mSetting = (ImageButton) findViewById(R.id.setting);
		mHandsFree = (ImageButton) findViewById(R.id.hands_free);
		mSendVideo = (ImageButton) findViewById(R.id.send_video);
		mSwitchMute = (ImageButton) findViewById(R.id.mute);
		mTimer = (Chronometer) findViewById(R.id.chronometer);
		TextView remotename = (TextView) findViewById(R.id.remote_name);

		// The speaker icon reflects the current speakerphone state for this number: icon_voiceoff
		// when it is on, icon_voice when it is off.
		if (mCallNumber != null) {
			Log.d(TAG, "mCallNumber:" + mCallNumber);
			if (mCallManager != null) {
				Log.d(TAG, "mCallNumber:" + mCallNumber
						+ ", mCallManager.getSpeakerphoneOn(mCallNumber):"
								+ mCallManager.getSpeakerphoneOn(mCallNumber));
				if (mCallManager.getSpeakerphoneOn(mCallNumber)) {
					mHandsFree
							.setBackgroundResource(R.drawable.icon_voiceoff);
				} else {
					mHandsFree
							.setBackgroundResource(R.drawable.icon_voice);
				}
			} else {
				Log.d(TAG, "mCallManager is null");
			}

			remotename.setText(mCallNumber);
		} else {
			Log.d(TAG, "mCallNumber is null");
		}
		mSendVideo.setOnClickListener(this);
		mSetting.setOnClickListener(this);
		mSwitchMute.setOnClickListener(this);
		mHandsFree.setOnClickListener(this);

	}

	/**
	 * Registrations happen only when a CallManager instance exists; onDestroy removes all three.
	 * Routing volume keys to STREAM_VOICE_CALL makes them change the call volume rather than the
	 * media volume.
	 */
	private void initConfig() {
		if (mCallManager != null) {
			NetworkManager.getInstance().registerCallback(this);
			RegisterManager.getInstance().registerCallback(this);

			setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
			mCallManager.registerCallback(this);
		}
	}

	private void initViewByCallType(int callType) {
		if (callType == 0) {
			ready4AudioCall();
		} else {
			ready4Meeting();
		}
	}

	private void ready4AudioCall() {
		// Starting from the current elapsedRealtime makes the chronometer count up from 00:00 as
		// soon as the screen opens.
		mTimer.setBase(SystemClock.elapsedRealtime());
		mTimer.start();
	}

	private void ready4Meeting() {
		mSendVideo.setBackgroundResource(R.drawable.icon_rec);
	}

	@SuppressWarnings("deprecation")
	private void acquireWakeLock() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A new lock, tagged with this class's canonical name, is created on each resume;
		// releaseWakeLock drops it on pause.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getClass()
						.getCanonicalName());
		mWakeLock.acquire();
	}

	private void releaseWakeLock() {
		// The isHeld check and the reset to null let onPause run more than once without releasing
		// a lock twice.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	private void changeButtonStatus(boolean isSend) {
		if (isSend) {
			mSendVideo.setBackgroundResource(R.drawable.icon_stop_rec_press);
			this.isSend = true;
		} else {
			mSendVideo.setBackgroundResource(R.drawable.icon_rec);
			this.isSend = false;
		}
	}

	protected void onStart() {
		super.onStart();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Only BACK is consumed and it closes the screen; every other key returns false without
		// reaching the superclass handler.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			handled = true;
			break;
		}

		return handled;
	}

	@Override
	public void onClick(final View v) {
		final int vid = v.getId();
		switch (vid) {
		case R.id.hands_free:
			// The icon follows the state that toggleSpeakerphone returns, not a locally kept flag.
			if (CallManager.getInstance().toggleSpeakerphone(mCallNumber)) {
				mHandsFree.setBackgroundResource(R.drawable.icon_voiceoff);
			} else {
				mHandsFree.setBackgroundResource(R.drawable.icon_voice);
			}
			break;
		case R.id.send_video:
			// A voice call closes at once; a meeting stays open until the session callback reports
			// the disconnect and endCall resets the button.
			if (this.mCallType == 0) {
				mCallManager.hangup(mCallNumber);
				this.finish();
			} else {
				mCallManager.hangup(mCallNumber);
			}
			break;
		case R.id.mute:
			// The flag is flipped before the call so the new desired mute state is passed in,
			// while the icon follows the returned value.
			isMute = !isMute;
			if (CallManager.getInstance().muteSwitch(mCallNumber, isMute)) {
				mSwitchMute.setBackgroundResource(R.drawable.icon_voice_mute);
			} else {
				mSwitchMute.setBackgroundResource(R.drawable.icon_voicea);
			}
			break;
		}
	}

	private void startCall() {

		changeButtonStatus(true);
	}

	/**
	 * Resetting the base before stop brings the display back to zero. For call type 0, finish
	 * leads to onDestroy, which hangs up and unregisters. For other types, only the session
	 * callback is removed, so network and registration events still arrive until the activity is
	 * destroyed.
	 */
	private void endCall() {
		mTimer.setBase(SystemClock.elapsedRealtime());
		mTimer.stop();
		if (mCallType == 0) {
			this.finish();
		} else {
			changeButtonStatus(false);
			mCallManager.unRegisterCallback(this);
		}

	}

	@Override
	protected void onResume() {
		acquireWakeLock();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// The keep-screen-on flag takes over once the wake lock is released on pause.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		releaseWakeLock();
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop()");
		if (mKeyguardLock != null) {
			mKeyguardLock.reenableKeyguard();
		}
	}

	@Override
	protected void onDestroy() {

		NetworkManager.getInstance().unRegisterCallback(this);
		RegisterManager.getInstance().unRegisterCallback(this);

		// Hangs up even after an earlier hangup from the button or endCall, so each exit path ends
		// the session.
		CallManager.getInstance().hangup(mCallNumber);
		mCallManager.unRegisterCallback(this);
		super.onDestroy();
	}

	@Override
	public void networkStatus(NETWORK_STATUS status) {
		Log.d(TAG, "networkStatus:" + status);
		switch (status) {
		case NETWORK_STATUS_INIT:

			break;
		case NETWORK_STATUS_CONNECTED:

			break;
		// 2G ends the call; 3G and 4G only show a warning, and the call continues.
		case NETWORK_STATUS_CONNECTED_2G:
			Toast.makeText(this, getString(R.string.call_network_2G), Toast.LENGTH_LONG)
			.show();
			endCall();
			break;
		case NETWORK_STATUS_CONNECTED_3G:
			Toast.makeText(this, getString(R.string.call_network_3G_TIP), Toast.LENGTH_LONG)
			.show();
			break;
		case NETWORK_STATUS_CONNECTED_4G:
			Toast.makeText(this, getString(R.string.call_network_4G_TIP), Toast.LENGTH_LONG)
			.show();
			break;
		// Losing connectivity closes the screen whatever the call type, unlike the 2G case, which
		// goes through endCall.
		case NETWORK_STATUS_CONNECTED_BUT_NO_NET:
			Toast.makeText(this, getString(R.string.call_no_network), Toast.LENGTH_LONG)
			.show();
			finish();
			break;
		default:

			break;
		case NETWORK_STATUS_DISCONNECTED:

			Toast.makeText(this, getString(R.string.call_no_network), Toast.LENGTH_LONG)
			.show();
			finish();
			break;

		}

	}

	private void goToRegisterHome() {
		Intent home = new Intent(this, LoginActivity.class);
		// CLEAR_TASK together with NEW_TASK removes the existing back stack, so the login screen
		// becomes the root of a fresh task.
		home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(home);
	}

	@Override
	public void registerstatus(REGISTER_STATUS status, String string) {
		Log.d(TAG, "registerstatus:" + status);
		switch (status) {
		// An initial or failed registration shows the network-unavailable warning and ends the
		// call; the other states are ignored.
		case REGISTER_INIT:

			Toast.makeText(this, "网络可能不可用， 请检查网络连接", Toast.LENGTH_LONG).show();
			endCall();
			break;
		case REGISTER_FAILED:

			Toast.makeText(this, "网络可能不可用， 请检查网络连接", Toast.LENGTH_LONG).show();
			endCall();
			break;
		case REGISTER_INPROGRESS:

			break;
		case REGISTER_SUCCESS:
			break;
		case UNREGISTER_SUCCESS:

			break;

		}

	}

	@Override
	public void onSessionStateChange(LOCAL_CALL_STATUS states, Object obj) {
		// obj is expected to be a LocalCallSession; any other type makes this cast throw a
		// ClassCastException.
		LocalCallSession session = (LocalCallSession) obj;
		session.getSessionID();
		System.out.println(">>>>states:" + states);
		switch (states) {
		case CALL_CALLING:
			break;
		// Only a connected state switches the button to its stop icon; the calling state changes
		// nothing.
		case CALL_CONNECTED:
			startCall();
			break;
		case CALL_DISCONNECTED_FOR_NETWORK_DISCONNECTED:
			Toast.makeText(getApplicationContext(),
					getString(R.string.call_no_network), Toast.LENGTH_LONG).show();
			endCall();
			break;
		case CALL_CONNECT_FAILED:
			Toast.makeText(getApplicationContext(),
					getString(R.string.call_no_network), Toast.LENGTH_LONG).show();
			endCall();
			break;
		case CALL_DISCONNECTED:
			endCall();
			break;

		}

	}

}
