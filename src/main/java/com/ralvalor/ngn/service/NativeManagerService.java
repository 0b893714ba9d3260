/*
 * Runs as the app's SIP background service: it starts and stops the shared NgnEngine, turns the
 * engine's registration, messaging and invite broadcasts into calls on RegisterManager and
 * CallManager, and keeps a repeating alarm that starts RegisterTimerService at the heartbeat
 * interval while registered. It also tracks connectivity: each connectivity broadcast refreshes
 * mCurrNetWorkInfo, compares it with the mLastNetWorkInfo snapshot, posts a re-register when they
 * differ and reports the status to NetworkManager. While the saved registration status is
 * successful, a ping against the SIP server runs on a looper thread to measure loss and delay and
 * to count failed checks. The instance is published through a static field at the end of its
 * constructor, so getInstance returns null before the system has created the service.
 */
package com.ralvalor.ngn.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;

import com.ixnonia.app.activity.TryingCallActivity;
import com.ralvalor.ngn.manager.NetworkManager;
import com.ralvalor.ngn.manager.RegisterManager;
import com.ralvalor.ngn.manager.impl.CallManager;

import java.util.List;

import org.doubango.ngn.NgnApplication;
import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.NgnNativeService;
import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnInviteEventArgs;
import org.doubango.ngn.events.NgnMessagingEventArgs;
import org.doubango.ngn.events.NgnMsrpEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventArgs;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.utils.NgnStringUtils;
import org.doubango.ngn.utils.NgnUriUtils;
import org.doubango.utils.CommandUtil;
import org.doubango.utils.LooperExecutor;
import org.doubango.utils.Utils;

public class NativeManagerService extends NgnNativeService {
	private static final String TAG = NativeManagerService.class
			.getCanonicalName();

	/**
	 * Set at the end of the constructor and not cleared in onDestroy; read by getInstance.
	 */
	private static NativeManagerService mNativeServiceInstance;
	private NgnEngine mEngine = NgnEngine.getInstance();
	/**
	 * Created on the constructing thread, so mConnectedRunnable runs on that thread's looper.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Runs doPing off the caller's thread; start is requested in startMonitorNetworkAsync and stop
	 * in onDestroy.
	 */
	private LooperExecutor mLooperExecutor = new LooperExecutor();
	/**
	 * Consecutive failed ping checks needed before NETWORK_STATUS_CONNECTED_BUT_NO_NET is
	 * reported; with 3, the first two failures only log.
	 */
	private final int NO_NETWORK_CHECK_FAILED_MAX_TIMES = 3;
	public static final int MAX_DELAY_TIME = 400;
	public static final int INTERVALMILLIS = 120 * 1000;
	/**
	 * Filled as a side effect of isWifiConnected and isNetworkConnected and by doPing's parsed
	 * metrics, then saved to NetworkManager after each check.
	 */
	private NetWorkInfo mCurrNetWorkInfo;
	/**
	 * Snapshot of the network seen at the last change; startGetNetworkStatus compares against it
	 * to decide whether to re-register.
	 */
	private NetWorkInfo mLastNetWorkInfo;
	/**
	 * Counts failed ping checks in a row; reset by any reply line or by a run whose loss parses
	 * below 100 percent.
	 */
	private int mNoNetworkTimes = 0;

	public static synchronized NativeManagerService getInstance() {
		if (null == mNativeServiceInstance) {
			Log.d(TAG, "getInstance NativeService is null, need check ");
		}
		return mNativeServiceInstance;
	}

	/**
	 * Sets the application context before starting the engine, since this service reads it through
	 * NgnApplication.getAppContext; returns false for a null context, otherwise the engine's own
	 * start result.
	 */
	public static synchronized boolean startSipService(Context context) {
		if (context == null) {
			return false;
		}

		Log.d(TAG, "startSipService");
		NgnApplication.setAppContext(context.getApplicationContext());
		NgnEngine engine = NgnEngine.getInstance();
		return engine.start();
	}

