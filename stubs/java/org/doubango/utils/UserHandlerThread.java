// Stand-in for the doubango utility thread: a HandlerThread with its Handler.
package org.doubango.utils;

import android.os.Handler;
import android.os.HandlerThread;

public class UserHandlerThread extends HandlerThread {

	private Handler mHandler;

	public UserHandlerThread() {
		super("UserHandlerThread");
	}

	/**
	 * Starts the thread and makes the Handler on its looper.
	 */
	public void initHandler() {
		start();
		mHandler = new Handler(getLooper());
	}

	public Handler getHandler() {
		return mHandler;
	}

	public void exit() {
		quit();
	}
}
