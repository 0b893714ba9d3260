/*
 * Holds the process-wide network status and reports it to registered callbacks on a private
 * handler thread. A status arrives through notifyListerner, and each change is posted as one
 * coalesced run that gives the latest status to a snapshot of the callbacks. A repeating timer on
 * the same thread checks call frame timeouts and starts a synchronous network probe. Delay samples
 * from saveMonitorNetWorkInfo fill a two-entry sliding window, and classifying that window can
 * raise NETWORK_STATUS_CONNECTED_BUT_NET_DELAY_HIGH.
 */
package com.ralvalor.ngn.manager;

import android.os.Handler;
import android.util.Log;

import com.ralvalor.ngn.manager.impl.CallManager;
import com.ralvalor.ngn.service.NativeManagerService;
import com.ralvalor.ngn.service.NativeManagerService.NetWorkInfo;

import java.util.LinkedList;

import org.doubango.utils.UserHandlerThread;

public class NetworkManager {

    private static NetworkManager gNetworkManagerInstance;

    public interface NetworkCallback {
        public void networkStatus(NETWORK_STATUS status);
    }

    public enum NETWORK_STATUS {
        NETWORK_STATUS_INIT,
        NETWORK_STATUS_CONNECTED,
        NETWORK_STATUS_CONNECTED_2G,
        NETWORK_STATUS_CONNECTED_3G,
        NETWORK_STATUS_CONNECTED_4G,
        NETWORK_STATUS_CONNECTED_BUT_NET_DELAY_HIGH,
        NETWORK_STATUS_CONNECTED_BUT_NO_NET,
        NETWORK_STATUS_DISCONNECTED,
    }

    /**
     * mDelayStatus starts null, not NETWORK_STATUS_INIT, and only the check runnable assigns it.
     */
    public enum NETWORK_DELAY_STATUS {
        NETWORK_STATUS_INIT,
        NETWORK_DELAY_NORMAL,
        NETWORK_DELAY_MIDDLE,
        NETWORK_DELAY_HIGH,
        NETWORK_DELAY_VERY_HIGH,
    }

    private final String TAG = "NetworkManager";

    /**
     * Also the lock for registration, removal and notification.
     */
    private LinkedList<NetworkCallback> mNetworkCallbackList;

    /**
     * Handler of the thread made in the constructor; each runnable here runs on it.
     */
    private Handler mHandler;
    /**
     * Sliding window of the latest delay samples, capped at CHECK_NEARLY_TIMES entries.
     */
    private LinkedList<NetWorkInfo> mNetworkInfo;

    /**
     * Null until the first notifyListerner call; while null, the notify runnable calls no
     * callback.
     */
    private NETWORK_STATUS mNetworkStatus;
    private NETWORK_DELAY_STATUS mDelayStatus;

    /**
     * Repeat interval of the timer in milliseconds; 0 stops it from rescheduling.
     */
    private int mDelayTime = 0;
    private NetworkManager() {
        UserHandlerThread handlerThread = new UserHandlerThread();
        handlerThread.initHandler();
        mHandler = handlerThread.getHandler();

        mNetworkInfo = new LinkedList<NetWorkInfo>();
        mNetworkCallbackList = new LinkedList<NetworkCallback>();
    }

    public static synchronized NetworkManager getInstance() {
        if (gNetworkManagerInstance == null) {
            gNetworkManagerInstance = new NetworkManager();
        }
        return gNetworkManagerInstance;
    }

    /**
     * Quits the handler thread and drops the instance; a later getInstance builds a new manager
     * with a new thread.
     */
    public static synchronized void releaseInstance() {
        if (gNetworkManagerInstance != null) {
            gNetworkManagerInstance.release();
        }
        gNetworkManagerInstance = null;
    }

    /**
     * Once the looper quits, runnables posted to this handler no longer run, so timer ticks,
     * checks and notifications stop.
     */
    public void release() {
        if (mHandler != null) {
            mHandler.getLooper().quit();
        }
    }