	public static synchronized void stopSipService() {
		Log.d(TAG, "stopSipService");
		NgnEngine engine = NgnEngine.getInstance();
		engine.stop();
	}

	public static synchronized boolean isStarted() {
		NgnEngine engine = NgnEngine.getInstance();
		return engine.isStarted();
	}

	/**
	 * className must be non-null, since its name is logged before it is handed to CallManager.
	 */
	public static synchronized void registerIncallActivityClassName(
			Class className) {
		Log.d(TAG, "registerIncallActivityClassName:" + className.getName());
		CallManager.getInstance().setIncallActivityClassName(className);
	}

	public NativeManagerService() {
		super();

		// Both snapshots start with a null type and name, so the first connected check always
		// differs from the last snapshot and triggers a re-register.
		mLastNetWorkInfo = new NetWorkInfo();
		mCurrNetWorkInfo = new NetWorkInfo();
		// Touching the manager singletons here creates them before any broadcast can reach them.
		RegisterManager.getInstance();
		NetworkManager.getInstance();
		CallManager.getInstance();
		registerIncallActivityClassName(TryingCallActivity.class);
		// NgnApplication.getAppContext must already be non-null here, since the connectivity
		// receiver is registered on it; startSipService sets it.
		registerNetworkStatus();
		// One connectivity check runs at once so the snapshots and NetworkManager status are set
		// before any broadcast arrives.
		startGetNetworkStatus();

		mNativeServiceInstance = this;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.e(TAG, "onStart");
		
		// Engine event broadcasts are registered in onStart rather than the constructor, and
		// unregistered in onDestroy.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
		intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		intentFilter.addAction(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT);
		intentFilter.addAction(NgnMsrpEventArgs.ACTION_MSRP_EVENT);
		registerReceiver(mBroadcastReceiver, intentFilter);
	}

