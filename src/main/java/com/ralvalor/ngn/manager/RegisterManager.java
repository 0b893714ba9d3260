/*
 * Drives SIP registration and unregistration through the engine's SIP service for one shared
 * instance, and reports the outcome to registered listeners. register writes the login settings
 * into the configuration service, starts registration on a new thread and arms a 20-second
 * timeout. Outcomes reach notifyListerner, which records the status and then posts a counted
 * retry, schedules a back-off retry or posts a runnable that tells every listener the current
 * status. Retry, timeout and listener runnables are posted to one handler thread, while register,
 * unregister and reRegister make their blocking SIP calls on short-lived threads. The status is
 * kept in memory under a lock and, while a user login or logout is in flight, is also saved as an
 * int code in shared preferences, which reRegister later reads to decide whether to restore a lost
 * registration.
 */
package com.ralvalor.ngn.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.ralvalor.ngn.service.NativeManagerService;

import java.util.LinkedList;

import org.doubango.ngn.NgnApplication;
import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.services.impl.NgnSipService;
import org.doubango.ngn.sip.NgnRegistrationSession;
import org.doubango.ngn.sip.NgnSipStack;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.ngn.utils.NgnStringUtils;
import org.doubango.utils.UserHandlerThread;

public class RegisterManager {

    private final String TAG = RegisterManager.class.getSimpleName();
    /**
     * Created lazily by getInstance and dropped by releaseInstance; both synchronize on the class.
     */
    private static RegisterManager gRegisterManagerInstance = null;
    private NgnEngine mEngine;
    private INgnSipService mSipService;
    private SharedPreferences mSp;
    /**
     * Same string as the preferences file name opened in the constructor.
     */
    private final String  SAVE_SP_TAG = "SAVE_SP_TAG_REGISTER_STATUS";
    private final String  REGISTER_STATUS_STRING = "REGISTER_STATUS_STRING";
    /**
     * Default cap for user-initiated retries; setRetryTimes can change the live value in
     * mRetryMaxTimes within 0 to 10.
     */
    static final int      RETRY_MAX_TIMES = 2;
    static final int      DEFAULT_HEART_BEAT_TIME = 280;
    private int           mRetryMaxTimes = RETRY_MAX_TIMES;
    private int           mHeartBeatTime = DEFAULT_HEART_BEAT_TIME;
    private Context       mContext;

    /**
     * Fires when a registration attempt gets no result within RETRY_WAIT_MAX_TIME. It sets
     * mRetryTimes to the maximum before reporting REGISTER_FAILED, so notifyListerner treats the
     * user retries as used up and notifies listeners instead of retrying; with no user login in
     * flight the failure goes to back-off. Pending retryRegister posts are removed first so a
     * stale retry does not follow the timeout.
     */
    Runnable              timeoutRegister = new Runnable() {
        public void run() {
            if (mHandler == null) {
                Log.d(TAG, "mHandler == null.");
                mRetryTimes = mRetryMaxTimes;
                notifyListerner(REGISTER_STATUS.REGISTER_FAILED, null);
            } else {
                mHandler.removeCallbacks(retryRegister);
                mHandler.post(new Runnable() {
                    public void run() {
                        Log.d(TAG, "timeoutRegister.");
                        mRetryTimes = mRetryMaxTimes;
                        notifyListerner(REGISTER_STATUS.REGISTER_FAILED, null);
                    }
                });
            }

        }
    };
    /**
     * Count of automatic failures since the last register or reRegister; doFailedAutoRetry raises
     * it and getDelayTime turns it into the back-off delay.
     */
    int                   nFailedRetryTimes = 0;
    /**
     * Retries used by the current user-initiated login; notifyListerner compares it with
     * mRetryMaxTimes, and several failure paths preset it to the maximum to skip retrying.
     */
    int                   mRetryTimes =0;
    /**
     * Passed to postDelayed in milliseconds, so the timeout is 20 seconds.
     */
    final int           RETRY_WAIT_MAX_TIME = 20000;
    /**
     * Runs one more registration attempt on the handler thread. Without network it goes straight
     * to back-off. A stack that is neither STOPPED nor NONE is stopped and its state forced to
     * STOPPED, so register starts from a stopped stack. A false return from register schedules a
     * back-off retry, and whenever register was called a new timeout is armed.
     */
    Runnable              retryRegister = new Runnable() {
        public void run() {
            if (!NetworkManager.getInstance().isNetworkConnected()) {
                Log.e(TAG, "retryRegister NetworkManager.getInstance().isNetworkConnected() failed");
                doFailedAutoRetry();
            } else {
                Log.e(TAG, "Runnable retry:" + mRetryTimes + " times, mSipService.isRegistered():"
                        + mSipService.isRegistered() + ", mSipService.getSipStack().getState():" + (mSipService.getSipStack()==null?"":(mSipService.getSipStack().getState())));
                if (mSipService.getSipStack() != null
                        && (NgnSipStack.STACK_STATE.STOPPED != mSipService.getSipStack().getState())
                        && (mSipService.getSipStack().getState() != NgnSipStack.STACK_STATE.NONE)) {
                   mSipService.stopStack();

                   if (mSipService.getSipStack() != null) {
                       mSipService.getSipStack().setState(NgnSipStack.STACK_STATE.STOPPED);
                   }
                }
                if (!mSipService.isRegistered()) {
                    if (!mSipService.register(mContext)) {
                        doFailedAutoRetry();
                    }
                    if (mHandler != null) {
                         mHandler.postDelayed(timeoutRegister, RETRY_WAIT_MAX_TIME);
                    }

                }
            }
        }
    };

