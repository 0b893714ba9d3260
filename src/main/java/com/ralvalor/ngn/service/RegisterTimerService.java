package com.ralvalor.ngn.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.ralvalor.ngn.manager.RegisterManager;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.services.impl.NgnSipService;
import org.doubango.ngn.sip.NgnRegistrationSession;

/**
 * Started by the heartbeat alarm that NativeManagerService sets once registration succeeds. Each
 * tick refreshes the SIP registration: a registered stack resends REGISTER on its session, a lost
 * one is handed to RegisterManager.reRegister. The work runs off the main thread, and the service
 * stops itself when the tick is done.
 */
public class RegisterTimerService extends Service {
	private static final String TAG = RegisterTimerService.class.getSimpleName();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		new Thread(new Runnable() {
			public void run() {
				try {
					heartBeat();
				} finally {
					stopSelf(startId);
				}
			}
		}).start();
		return START_NOT_STICKY;
	}

	private void heartBeat() {
		// Without the native service there is no stack to keep alive, and RegisterManager must
		// not be created before that service has set up the engine's context.
		if (NativeManagerService.getInstance() == null) {
			Log.d(TAG, "heartbeat: native service not running.");
			return;
		}
		INgnSipService sipService = NgnEngine.getInstance().getSipService();
		if (sipService != null && sipService.isRegistered()) {
			Log.d(TAG, "heartbeat: refresh registration.");
			NgnRegistrationSession rs = ((NgnSipService) sipService).getRegSession();
			if (rs != null) {
				rs.register();
			}
		} else {
			Log.d(TAG, "heartbeat: not registered, reRegister.");
			RegisterManager.getInstance().reRegister();
		}
	}
}