	/**
	 * Registration events become RegisterManager statuses and control the heartbeat alarm,
	 * incoming messages go to CallManager.recvCommand, and invite events hand the whole intent to
	 * CallManager.setStates.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT
					.equals(action)) {
				NgnRegistrationEventArgs args = intent
						.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
				if (args == null) {
					Log.e(TAG, "Invalid event args");
					return;
				}

				Log.d(TAG, "onReceive broadcast type:" + args.getEventType());
				switch (args.getEventType()) {
				// All registration outcomes except REGISTRATION_INPROGRESS and REGISTRATION_OK
				// cancel the heartbeat alarm; REGISTRATION_OK starts it.
				case REGISTRATION_NOK:
					RegisterManager.getInstance()
							.notifyListerner(
									RegisterManager.REGISTER_STATUS.REGISTER_FAILED,
									null);
					cancleAlarmManager(NativeManagerService.this);
					break;

				case UNREGISTRATION_OK:
					// An unregistration whose phrase is exactly Forbidden is reported as a
					// registration failure rather than a successful unregister; both paths cancel
					// the alarm.
					String phrase = args.getPhrase();
					if (phrase != null && phrase.equals("Forbidden")) {
						RegisterManager.getInstance()
								.notifyListerner(
										RegisterManager.REGISTER_STATUS.REGISTER_FAILED,
										null);
						cancleAlarmManager(NativeManagerService.this);
						break;
					} else {
						RegisterManager.getInstance()
								.notifyListerner(
										RegisterManager.REGISTER_STATUS.UNREGISTER_SUCCESS,
										null);
					}

					cancleAlarmManager(NativeManagerService.this);
					break;

				case UNREGISTRATION_NOK:
					RegisterManager.getInstance()
							.notifyListerner(
									RegisterManager.REGISTER_STATUS.UNREGISTER_FAILED,
									null);
					cancleAlarmManager(NativeManagerService.this);
					break;

				case REGISTRATION_INPROGRESS:
					RegisterManager.getInstance()
							.notifyListerner(
									RegisterManager.REGISTER_STATUS.REGISTER_INPROGRESS,
									null);
					break;
				case UNREGISTRATION_INPROGRESS:
					RegisterManager.getInstance()
							.notifyListerner(
									RegisterManager.REGISTER_STATUS.UN_REGISTER_INPROGRESS,
									null);
					cancleAlarmManager(NativeManagerService.this);
					break;
				case REGISTRATION_OK:
					RegisterManager.getInstance()
							.notifyListerner(
									RegisterManager.REGISTER_STATUS.REGISTER_SUCCESS,
									null);
					// Re-arms the repeating alarm; because cancleAlarmManager builds a matching
					// PendingIntent, a later failure or unregister stops it.
					invokeTimerPOIService(NativeManagerService.this);
					break;
				}
			}// end register event
			if (NgnMessagingEventArgs.ACTION_MESSAGING_EVENT.equals(action)) {
				NgnMessagingEventArgs args = intent
						.getParcelableExtra(NgnMessagingEventArgs.EXTRA_EMBEDDED);
				if (args == null) {
					Log.e(TAG, "Invalid event args");
					return;
				}

				switch (args.getEventType()) {
				case INCOMING:
					String message;

					// The payload bytes are decoded with the platform default charset.
					message = new String(args.getPayload());

					String remoteParty = intent
							.getStringExtra(NgnMessagingEventArgs.EXTRA_REMOTE_PARTY);
					// A missing sender is replaced by NgnStringUtils.nullValue before the user
					// part is taken from the URI.
					if (NgnStringUtils.isNullOrEmpty(remoteParty)) {
						remoteParty = NgnStringUtils.nullValue();
					}
					remoteParty = NgnUriUtils.getUserName(remoteParty);
					CallManager.getInstance().recvCommand(message, remoteParty);
					break;
				}
			} else if (NgnMsrpEventArgs.ACTION_MSRP_EVENT.equals(action)) {
			} else if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {
				NgnInviteEventArgs args = intent
						.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
				if (args == null) {
					Log.e(TAG, "Invalid event args");
					return;
				}

				// Call state tracking is left to CallManager, which receives the full intent.
				CallManager.getInstance().setStates(intent);

				args.getMediaType();

				switch (args.getEventType()) {
				case TERMWAIT:
					break;

				case INCOMING:
					break;

				case INPROGRESS:
					break;

				case RINGING:
					break;

				case CONNECTED:
					break;

				case TERMINATED:
					break;
				}
			}
		}
	};

	/**
	 * Schedules RegisterTimerService to start now and then every getHeartBeatTime() seconds,
	 * waking the device; a heartbeat of 30 gives 30000 ms. Request code 0 with FLAG_UPDATE_CURRENT
	 * makes repeated calls reuse one PendingIntent, so the alarm is replaced rather than
	 * duplicated.
	 */
	public void invokeTimerPOIService(Context context) {
		Log.i(TAG, "invokeTimerPOIService wac called..");
		PendingIntent pendingIntent = null;

		Intent startIntent = new Intent(context, RegisterTimerService.class);

		try {

			pendingIntent = PendingIntent.getService(context, 0, startIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		} catch (Exception ex) {

			Log.i(TAG, "failed to start " + ex.toString());
		}

		AlarmManager alaManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alaManager.setRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis(), RegisterManager.getInstance()
						.getHeartBeatTime() * 1000, pendingIntent);
	}

	/**
	 * Rebuilds a PendingIntent equal to the one from invokeTimerPOIService (same component,
	 * request code 0) so AlarmManager.cancel matches it, then also stops any running
	 * RegisterTimerService.
	 */
	public void cancleAlarmManager(Context context) {
		Log.i(TAG, "cancleAlarmManager to start ");
		Intent timerIntent = new Intent(context, RegisterTimerService.class);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0,
				timerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alaManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alaManager.cancel(pendingIntent);
		stopService(timerIntent);
	}