    public enum REGISTER_STATUS 
    {
        REGISTER_INIT,                // the status of registration;
        REGISTER_INPROGRESS,          // SIP registration is in progress;
        REGISTER_SUCCESS,             // SIP registration is success;
        REGISTER_FAILED,              // SIP registration is failed.
        UN_REGISTER_INPROGRESS,
        UNREGISTER_SUCCESS,
        UNREGISTER_FAILED
    }

    /**
     * Written only by setStatus and read by getCurrentRegisterStatus, both under statusLock.
     */
    REGISTER_STATUS       mRegisterStatus = REGISTER_STATUS.REGISTER_INIT;
    Object                statusLock      = new Object();
    /**
     * Every access synchronizes on the list itself.
     */
    private LinkedList<RegisterCallback> mRegisterCallbackList;
    private INgnConfigurationService     mConfigurationService;
    /**
     * Handler of mRegisterThread; when it is null, timeoutRegister reports directly and
     * notifyListerner stops after storing the status.
     */
    protected Handler mHandler;
    private UserHandlerThread mRegisterThread;

    /**
     * Set by register until a user login succeeds or runs out of retries; while set, failures use
     * the counted retries in notifyListerner instead of back-off, and setStatus persists statuses.
     */
    private boolean          mIsUserLogin = false;
    /**
     * Set by unregister until its result is handled; while set, setStatus persists statuses and
     * unregister results do not start back-off re-registration.
     */
    private boolean          mIsUserLoginOut = false;

    /**
     * All runnables posted by this class run on the single UserHandlerThread created here.
     */
    private RegisterManager() {
        mEngine = NgnEngine.getInstance();
        mSipService = mEngine.getSipService();
        mContext = NgnApplication.getAppContext();
        mRegisterCallbackList = new LinkedList<RegisterCallback>();
        // Because every later post goes through this one thread's handler, the retry, timeout and
        // listener runnables never run concurrently with each other.
        mRegisterThread = new UserHandlerThread();
        mRegisterThread.initHandler();
        mHandler = mRegisterThread.getHandler();
        mSp = mContext.getSharedPreferences("SAVE_SP_TAG_REGISTER_STATUS", Context.MODE_PRIVATE);
        mConfigurationService = mEngine.getConfigurationService();
    }

    /**
     * Synchronized on the class, so concurrent first calls build only one manager and one handler
     * thread.
     */
    public static synchronized RegisterManager getInstance() {
        if (gRegisterManagerInstance == null) {
            gRegisterManagerInstance = new RegisterManager();
        }
        return gRegisterManagerInstance;
    }

    /**
     * Exits the current instance's handler thread and drops the instance, so the next getInstance
     * builds a new manager with a fresh thread.
     */
    public static synchronized void releaseInstance() {
        if(gRegisterManagerInstance != null){
            gRegisterManagerInstance.release();
        }
        gRegisterManagerInstance = null;
    }

