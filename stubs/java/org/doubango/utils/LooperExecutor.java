// Stand-in for the doubango looper executor: runs tasks in order on its own thread between
// requestStart() and requestStop(); a task given while stopped is dropped.
package org.doubango.utils;

import android.os.Handler;
import android.os.HandlerThread;

public class LooperExecutor {

	private HandlerThread mThread;
	private Handler mHandler;

	public synchronized void requestStart() {
		if (mThread == null) {
			mThread = new HandlerThread("LooperExecutor");
			mThread.start();
			mHandler = new Handler(mThread.getLooper());
		}
	}

	public synchronized void requestStop() {
		if (mThread != null) {
			mThread.quit();
			mThread = null;
			mHandler = null;
		}
	}

	public synchronized void execute(Runnable task) {
		if (mHandler != null) {
			mHandler.post(task);
		}
	}
}