	/**
	 * Blocking: pings the SIP server and updates loss, average and maximum delay in
	 * mCurrNetWorkInfo, counting a failed check when the host is unreachable or no packet came
	 * back.
	 */
	private void doPing() {
		
		Log.d(TAG, "run enter()");
		// Sends 10 probes of 10 bytes with a 15 second deadline, so a run can hold the calling
		// thread for about 15 seconds.
		List<String> result = CommandUtil.execute("ping -w 15 -c 10 -s 10 "
				+ RegisterManager.getInstance().getServerIP());
		// A failed or empty command result returns without touching the failure counter.
		if (result == null || result.size() == 0) {
			Log.d(TAG, "command execute failed.");
			return;
		}

		Log.d(TAG, "resultList:" + result.size());

		// Stays -1 unless a packet loss line parses, which the check after the loop treats as a
		// failure.
		int lostValue = -1;
		for (String lineResult : result) {
			// An unreachable line counts one failed check and ends the scan without saving any
			// metrics. A reply line resets the counter; other lines, such as the header, leave it.
			if (lineResult.contains("Destination Host Unreachable")) {
				++mNoNetworkTimes;
				Log.d(TAG, "notify user failed, times:" + mNoNetworkTimes);
				if (mNoNetworkTimes >= NO_NETWORK_CHECK_FAILED_MAX_TIMES) {
					NetworkManager.getInstance()
							.notifyListerner(
									NetworkManager.NETWORK_STATUS.NETWORK_STATUS_CONNECTED_BUT_NO_NET);

				}
				return;
			} else if (lineResult.contains("bytes from")) {
				mNoNetworkTimes = 0;
			}

			try {
				int i = -1;
				int j = -1;
				// For a line such as 10 packets transmitted, 10 received, 0% packet loss, i+10
				// skips received plus the comma and space, so the substring up to % is 0.
				if (lineResult.contains("packet loss")) {
					i = lineResult.indexOf("received");
					j = lineResult.indexOf("%");
					Log.d(TAG, "lost:" + lineResult.substring(i + 10, j));
					lostValue = Integer.valueOf(lineResult
							.substring(i + 10, j));
					mCurrNetWorkInfo.mPacketLossRate = lostValue;
				}
				// For a summary such as rtt min/avg/max/mdev = 12.345/23.456/34.567/1.2 ms,
				// searching from index 20 skips the slashes in the label, so the first slash found
				// ends 12.345 and the text up to the next dot gives an average of 23; only the
				// integer part is kept.
				if (lineResult.contains("avg")) {
					i = lineResult.indexOf("/", 20);
					j = lineResult.indexOf(".", i);
					Log.d(TAG, "delay:" + lineResult.substring(i + 1, j));
					String avgDelay = lineResult.substring(i + 1, j);
					mCurrNetWorkInfo.mDelayRate = Float.valueOf(avgDelay);
				}
				if (lineResult.contains("max")) {
					// On the same line, the slash after the average is found, so the text up to
					// the next dot is the maximum, 34 in that example.
					i = lineResult.indexOf("/", lineResult.indexOf("/", 20) + 1);
					j = lineResult.indexOf(".", i);
					Log.d(TAG, "max delay:" + lineResult.substring(i + 1, j));
					String maxDelay = lineResult.substring(i + 1, j);
					mCurrNetWorkInfo.mMaxDelayRate = Float.valueOf(maxDelay);

				}
				if (mCurrNetWorkInfo.mMaxDelayRate > MAX_DELAY_TIME) {
				}
			} catch (Exception ex) {
				Log.d(TAG, "ex:" + ex.getMessage());
				// A malformed line stops parsing; metrics already parsed are kept and the loss
				// check below still runs.
				break;
			}
		}
		Log.d(TAG, "CURR NETWORK:" + mCurrNetWorkInfo.toString());

		// No parsed loss line or 100 percent loss counts as one more failed check; the third in a
		// row reports connected but no network, and the snapshot is not saved.
		if (lostValue == -1 || lostValue == 100) {
			Log.d(TAG, "command execute lostValue:" + lostValue + ", times:"
					+ mNoNetworkTimes);
			++mNoNetworkTimes;
			if (mNoNetworkTimes >= NO_NETWORK_CHECK_FAILED_MAX_TIMES) {
				NetworkManager.getInstance()
						.notifyListerner(
								NetworkManager.NETWORK_STATUS.NETWORK_STATUS_CONNECTED_BUT_NO_NET);
			}
			return;
		}

		// A usable run clears the failure count, then stamps and stores the snapshot.
		mNoNetworkTimes = 0;
		mCurrNetWorkInfo.mTime = System.currentTimeMillis();
		NetworkManager.getInstance().saveMonitorNetWorkInfo(mCurrNetWorkInfo);
	}