    /**
     * Gets the ip of the remote SIP server.
     * 
     * @return The ip of the remote SIP server.
     */
    public String getServerIP() {
        // setLoginInfo stores its ip argument under this key; the literal address is the default
        // passed for an unset key.
        return mConfigurationService
                .getString(NgnConfigurationEntry.NETWORK_PCSCF_HOST, "203.0.113.10");
    }

    public synchronized void release(){
        if( mHandler != null ) {
            mRegisterThread.exit();
        }
    }

    private void setLoginInfo(String userN, String passwd, String ip, String port, String domain) {
        final String impu = "sip:" + userN + "@" + domain;
        mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_DISPLAY_NAME, userN);
        mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_IMPU, impu);
        mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_IMPI, userN);
        mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_PASSWORD, passwd);
        mConfigurationService.putString(NgnConfigurationEntry.NETWORK_REALM, domain);
        mConfigurationService.putString(NgnConfigurationEntry.NETWORK_PCSCF_HOST, ip);
        // 5555 is passed to NgnStringUtils.parseInt as the default for a port string that does not
        // parse.
        mConfigurationService.putInt(NgnConfigurationEntry.NETWORK_PCSCF_PORT,
                NgnStringUtils.parseInt(port, 5555));

        // Transport is fixed to TCP and P-CSCF discovery is set to None, next to the host and port
        // given by the caller.
        mConfigurationService.putString(NgnConfigurationEntry.NETWORK_TRANSPORT,
                "tcp".toUpperCase());

        mConfigurationService.putString(NgnConfigurationEntry.NETWORK_PCSCF_DISCOVERY, "None");

        mConfigurationService.putBoolean(NgnConfigurationEntry.NETWORK_USE_SIGCOMP, false);
        mConfigurationService.putBoolean(NgnConfigurationEntry.NETWORK_USE_WIFI, true);
        mConfigurationService.putBoolean(NgnConfigurationEntry.NETWORK_USE_3G, true);
        mConfigurationService.putString(NgnConfigurationEntry.NETWORK_IP_VERSION, "ipv4");


        mConfigurationService.putString(NgnConfigurationEntry.SECURITY_TLS_PRIVKEY_FILE_PATH,
                "");

        mConfigurationService.putString(NgnConfigurationEntry.SECURITY_TLS_PUBKEY_FILE_PATH,
                "");

        mConfigurationService.putString(NgnConfigurationEntry.SECURITY_TLS_CA_FILE_PATH,
                "");



        // A failed commit is only logged; register still goes on to start registration.
        if (!mConfigurationService.commit()) {
            Log.e("LoginMode", "Failed to Commit() configuration");
        }
    }

    /**
     * Starts a user-initiated login. It marks the login as user-driven and clears both retry
     * counters, then stops early when a registration is already in progress. Without network it
     * posts REGISTER_FAILED with retries preset to the maximum, so listeners hear the failure at
     * once. Otherwise the configuration is written on the caller's thread and the blocking SIP
     * register call runs on a new thread.
     */
    public void register(String userN, String passwd, String ip, String port, String domain) {
        if (NativeManagerService.getInstance() == null) {
            Log.e("RegisterManager", "Native service not started.");
        } else {
            Log.d("RegisterManager", "regisper, ip:" + ip + ", port:" + port);

            mIsUserLogin = true;
            mRetryTimes = 0;
            this.resetFailedRetryTime();


            if (getCurrentRegisterStatus() == RegisterManager.REGISTER_STATUS.REGISTER_INPROGRESS) {
                Log.e(TAG, "getCurrentRegisterStatus() is REGISTER_STATUS.REGISTER_INPROGRESS");
            } else {
                 if (!NetworkManager.getInstance().isNetworkConnected()) {
                     Log.e(TAG, "Network is not connected.");
                     if (mHandler != null) {
                         mHandler.post(new Runnable() {
                             public void run() {
                                 mRetryTimes = mRetryMaxTimes;
                                 notifyListerner(REGISTER_STATUS.REGISTER_FAILED, null);
                             }
                         });
                     }
                 } else {
                     setLoginInfo(userN, passwd, ip, port, domain);

                     new Thread(new Runnable() {
                         public void run() {
                             // If the service already reports registered, REGISTER_FAILED is
                             // posted with mRetryTimes 0; with the default maximum of 2,
                             // notifyListerner then posts retryRegister, which stops the running
                             // stack before attempting registration.
                             if (!mSipService.isRegistered()) {
                                 if (!mSipService.register(mContext)) {
                                     if (mHandler != null) {
                                         mHandler.post(new Runnable() {
                                             public void run() {
                                                 // Presetting the maximum makes notifyListerner
                                                 // notify listeners instead of retrying.
                                                 mRetryTimes = mRetryMaxTimes;
                                                 notifyListerner(REGISTER_STATUS.REGISTER_FAILED, null);
                                             }
                                         });
                                     }

                                 } else {
                                     Log.e(TAG, "Set retry mHandler, direct set  ..");
                                     // INPROGRESS is never persisted by setStatus. The old timeout
                                     // is removed before posting so only one 20-second deadline is
                                     // pending for this attempt.
                                     setStatus(REGISTER_STATUS.REGISTER_INPROGRESS);
                                     // set timeout task
                                     if (mHandler != null) {
                                         mHandler.removeCallbacks(timeoutRegister);
                                         mHandler.postDelayed(timeoutRegister, RETRY_WAIT_MAX_TIME);
                                     }
                                 }
                             } else {
                                 if (mHandler != null) {
                                     mHandler.post(new Runnable() {
                                         public void run() {
                                             mRetryTimes = 0;
                                             notifyListerner(REGISTER_STATUS.REGISTER_FAILED, null);
                                         }
                                     });
                                 }

                             }
                         }
                         
                     }).start();
                 }
            }
      }
    }

    /**
     * Starts a user-initiated unregistration on a new thread. A false return from unRegister
     * reports UNREGISTER_FAILED from that worker thread; success sets UN_REGISTER_INPROGRESS and
     * then reports UNREGISTER_SUCCESS at once. Because mIsUserLoginOut is still set when
     * notifyListerner runs, the result does not start back-off re-registration, and setStatus
     * saves it as code 0.
     */
    public void unregister() {
        Log.d(TAG, "unregister");

        mIsUserLoginOut = true;
        new Thread(new Runnable() {
            public void run() {
                if (mSipService != null) {
                    Log.d(TAG, "mSipService unRegister.");
                    if (!mSipService.unRegister()) {
                        notifyListerner(REGISTER_STATUS.UNREGISTER_FAILED, null);
                        mIsUserLoginOut = false;
                    } else {
                        // UN_REGISTER_INPROGRESS falls to the default case of setStatus and is
                        // saved as 0 while the logout flag is set.
                        setStatus(REGISTER_STATUS.UN_REGISTER_INPROGRESS);
                        notifyListerner(REGISTER_STATUS.UNREGISTER_SUCCESS, null);
                    }
                } else {
                    Log.d(TAG, "mSipService is null.");
                    // With no SIP service the logout is reported as UNREGISTER_SUCCESS on the
                    // handler thread.
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
                            public void run() {
                                mRetryTimes = mRetryMaxTimes;
                                notifyListerner(REGISTER_STATUS.UNREGISTER_SUCCESS, null);
                                mIsUserLoginOut = false;
                            }
                          });
                    }
                }
            }
        }).start();
    }

    /**
     * Maps the failure count to a back-off delay in milliseconds. doFailedAutoRetry increments the
     * count first, so the first failure waits 2000, then 5000, 10000 and 60000, and the fifth and
     * later failures wait 300000; a count of 0 or less gives 1000.
     */
    int getDelayTime() {
        if (nFailedRetryTimes == 1) {
            return 2 * 1000;
        } else if (nFailedRetryTimes == 2) {
            return 5 * 1000;
        } else if (nFailedRetryTimes == 3) {
            return 10 * 1000;
        } else if (nFailedRetryTimes == 4) {
            return 60 * 1000;
        } else if (nFailedRetryTimes > 4) {
            return 300 * 1000;
        } else if (nFailedRetryTimes > 10) {
            return -1;
        }

        return 1 * 1000;
    }

    private void resetFailedRetryTime() {
        nFailedRetryTimes = 0;
    }

    /**
     * Schedules retryRegister after the back-off delay. When the network is connected but has no
     * internet, network monitoring is started first. A delay of -1 posts the listener notification
     * instead of a retry.
     */
    private void doFailedAutoRetry() {
        Log.e(TAG, "doFailedAutoRetry  nFailedRetryTimes:" + nFailedRetryTimes);

        if (NetworkManager.getInstance().getNetworkStatus() == NetworkManager.NETWORK_STATUS.NETWORK_STATUS_CONNECTED_BUT_NO_NET) {
            NetworkManager.getInstance().startMonitorNetworkAsync();
        }

        nFailedRetryTimes++;

        int delay = getDelayTime();
        if (delay != -1 ) {
            if (mHandler != null) {
                mHandler.postDelayed(retryRegister, delay);
            }
        } else {
            if (mHandler != null) {
                mHandler.removeCallbacks(registerCallbackRunnable);
                mHandler.post(registerCallbackRunnable);
            }
        }
    }
    
    /**
     * Restores a registration whose last user login was saved as successful but whose current
     * status is not REGISTER_SUCCESS. It does nothing without network, while a user login is in
     * flight, or when that saved and current status pair does not match. Both retry counters are
     * cleared before the attempt.
     */
    public void reRegister() {
        Log.e(TAG, "reRegister getSavedRegisterStatus():" + getSavedRegisterStatus() + ", getCurrentRegisterStatus():" + getCurrentRegisterStatus() + ", mIsUserLogin:" + mIsUserLogin);
        if (!NetworkManager.getInstance().isNetworkConnected()) {
            Log.e(TAG, "reRegister NetworkManager.getInstance().isNetworkConnected() return false");
            return;
        }
        if (!mIsUserLogin) {
              Log.e(TAG, "reRegister, getSavedRegisterStatus():" + getSavedRegisterStatus() + ", getCurrentRegisterStatus():" + getCurrentRegisterStatus());
              if ((getSavedRegisterStatus() == RegisterManager.REGISTER_STATUS.REGISTER_SUCCESS)
                      && (getCurrentRegisterStatus() != RegisterManager.REGISTER_STATUS.REGISTER_SUCCESS)) {
              resetFailedRetryTime();

              mRetryTimes = 0;

              Log.d(TAG, "reRegister.");

              new Thread(new Runnable() {
                  public void run() {
                      // An already registered service only gets its registration session's
                      // register call; otherwise a running stack is stopped before a full
                      // register.
                      if (mSipService.isRegistered()) {
                          Log.e(TAG, "just send register().");
                          NgnRegistrationSession rs = ((NgnSipService) mEngine.getSipService())
                                  .getRegSession();
                          if (rs != null) {
                              rs.register();
                          }
                      } else {
                          if (mSipService.getSipStack() != null) {
                              Log.e(TAG, "reRegister mSipService.getSipStack().getState():" + mSipService.getSipStack().getState() + ", mSipService.isRegistered():" + mSipService.isRegistered());
                              boolean needsStop = (NgnSipStack.STACK_STATE.STOPPED != mSipService.getSipStack().getState()) && (mSipService.getSipStack().getState() != NgnSipStack.STACK_STATE.STOPPED) && (mSipService.getSipStack().getState() != NgnSipStack.STACK_STATE.NONE);
                              if (needsStop) {
                                 mSipService.stopStack();

                                 if (mSipService.getSipStack() != null) {
                                     mSipService.getSipStack().setState(NgnSipStack.STACK_STATE.STOPPED);
                                 }
                              }
                          }

                          // With the saved status still REGISTER_SUCCESS, this rechecks on the
                          // worker thread that the current status is not SUCCESS and that no other
                          // attempt is in progress. Setting INPROGRESS before register keeps
                          // callbacks that arrive during the call from being overwritten
                          // afterwards.
                          if ((getSavedRegisterStatus() != getCurrentRegisterStatus()) && getCurrentRegisterStatus() != RegisterManager.REGISTER_STATUS.REGISTER_INPROGRESS) {
                              Log.d(TAG, "Send mSipService.register().");
                              // should set status first , then do the action. or some status will be change as call back wrong status or order.
                              setStatus(RegisterManager.REGISTER_STATUS.REGISTER_INPROGRESS);
                              Log.e(TAG, "start send sip register().");
                              if (!mSipService.register(mContext)) { 
                                  Log.e(TAG, "Send mSipService.register() failed");
                                  doFailedAutoRetry();
                              }
                          }
                      }
                  }
              }).start();
              }
          }
    }

   /**
    * Listeners receive the status current when the notification runs; this class always passes
    * null as text.
    */
   public interface RegisterCallback {
        void registerstatus(REGISTER_STATUS status, String text);
   }

   /**
    * Duplicates, judged by equals, are ignored.
    */
   public void registerCallback(RegisterCallback delegate) {
       synchronized (mRegisterCallbackList) {
          if (!mRegisterCallbackList.contains(delegate))
              mRegisterCallbackList.add(delegate);
       }
   }

   /**
    * Removes only the first entry that is the same object as delegate.
    */
   public  void unRegisterCallback(RegisterCallback delegate) {
       synchronized (mRegisterCallbackList) {
           for (int i = 0; i < mRegisterCallbackList.size(); i++) {
               RegisterCallback cl = mRegisterCallbackList.get(i);

               if (cl == delegate) {
                   mRegisterCallbackList.remove(i);
                   break;
               }

           }
       }
   }

   /**
    * Always posted after removing any pending copy, so a burst of status changes collapses into
    * one notification that reports getCurrentRegisterStatus at run time rather than the status
    * that triggered it.
    */
   Runnable registerCallbackRunnable = new Runnable() {
       public void run() {
           // Callbacks run on the handler thread while the list lock is held. The loop walks a copy,
           // so a callback may add or remove listeners.
           synchronized (mRegisterCallbackList) {
               for (RegisterCallback cl : new LinkedList<RegisterCallback>(mRegisterCallbackList)) {
                   cl.registerstatus(getCurrentRegisterStatus(), null);
               }
           }
       }
   };
    
   /**
    * Records the status and picks the follow-up. Success cancels the pending retry and timeout,
    * ends the user login and notifies listeners. Failure during a user login retries while
    * mRetryTimes is below the maximum: with maximum 2, counts 0 and 1 post retryRegister and count
    * 2 notifies listeners, so two retries precede the report. Failure outside a user login goes to
    * back-off. Callers on other threads, such as unregister's worker, also reach it.
    */
   public void notifyListerner(final REGISTER_STATUS status, String text) {
       Log.e(TAG, "notifyListerner status:" + status + ", mSipService.isRegistered:"
               + mSipService.isRegistered() + ", mIsUserLogin:" + mIsUserLogin);

       setStatus(status);

       if (mHandler == null) {
           Log.d(TAG, "mHandler == null");
           return;
       }

       switch (status) {
           case REGISTER_INIT:
               break;

           case REGISTER_INPROGRESS:
               mHandler.removeCallbacks(registerCallbackRunnable);
               mHandler.post(registerCallbackRunnable);
               break;
           case REGISTER_SUCCESS:
               mHandler.removeCallbacks(retryRegister);
               mHandler.removeCallbacks(timeoutRegister);
               mIsUserLogin = false;
               mHandler.removeCallbacks(registerCallbackRunnable);
               mHandler.post(registerCallbackRunnable);
               break;

           case REGISTER_FAILED:
               mHandler.removeCallbacks(timeoutRegister);
               mHandler.removeCallbacks(retryRegister);
               if (mIsUserLogin) {
                   Log.d(TAG, "failed:" + mRetryTimes + ",max:" + mRetryMaxTimes + ", mIsUserLogin:" + mIsUserLogin);
                   if (mRetryTimes++ >= mRetryMaxTimes) {
                       mHandler.removeCallbacks(registerCallbackRunnable);
                       mHandler.post(registerCallbackRunnable);
                       mIsUserLogin = false;
                   } else {
                       mHandler.post(retryRegister);
                   }
               } else {
                   doFailedAutoRetry();
               }
               break;

           // Unregister results outside any user action count as a lost registration: if the last
           // user login was saved as successful, back-off re-registration starts. During a user
           // login the same counted retry as for REGISTER_FAILED applies; during a user logout
           // listeners are notified and both flags are cleared.
           case UNREGISTER_SUCCESS:
           case UNREGISTER_FAILED:
               mHandler.removeCallbacks(timeoutRegister);
               mHandler.removeCallbacks(retryRegister);
               if (!mIsUserLoginOut && !mIsUserLogin) {
                   if (getSavedRegisterStatus() == REGISTER_STATUS.REGISTER_SUCCESS) {
                       doFailedAutoRetry();
                   }
               } else {
                   if (mIsUserLogin) {
                       Log.d(TAG, "failed:" + mRetryTimes + ",max:" + mRetryMaxTimes + ", mIsUserLogin:" + mIsUserLogin);
                       if (mRetryTimes++ < mRetryMaxTimes) {
                           mHandler.post(retryRegister);
                           // This break skips clearing the flags, so the user login stays in
                           // flight for the retry.
                           break;
                       } else {
                           mHandler.removeCallbacks(registerCallbackRunnable);
                           mHandler.post(registerCallbackRunnable);
                           mIsUserLogin = false;
                       }
                   } else {
                       mHandler.removeCallbacks(registerCallbackRunnable);
                       mHandler.post(registerCallbackRunnable);
                   }
                   mIsUserLogin = false;
                   mIsUserLoginOut = false;
               }
               break;

           default:
               break;
       }
   }

   /**
    * Values outside 0 to 10 are ignored; 0 makes the first user-login failure notify listeners
    * without retrying.
    */
   public void setRetryTimes(int maxTimes) {
       if (maxTimes >= 0 && maxTimes <=10) {
           mRetryMaxTimes = maxTimes;
       }
   }
   
   /**
    * Values outside 0 to 600 are ignored.
    */
   public void setHeartBeatTime(int value) {
       if (value >= 0 && value <= 600) {
           mHeartBeatTime = value;
       }
   }
   
   public int getHeartBeatTime() {
       return mHeartBeatTime;
   }
    
   // internal interface .
   private void setStatus(REGISTER_STATUS status) {
       synchronized (statusLock) {
           mRegisterStatus = status;
       }
       // Codes saved to preferences: INPROGRESS 1, SUCCESS 2, FAILED 3; INIT, both unregister
       // results and UN_REGISTER_INPROGRESS stay 0, which getSavedRegisterStatus reads back as
       // REGISTER_INIT.
       int value = 0;
       switch(status) {
           case REGISTER_INIT:
           break;

           case REGISTER_FAILED:
               value = 3;
               break;

           case REGISTER_INPROGRESS:
               value = 1;
               break;
           case UNREGISTER_SUCCESS:
           case UNREGISTER_FAILED:
               value = 0;
               break;
           case REGISTER_SUCCESS:
               value = 2;
               break;

           default:
               break;
       }
       // Only statuses reached during a user login or logout are saved, and INPROGRESS never is,
       // so the saved value tracks the last user-driven outcome and automatic retries leave it
       // unchanged.
       if ((mIsUserLogin || mIsUserLoginOut) && (REGISTER_STATUS.REGISTER_INPROGRESS != status)) {
           Log.d(TAG, "User operation, save the status.") ;
           SharedPreferences.Editor edt = mSp.edit();
           edt.putInt(REGISTER_STATUS_STRING, value);
           // commit writes to storage synchronously on the calling thread.
           edt.commit();
       }
   }

   public REGISTER_STATUS getCurrentRegisterStatus() {
       synchronized (statusLock) {
           return mRegisterStatus;
       }

   }

   public REGISTER_STATUS getSavedRegisterStatus() {
       REGISTER_STATUS status;
       // A missing key reads as 0 and so as REGISTER_INIT, as does any code outside 0 to 3.
       int           value = mSp.getInt(REGISTER_STATUS_STRING, 0);
       //default is init
       switch (value) {
           case 0:
               status = REGISTER_STATUS.REGISTER_INIT;
               break;

           case 1:
               status = REGISTER_STATUS.REGISTER_INPROGRESS;
               break;
           case 3:
               status = REGISTER_STATUS.REGISTER_FAILED;
               break;
           case 2:
               status = REGISTER_STATUS.REGISTER_SUCCESS;
               break;

         default:
             status = REGISTER_STATUS.REGISTER_INIT;
             break;
      }

      return status;
   }

}