    /**
     * There is no duplicate check, so a callback added twice is called twice. Posting right away
     * hands the new callback the current status, if one is set.
     */
    public void registerCallback(NetworkCallback delegate) {
        synchronized (mNetworkCallbackList) {
            mNetworkCallbackList.add(delegate);
        }
        postToUserCallback();
    }

    public void startMonitorNetworkAsync() {
        if (NativeManagerService.getInstance() != null) {
            NativeManagerService.getInstance().startMonitorNetworkAsync();
        }
    }

    /**
     * Each tick runs the frame-timeout check, then the synchronous probe, then reschedules itself
     * while mDelayTime is above 0.
     */
    Runnable timerMonitorNetwork = new Runnable() {
        @Override
        public void run() {
            CallManager.getInstance().checkSessionRcvFrameTimeout();

            if (NativeManagerService.getInstance() != null) {
                NativeManagerService.getInstance().startMonitorNetworkSync();
            }

            if (mDelayTime > 0) {
                mHandler.postDelayed(timerMonitorNetwork,
                        mDelayTime);
            }
        }
    };

    /**
     * The log shows the interval from before this call. Each call posts a run of its own, and any
     * run already pending is left in place.
     */
    public void startTimerToMonitorNetwork(int delayMs) {
        Log.d(TAG, "startTimerToMonitorNetwork, mDelayTime:" + mDelayTime);

        mDelayTime = delayMs;

        mHandler.postDelayed(timerMonitorNetwork, delayMs);
    }

    /**
     * Only clears the interval: a pending run still executes once and then does not reschedule.
     */
    public void stopTimerToMonitorNetwork() {
        Log.d(TAG, "stopTimerToMonitorNetwork");
        mDelayTime = 0;
    }