	Runnable mGetDelayAndLossRate = new Runnable() {
		@Override
		public void run() {
			doPing();
		}
	};

	/**
	 * Requests the executor to start, then queues one ping run; called on each connected check
	 * while registration is saved as successful.
	 */
	public void startMonitorNetworkAsync() {
		mLooperExecutor.requestStart();

		mLooperExecutor.execute(mGetDelayAndLossRate);
	}

	/**
	 * Runs the ping on the caller's thread, holding it for the whole run.
	 */
	public void startMonitorNetworkSync() {
		doPing();
	}

	enum NetType {
		NETTYPE_INIT, // not initialized
		NETTYPE_MOBILE,
		NETTYPE_WIFI
	}

	/**
	 * Mutable network snapshot shared between connectivity checks, ping results and
	 * NetworkManager; copied field by field with clone.
	 */
	public static class NetWorkInfo {
		/**
		 * A new instance has a null type, not NETTYPE_INIT.
		 */
		public NetType mNetType;
		public boolean mIsConnected = true;
		public String mNetName;
		public int mPacketLossRate;
		public float mDelayRate;
		public float mMaxDelayRate;
		public long mTime;

		/**
		 * Copies into this object; mMaxDelayRate is not copied, so the target keeps its own value.
		 */
		public void clone(NetWorkInfo vClone) {
			this.mNetType = vClone.mNetType;
			this.mNetName = vClone.mNetName;
			this.mIsConnected = vClone.mIsConnected;
			this.mPacketLossRate = vClone.mPacketLossRate;
			this.mDelayRate = vClone.mDelayRate;
			this.mTime = vClone.mTime;
		}

		/**
		 * True only when a non-empty network name has been recorded.
		 */
		public boolean isInitialized() {
			if (mNetName == null || mNetName.length() <= 0) {
				return false;
			}

			return true;
		}

		/**
		 * Compares type, name and connected flag only, ignoring metrics and time; the argument's
		 * name must be non-null since equals is called on it. Wifi to mobile differs on type; a
		 * reconnect to the same SSID after a disconnect differs on the connected flag.
		 */
		public boolean checkEqual(NetWorkInfo vNetWorkInfo) {
			if (vNetWorkInfo.mNetType != mNetType) {
				return false;
			}

			if (!vNetWorkInfo.mNetName.equals(mNetName)) {
				return false;
			}

			if (vNetWorkInfo.mIsConnected != mIsConnected) {
				return false;
			}

			return true;
		}

		@Override
		public String toString() {
			StringBuilder msg = new StringBuilder();
			String time = new String();

			Time t = new Time();
			t.set(mTime);
			// Time.month is zero based, hence +1; the year is left out, giving for example
			// 3-14-9:5:7.
			time = String.format("%d-%d-%d:%d:%d,", t.month + 1, t.monthDay,
					t.hour, t.minute, t.second);
			msg.append("time:");
			msg.append(time);
			msg.append("type:");
			msg.append(mNetType);
			msg.append(",");
			msg.append("name:");
			msg.append(mNetName);
			msg.append(",");
			msg.append("connect:");
			msg.append(mIsConnected);
			msg.append(",");
			msg.append("mPacketLossRate:");
			msg.append(mPacketLossRate);
			msg.append(",");
			msg.append("avg mDelayRate:");
			msg.append(mDelayRate);
			msg.append(",");
			msg.append("max mMaxDelayRate:");
			msg.append(mMaxDelayRate);

			return msg.toString();
		}
	}

	/**
	 * Re-runs the connectivity check on every connectivity change broadcast.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				startGetNetworkStatus();
			}
		}
	};

	public boolean getConnected() {
		return mCurrNetWorkInfo.mIsConnected;
	}

	private void startGetNetworkStatus() {

		// Wifi is checked first; when it is connected the || skips isNetworkConnected, so the
		// snapshot keeps the wifi type and SSID.
		if (isWifiConnected(NgnApplication.getAppContext())
				|| isNetworkConnected(NgnApplication.getAppContext())) {
			Log.d(TAG, "network status: connected, last netinfo:"
					+ mLastNetWorkInfo.toString());

			// Pinging happens only while the saved registration status is REGISTER_SUCCESS.
			if (RegisterManager.getInstance().getSavedRegisterStatus() == RegisterManager.REGISTER_STATUS.REGISTER_SUCCESS) {
				startMonitorNetworkAsync();
			}

			// A change of type, name or connection since the last snapshot schedules a
			// re-register; removing pending posts first collapses bursts of broadcasts into one.
			// The snapshot is then updated so the same network does not trigger again.
			if (!mLastNetWorkInfo.checkEqual(mCurrNetWorkInfo)) {
				mHandler.removeCallbacks(mConnectedRunnable);
				mHandler.post(mConnectedRunnable);

				mLastNetWorkInfo.clone(mCurrNetWorkInfo);
			}

			mCurrNetWorkInfo.mIsConnected = true;
			// Saved on every connected check, changed or not.
			NetworkManager.getInstance().saveMonitorNetWorkInfo(mCurrNetWorkInfo);
			// Wifi reports plain CONNECTED; mobile reports the generation from
			// Utils.GetNetworkType, falling back to CONNECTED for other values or a null context.
			if(!(mCurrNetWorkInfo.mNetType == NetType.NETTYPE_MOBILE)){
				NetworkManager.getInstance().notifyListerner(
						NetworkManager.NETWORK_STATUS.NETWORK_STATUS_CONNECTED);
			}else if(mCurrNetWorkInfo.mNetType == NetType.NETTYPE_MOBILE){
				if(NgnApplication.getAppContext() != null){			
					String network = Utils.GetNetworkType(NgnApplication.getAppContext());
					if(network.equals("2G")){
						NetworkManager.getInstance().notifyListerner(NetworkManager.NETWORK_STATUS.NETWORK_STATUS_CONNECTED_2G);
					}else if(network.equals("3G")){
						NetworkManager.getInstance().notifyListerner(NetworkManager.NETWORK_STATUS.NETWORK_STATUS_CONNECTED_3G);
					}else if(network.equals("4G")){
						NetworkManager.getInstance().notifyListerner(NetworkManager.NETWORK_STATUS.NETWORK_STATUS_CONNECTED_4G);
					}else{
						NetworkManager.getInstance().notifyListerner(NetworkManager.NETWORK_STATUS.NETWORK_STATUS_CONNECTED);
					}
				}else{
					NetworkManager.getInstance().notifyListerner(
							NetworkManager.NETWORK_STATUS.NETWORK_STATUS_CONNECTED);
				}
			}

		} else {
			// The connection flag is cleared before the snapshot, so a reconnect to the same
			// network differs from last and re-registers.
			mCurrNetWorkInfo.mIsConnected = false;
			mLastNetWorkInfo.clone(mCurrNetWorkInfo);
			Log.d(TAG, "network status: not connected, curr netinfo:"
					+ mLastNetWorkInfo.toString());

			NetworkManager.getInstance().saveMonitorNetWorkInfo(mCurrNetWorkInfo);

			NetworkManager.getInstance().notifyListerner(
					NetworkManager.NETWORK_STATUS.NETWORK_STATUS_DISCONNECTED);
		}
	}

	/**
	 * Runs on mHandler's thread; re-registers whatever the current connected flag is, and does
	 * nothing while the engine has no SIP service.
	 */
	Runnable mConnectedRunnable = new Runnable() {
		@Override
		public void run() {
			boolean connect = getConnected();
			INgnSipService sipService = mEngine.getSipService();
			if (sipService == null) {
				Log.d(TAG, "network status changed:" + connect
						+ ", sipService == null");
				return;
			}

			Log.d(TAG, "network status:" + connect
					+ ",RegisterManager.getInstance().getSavedRegisterStatus():"
					+ RegisterManager.getInstance().getSavedRegisterStatus()
					+ ", sipService.isRegistered():"
					+ sipService.isRegistered()
					+ ", RegisterManager.getInstance().getCurrentRegisterStatus():"
					+ RegisterManager.getInstance()
							.getCurrentRegisterStatus());

			RegisterManager.getInstance().reRegister();
		}
	};