    /**
     * Removes only the first entry identical (==) to the delegate, so a callback registered twice
     * needs two calls.
     */
    public void unRegisterCallback(NetworkCallback delegate) {
        synchronized (mNetworkCallbackList) {
            for (int i = 0; i < mNetworkCallbackList.size(); i++) {
                if (mNetworkCallbackList.get(i) == delegate) {
                    mNetworkCallbackList.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Once the window is full, each new sample replaces the oldest and triggers a check: samples a
     * and b check [a, b], then c checks [b, c]. Removing before posting keeps at most one check
     * pending.
     */
    public void saveMonitorNetWorkInfo(NetWorkInfo networkinfo) {
        synchronized (mNetworkInfo) {
            if (mNetworkInfo.size() >= CHECK_NEARLY_TIMES) {
                mNetworkInfo.removeFirst();
            }

            mNetworkInfo.add(networkinfo);

            Log.d(TAG, "mNetworkInfo size:" + mNetworkInfo.size());

            if (mNetworkInfo.size() == CHECK_NEARLY_TIMES) {
                mHandler.removeCallbacks(checkNetworkRunnable);
                mHandler.post(checkNetworkRunnable);
            }
        }
    }

    /**
     * Reads the status when it runs, so several quick changes can collapse into one call carrying
     * the latest value.
     */
    Runnable notifyUserCallback = new Runnable() {
        public void run() {
            if (mNetworkStatus != null) {
                synchronized (mNetworkCallbackList) {
                    for (NetworkCallback cl : new LinkedList<NetworkCallback>(mNetworkCallbackList)) {
                        cl.networkStatus(mNetworkStatus);
                    }
                }
            }
        }
    };

    /**
     * Also called by the delay check. The status is stored before posting so the run reads the new
     * value.
     */
    public void notifyListerner(NETWORK_STATUS status) {
        Log.e(TAG, "notifyListerner status:" + status);

        setStatus(status);
        postToUserCallback();
    }

    /**
     * Skipped when no callback is registered; a later registerCallback posts the current status
     * anyway.
     */
    private void postToUserCallback() {
        if (mNetworkCallbackList.size() > 0) {
            mHandler.removeCallbacks(notifyUserCallback);
            mHandler.post(notifyUserCallback);
        }
    }

    private void setStatus(NETWORK_STATUS status) {
        mNetworkStatus = status;
    }

    /**
     * Buckets each sample by mDelayRate: under 100, 100 to 299, 300 to 499, and 500 or more.
     */
    Runnable checkNetworkRunnable = new Runnable() {
        public void run() {
            int low = 0;
            int middle = 0;
            int high = 0;
            int high_high = 0;
            int count = 0;

            synchronized (mNetworkInfo) {
                count = mNetworkInfo.size();
                for (NetWorkInfo info : mNetworkInfo) {
                    if (info.mDelayRate < 100) {
                        low++;
                    } else if (info.mDelayRate < 300) {
                        middle++;
                    } else if (info.mDelayRate < 500) {
                        high++;
                    } else {
                        high_high++;
                    }
                }
            }

            // A delay status is set only when every sample falls in one bucket; a mixed window
            // such as 120 and 350 keeps the previous value.
            if (low == count) {
                mDelayStatus = NETWORK_DELAY_STATUS.NETWORK_DELAY_NORMAL;
            }

            if (middle == count) {
                mDelayStatus = NETWORK_DELAY_STATUS.NETWORK_DELAY_MIDDLE;
            }

            if (high == count) {
                mDelayStatus = NETWORK_DELAY_STATUS.NETWORK_DELAY_HIGH;
            }

            if (high_high == count) {
                mDelayStatus = NETWORK_DELAY_STATUS.NETWORK_DELAY_VERY_HIGH;
            }

            Log.d(TAG, "checkNetworkRunnable low:" + low + ", middle:" + middle + ", high:" + high + ", high_high:"
                    + high_high + ", count:" + count);

            // Requires that no sample is under 100, so a window with a fast sample does not notify
            // even when it keeps an earlier status. For example, 600 and 700 give VERY_HIGH and
            // notify; a following window of 50 and 350 keeps VERY_HIGH but does not notify.
            if ((middle + high + high_high == count) && (mDelayStatus == NETWORK_DELAY_STATUS.NETWORK_DELAY_VERY_HIGH
                    || mDelayStatus == NETWORK_DELAY_STATUS.NETWORK_DELAY_MIDDLE
                    || mDelayStatus == NETWORK_DELAY_STATUS.NETWORK_DELAY_HIGH)) {
                // 判断当前网络是否高
                NetworkManager.this
                        .notifyListerner(NetworkManager.NETWORK_STATUS.NETWORK_STATUS_CONNECTED_BUT_NET_DELAY_HIGH);
            }
        }
    };

    public NETWORK_STATUS getNetworkStatus() {
        return mNetworkStatus;
    }

    public NETWORK_DELAY_STATUS getDelayStatus() {
        return mDelayStatus;
    }

    /**
     * True for each connected status, high delay included; false when the status is null,
     * NETWORK_STATUS_INIT, NETWORK_STATUS_CONNECTED_BUT_NO_NET or NETWORK_STATUS_DISCONNECTED.
     */
    public boolean isNetworkConnected() {

        return (mNetworkStatus == NETWORK_STATUS.NETWORK_STATUS_CONNECTED
                ||
                mNetworkStatus == NETWORK_STATUS.NETWORK_STATUS_CONNECTED_2G
                ||
                mNetworkStatus == NETWORK_STATUS.NETWORK_STATUS_CONNECTED_3G
                ||
                mNetworkStatus == NETWORK_STATUS.NETWORK_STATUS_CONNECTED_4G
                ||
        mNetworkStatus == NETWORK_STATUS.NETWORK_STATUS_CONNECTED_BUT_NET_DELAY_HIGH);
    }

    /**
     * Window size: two samples are kept and classified together.
     */
    private final int CHECK_NEARLY_TIMES = 2;

}