	/**
	 * Any connected active network is recorded as NETTYPE_MOBILE with its type name as the network
	 * name; returns false for a null context or no active network.
	 */
	private boolean isNetworkConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager
					.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				if (mNetworkInfo.isConnected()) {
					String type = mNetworkInfo.getTypeName();
					mCurrNetWorkInfo.mNetType = NetType.NETTYPE_MOBILE;
					mCurrNetWorkInfo.mIsConnected = true;
					mCurrNetWorkInfo.mNetName = type;
					mCurrNetWorkInfo.mTime = System.currentTimeMillis();
					Log.d(TAG, "3g:" + type + ", "
							+ "isconnected:" + mNetworkInfo.isConnected());
				}
				return mNetworkInfo.isConnected();
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Reads the SSID of the current wifi connection through the application context.
	 */
	private String getConnectWifiSsid() {
		WifiManager wifiManager = (WifiManager) NgnApplication.getAppContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		Log.d(TAG, "wifiInfo:" + wifiInfo.toString());
		Log.d(TAG, "SSID:" + wifiInfo.getSSID());
		return wifiInfo.getSSID();

	}

	/**
	 * Fills the snapshot with the SSID only when wifi is connected; returns false for a null
	 * context or missing wifi info.
	 */
	private boolean isWifiConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWiFiNetworkInfo = mConnectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mWiFiNetworkInfo != null) {
				if (mWiFiNetworkInfo.isConnected()) {
					String ssid = getConnectWifiSsid();
					mCurrNetWorkInfo.mNetName = ssid;
					mCurrNetWorkInfo.mNetType = NetType.NETTYPE_WIFI;
					mCurrNetWorkInfo.mIsConnected = true;
					mCurrNetWorkInfo.mTime = System.currentTimeMillis();

					Log.d(TAG, "crrr:" + mCurrNetWorkInfo.toString());
				}
				return mWiFiNetworkInfo.isConnected();
			} else {
				return false;
			}
		}
		return false;
	}

	// 注册网络连接状态改变时的广播接收者。
	private void registerNetworkStatus() {

		// Registered on the application context, and onDestroy unregisters from that same context,
		// which must match.
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		NgnApplication.getAppContext().registerReceiver(mReceiver, mFilter);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		// Teardown order: SIP event receiver, engine, heartbeat alarm, manager singletons,
		// connectivity receiver, then the ping thread; the static instance stays set.
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}
		mEngine.stop();
		cancleAlarmManager(this);
		RegisterManager.releaseInstance();
		CallManager.releaseInstance();
		NetworkManager.releaseInstance();
		NgnApplication.getAppContext().unregisterReceiver(mReceiver);
		mLooperExecutor.requestStop();
		super.onDestroy();
	}

}
