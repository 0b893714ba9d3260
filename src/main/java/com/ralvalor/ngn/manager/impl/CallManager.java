/*
 * Manages one SIP audio or video call at a time on top of the doubango NGN engine, using a lazily
 * created singleton. Live calls are kept in a map from call number to LocalCallSession. The call
 * is treated as busy whenever that map is non-empty. Outgoing calls go through makeCall, which
 * checks the network, creates an NgnAVSession and records it. Incoming calls and state changes
 * arrive through setStates(Intent), which adds, connects or removes sessions and reports each
 * change to the registered SessionCallbacks. Hangups arm a five-second timeout on a background
 * handler that releases the session if no TERMINATED event arrives, and call-control commands
 * travel to the peer as JSON text over SIP messaging.
 */
package com.ralvalor.ngn.manager.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.ralvalor.ngn.manager.ICallManager;
import com.ralvalor.ngn.manager.LocalCallSession;
import com.ralvalor.ngn.manager.LocalCallSession.LOCAL_CALL_STATUS;
import com.ralvalor.ngn.manager.NetworkManager;
import com.ralvalor.ngn.manager.NetworkManager.NETWORK_STATUS;
import com.ralvalor.ngn.manager.SessionCallback;
import com.ralvalor.ngn.model.CALL_TYPE;
import com.ralvalor.ngn.model.RemoteCommand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.CopyOnWriteArrayList;

import org.doubango.ngn.NgnApplication;
import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnInviteEventArgs;
import org.doubango.ngn.events.NgnInviteEventTypes;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnMessagingSession;
import org.doubango.ngn.sip.NgnSipStack;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.ngn.utils.NgnStringUtils;
import org.doubango.ngn.utils.NgnUriUtils;
import org.doubango.tinyWRAP.SipStack;
import org.doubango.utils.UserHandlerThread;
import org.doubango.utils.Utils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also receives network status changes, so that losing connectivity shuts down the live call.
 */
public class CallManager implements ICallManager, NetworkManager.NetworkCallback {
    public final static String TAG = "CallManager";

    /**
     * Set by getInstance on first use and reset to null by releaseInstance.
     */
    private static CallManager gCallManagerInstance;

    private NgnEngine mEngine;

    private Context mContext;

    private INgnSipService mSipService;

    private INgnConfigurationService mConfigurationService;

    /**
     * Copy-on-write, so notifyListerner can iterate while a callback registers or unregisters
     * during dispatch without a ConcurrentModificationException.
     */
    private List<SessionCallback> mCallbackList = new CopyOnWriteArrayList<SessionCallback>();

    /**
     * Set to true when an INCOMING event is handled and to false when the public makeCall starts
     * an outgoing call.
     */
    private boolean isInComming = false;

    /**
     * Handler of a dedicated UserHandlerThread, so the hangup timeout runs off the caller's
     * thread; its looper is quit in release.
     */
    private Handler mHandler;

    static final int CALL_TIMEOUT_HANDLER = 0;

    static final int HANGUP_TIMEOUT_HANDLER = 1;

    static final int CALL_TIMEOUT_VALUE = 5 * 1000;

    /**
     * Delay in milliseconds between a successfully sent hangup and the forced release done by
     * HangupTimeOutRunnable.
     */
    static final int HANGUP_TIMEOUT_VALUE = 5 * 1000;

    /**
     * session对应表
     */
    private Map<String, LocalCallSession> mLocalAVSesions = new HashMap<String, LocalCallSession>();

    /**
     * Intent extra keys filled by loadTryingView: the call number, and MEDIA_TYPE_VIDEO or
     * MEDIA_TYPE_AUDIO.
     */
    public static final String SESSION_ID = "session_id";

    public static final String MEDIA_TYPE = "MEDIA_TYPE";

    /**
     * 多人会议呼叫
     */
    public static final int CALL_TYPE_MEETING = 1;

    /**
     * 普通呼叫
     */
    public static final int CALL_TYPE_NORMAL = 0;

    /**
     * 视频通话
     */
    public static final int MEDIA_TYPE_VIDEO = 0;

    /**
     * 音频通话
     */
    public static final int MEDIA_TYPE_AUDIO = 1;

    /**
     * Static, so the activity class set here stays set across releaseInstance and getInstance.
     */
    private static Class mIncallActivityClassName;

    /**
     * Milliseconds without a decoded frame before checkSessionRcvFrameTimeout hangs up; for
     * example, a last frame 80000 ms ago exceeds it, while one 60000 ms ago does not.
     */
    final int MAX_TIME_DELAY = 75000;

    /**
     * A single reusable instance, so removeCallbacks in hangup and in TERMINATED handling can
     * cancel whatever timeout is pending.
     */
    HangupTimeOutRunnable mHangupTimeOutRunnable = new HangupTimeOutRunnable();

    /**
     * Private constructor; instances come only from getInstance, which passes the application
     * context.
     */
    private CallManager(Context context) {
        mContext = context;
        //获取Ngn引擎实例
        mEngine = NgnEngine.getInstance();

        //获取sip服务
        mSipService = mEngine.getSipService();

        //获取NGN的配置服务
        mConfigurationService = mEngine.getConfigurationService();

        // The handler thread must be initialised before getHandler returns a usable handler.
        UserHandlerThread handlerThread = new UserHandlerThread();
        handlerThread.initHandler();
        mHandler = handlerThread.getHandler();
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized CallManager getInstance() {
        if (gCallManagerInstance == null) {
            gCallManagerInstance = new CallManager(NgnApplication.getAppContext());
        }
        return gCallManagerInstance;
    }

    /**
     * Releases first and then drops the reference, so the next getInstance builds a fresh manager
     * with a new handler thread.
     */
    public static synchronized void releaseInstance() {
        if (gCallManagerInstance != null) {
            gCallManagerInstance.release();
        }
        gCallManagerInstance = null;
    }

    /**
     * After this call the map is null and the looper has stopped. The instance must not be used
     * again: the map methods read or lock on the map, and posted timeouts never run.
     */
    public void release() {
        if (mLocalAVSesions != null) {
            mLocalAVSesions.clear();
            mLocalAVSesions = null;
        }
        if (mHandler != null) {
            mHandler.getLooper().quit();
        }
    }

    /**
     * 注册会话状态的监听
     * @param delegate
     */
    @Override
    public void registerCallback(SessionCallback delegate) {
        // 注册事件
        if (!mCallbackList.contains(delegate)) {
            // A delegate that is already registered is ignored, so each callback is notified at
            // most once per state change.
            mCallbackList.add(delegate);
        }
    }

    /**
     * 移除会话状态的监听
     * @param delegate
     */
    @Override
    public void unRegisterCallback(SessionCallback delegate) {
        // 去掉事件
        mCallbackList.remove(delegate);
    }

    /**
     * Translates the public call type into a media type, a meeting flag and a single-connection
     * flag, then delegates to the private makeCall. For example, CALL_TYPE_MEETING_VIDEO gives
     * AudioVideo with a meeting, CALL_TYPE_LIVE keeps Audio and sets the single flag, and unknown
     * types fall back to a plain audio call. An empty number returns -2 without touching any
     * session.
     */
    @Override
    public int makeCall(String callNumber, CALL_TYPE callType) {
        int retParamException = -2;

        if (TextUtils.isEmpty(callNumber)) {
            return retParamException;
        }

        NgnMediaType mediaType = NgnMediaType.Audio;
        boolean isMeeting = false;
        boolean isSingle = false;

        switch (callType) {
            case CALL_TYPE_LIVE:
                isSingle = true;
                break;

            case CALL_TYPE_VIDEO:
                mediaType = NgnMediaType.AudioVideo;
                break;

            case CALL_TYPE_AUDIO:
                mediaType = NgnMediaType.Audio;
                break;

            case CALL_TYPE_MEETING_VIDEO:
                mediaType = NgnMediaType.AudioVideo;
                isMeeting = true;
                break;

            case CALL_TYPE_MEETING_AUDIO:
                mediaType = NgnMediaType.Audio;
                isMeeting = true;
                break;

            default:
                break;
        }

        // Marks the current call as outgoing before it is placed.
        isInComming = false;

        //发起呼叫
        return makeCall(callNumber, mediaType, isMeeting, isSingle);
    }

    /**
     * Stops network monitoring, sends a hangup for the session under callNumber and arms the
     * forced-release timeout. It returns whether the hangup command was sent, and returns false
     * when no session exists for the number.
     */
    @Override
    public boolean hangup(String callNumber) {

        boolean isHangupSuccess = false;

        NetworkManager.getInstance().stopTimerToMonitorNetwork();

        synchronized (mLocalAVSesions) {
            Log.d(TAG, "hangup:" + callNumber);
            LocalCallSession session = mLocalAVSesions.get(callNumber);
            if (session != null) {
                isHangupSuccess = session.hangUpCall();

                //启动挂断定时器，如果收不到挂断回调，则主动销毁会话
                Log.d(TAG, "hangup:" + callNumber + ", isHangupSuccess:" + isHangupSuccess);
                // The number must be set before rescheduling, so the runnable releases this call's
                // session.
                mHangupTimeOutRunnable.setUserNum(callNumber);
                // Cancels any earlier pending timeout, so at most one forced release is queued.
                mHandler.removeCallbacks(mHangupTimeOutRunnable);

                // If the send fails the session is released at once through the handler. If it
                // succeeds, listeners get CALL_DISCONNECTING and the release waits
                // HANGUP_TIMEOUT_VALUE for the TERMINATED event, which cancels it.
                if (!isHangupSuccess) {

                    // 挂断命令发送失败，直接销毁会话
                    mHandler.post(mHangupTimeOutRunnable);
                } else {

                    //回调给上层停止对方接听动画
                    notifyListerner(LOCAL_CALL_STATUS.CALL_DISCONNECTING, session);

                    // 挂断命令发送成功，启动5秒定时器
                    mHandler.postDelayed(mHangupTimeOutRunnable, HANGUP_TIMEOUT_VALUE);
                }

            } else {
                Log.d(TAG, "call:" + callNumber + ", is not exist");
            }
        }

        return isHangupSuccess;
    }

    /**
     * Returns false, and notifies no one, when no session exists for the number. Otherwise it
     * reports CALL_CONNECTING or CALL_CONNECT_FAILED based on the accept result.
     */
    @Override
    public boolean accept(String callNumber) {
        boolean isAcceptSuccess = false;
        synchronized (mLocalAVSesions) {
            LocalCallSession session = mLocalAVSesions.get(callNumber);
            if (session != null) {
                /*
                 * 此处首先进行会话的accept操作进行接通，如果和SIP协议栈交互成功，回调通知上层状态，最后状态会通过CONNECTED状态进行回调，如果和SIP协议栈交互失败了，那就返回
                 * CONNECT_FAILED状态
                 */
                isAcceptSuccess = session.acceptCall();
                if (isAcceptSuccess) {
                    notifyListerner(LOCAL_CALL_STATUS.CALL_CONNECTING, session);
                } else {
                    notifyListerner(LOCAL_CALL_STATUS.CALL_CONNECT_FAILED, session);
                }
            }
        }
        return isAcceptSuccess;
    }

    /**
     * Returns the requested state exactly as passed, whether or not a session exists for the
     * number.
     */
    @Override
    public boolean flashSwitch(String callNumber, boolean isOpen) {
        boolean switchState = isOpen;
        synchronized (mLocalAVSesions) {
            LocalCallSession session = mLocalAVSesions.get(callNumber);
            if (session != null) {
                session.flahSwitch(isOpen);
            }
        }
        return switchState;
    }

    @Override
    public void toggleCamera(String callNumber) {
        synchronized (mLocalAVSesions) {
            LocalCallSession session = mLocalAVSesions.get(callNumber);
            if (session != null) {
                session.switchCamera();
            }
        }
    }

    /**
     * The returned state is what the session's setMute reports. It is false when no session exists
     * for the number.
     */
    @Override
    public boolean muteSwitch(String callNumber, boolean isMute) {
        boolean switchState = false;
        synchronized (mLocalAVSesions) {
            LocalCallSession session = mLocalAVSesions.get(callNumber);
            if (session != null) {
                switchState = session.setMute();
            }
        }
        return switchState;
    }

    /**
     * Returns the speaker state reported by the session after the toggle, or false when there is
     * no session.
     */
    @Override
    public boolean toggleSpeakerphone(String callNumber) {
        boolean isSpeakerPhoneOn = false;
        synchronized (mLocalAVSesions) {
            LocalCallSession session = mLocalAVSesions.get(callNumber);
            if (session != null) {
                isSpeakerPhoneOn = session.toggleSpeakerphone();
            }
        }
        return isSpeakerPhoneOn;
    }

    /**
     * Listeners get CALL_HOLD after the session is put on hold; resumeCall below reports
     * CALL_CALLING in the same way.
     */
    @Override
    public void holdCall(String callNumber) {
        synchronized (mLocalAVSesions) {
            LocalCallSession session = mLocalAVSesions.get(callNumber);
            if (session != null) {
                session.holdCall();
                notifyListerner(LOCAL_CALL_STATUS.CALL_HOLD, session);
            }
        }
    }

    @Override
    public void resumeCall(String callNumber) {
        synchronized (mLocalAVSesions) {
            LocalCallSession session = mLocalAVSesions.get(callNumber);
            if (session != null) {
                session.resumeCall();
                notifyListerner(LOCAL_CALL_STATUS.CALL_CALLING, session);
            }
        }
    }

    /**
     * Tells the peer to drop video first and then switches the local session. The peer's
     * recvCommand reads the command_id array built here. A session must exist under callNumber,
     * because the local switch dereferences the map entry directly.
     */
    @Override
    public void changeVideo2Audio(String callNumber) {

        List<String> commands = new ArrayList<String>();
        commands.add(String.valueOf(RemoteCommand.COMMAND_CHANGE_2_AUDIO));

        String commandJsonStr = Utils.toJsonStr("command_id", commands);

        sendCommand(commandJsonStr, callNumber);

        // 执行视频转音频
        mLocalAVSesions.get(callNumber).switchVideoToAudio();
    }

    /**
     * Returns the local camera view, or null without a session. Unless the configuration is
     * single-connect, the view is detached from any previous parent so the caller can add it to a
     * new layout. A SurfaceView is also put on top so it overlays the remote video.
     */
    @Override
    public View getProduceView(String callNumber) {

        LocalCallSession avSession = mLocalAVSesions.get(callNumber);
        if (null == avSession) {
            return null;
        } else {

            View localPreview = avSession.produceView();

            if (localPreview != null && !ConfigureManager.getInstance().isSingleConnect()) {

                ViewParent parent = localPreview.getParent();
                if ((parent != null) && (parent instanceof ViewGroup)) {
                    ((ViewGroup)parent).removeView(localPreview);
                }
                if (localPreview instanceof SurfaceView) {
                    ((SurfaceView)localPreview).setZOrderOnTop(true);
                }
            }

            return localPreview;
        }
    }

    /**
     * Returns the remote video view detached from any previous parent, since Android refuses to
     * add a view that already has one; it returns null without a session.
     */
    @Override
    public View getConsumeView(String callNumber) {
        LocalCallSession avSession = mLocalAVSesions.get(callNumber);
        if (null == avSession) {
            Log.d(TAG, "getConsumeView avSession == null");
            return null;
        } else {

            View remotePreview = avSession.consumeView();

            if (remotePreview != null) {

                ViewParent parent = remotePreview.getParent();
                if ((parent != null) && (parent instanceof ViewGroup)) {
                    ((ViewGroup)parent).removeView(remotePreview);
                }
            }
            return remotePreview;
        }
    }

    /**
     * Only loss of connectivity, or a connection with no internet, shuts calls down; all other
     * statuses are ignored.
     */
    @Override
    public void networkStatus(NETWORK_STATUS status) {

        switch (status) {
            case NETWORK_STATUS_CONNECTED_BUT_NO_NET:
            case NETWORK_STATUS_DISCONNECTED:
                hungupAll();
                break;

            default:
                break;
        }
    }

    /**
     * Checks only the first session the map yields, which under the one-call rule is the live
     * call. It returns true only when it hung that call up for receiving no frames for more than
     * MAX_TIME_DELAY.
     */
    public boolean checkSessionRcvFrameTimeout() {

        boolean isTimeout = false;

        long curTime = System.currentTimeMillis();

        if (mLocalAVSesions.size() == 0) {
            // 没有会话，直接返回false
            return false;
        }

        LocalCallSession firstSession = null;
        Collection<LocalCallSession> mysessions = mLocalAVSesions.values();
        Iterator<LocalCallSession> iterator = mysessions.iterator();
        if (iterator.hasNext()) {
            firstSession = iterator.next();
        }

        // 尚未解码过任何帧时不做超时判断
        if (firstSession != null && firstSession.getLastDecodedFrameTime() != 0) {
            // Example: current time 100000 and last frame at 20000 give a delay of 80000, which is
            // above 75000, so the call is hung up.
            long delay = curTime - firstSession.getLastDecodedFrameTime();
            if (delay > MAX_TIME_DELAY) {

                Log.d(TAG, "checkSessionRcvFrameTimeout receved frame exceed:70s, ");
                // Only the hangup is sent here; the session stays in the map until a TERMINATED
                // event or the hangup timeout removes it.
                firstSession.hangUpCall();
                isTimeout = true;
            } else {

                Log.d(TAG, "checkSessionRcvFrameTimeout receved frame exceed:" + delay);
            }
        }

        return isTimeout;
    }

    /**
     * Handles one invite event from the engine broadcast and updates the session map and
     * listeners. The intent must carry NgnInviteEventArgs under NgnEventArgs.EXTRA_EMBEDDED, since
     * the event is dereferenced right away.
     */
    public void setStates(Intent intent) {

        // 获取parcelable数据对象
        NgnInviteEventArgs inviteEvent = getInviteEventFromIntent(intent);
        NgnInviteEventTypes sessionType = inviteEvent.getEventType();
        // The caller name is used if present; otherwise the name stored for the event's session id
        // is used, and a sip URI is reduced to its user part.
        String callNumber = getCallNumber(inviteEvent);
        long ssid = inviteEvent.getSessionId();

        Log.d(TAG, "SessionType:" + sessionType + ", callNumber:" + callNumber + ", isCalling():"
                + isCalling());

        LocalCallSession tempSession;

        switch (sessionType) {
            case INCOMING:

                String name = inviteEvent.getName();

                isInComming = true;
                // Each incoming invite gets its own local session bound to the engine's session
                // id.
                tempSession = new LocalCallSession(mContext, ssid);
                tempSession.setRemoteUserName(name); // 获取Caller的 userName
                tempSession.setIsComming(true);

                // Checked before the new session is stored, so only an existing call counts. A
                // refused call never enters the map.
                if (isCalling()) {
                    // 已经通话中了，只支持一路通话，拒绝新来电
                    tempSession.hangUpCall();
                    tempSession.releaseSession();
                    Log.d(TAG, "Incoming make Call failed for just support one road call.");
                    break;
                }

                notifyListerner(LOCAL_CALL_STATUS.CALL_CONNECTING, tempSession);
                // The session must be in the map before receiveCall, because loadTryingView reads
                // it by callNumber to choose between video and audio.
                synchronized (mLocalAVSesions) {
                    mLocalAVSesions.put(callNumber, tempSession);
                }

                // 有来电，播放铃声，并显示可视化界面
                receiveCall(callNumber);

                break;
            // Early media is treated the same as a connected call.
            case EARLY_MEDIA:
            case CONNECTED:
                synchronized (mLocalAVSesions) {

                    tempSession = mLocalAVSesions.get(callNumber);
                    // A connect event for an unknown number is logged and ignored.
                    if (tempSession == null) {
                        Log.d(TAG, "callNumber :" + callNumber + " connected.");
                        break;
                    }

                    if (tempSession.getCallMediaType() == NgnMediaType.AudioVideo) {
                        Log.d(TAG, "callNumber :" + callNumber + " start timer to monitor network.");
                        // Network monitoring with a 60000 argument runs only for video calls and
                        // is stopped on hangup or termination.
                        NetworkManager.getInstance().startTimerToMonitorNetwork(60000);
                    }

                    notifyListerner(LOCAL_CALL_STATUS.CALL_CONNECTED, tempSession);

                    // This is the same session as tempSession. Orientation and sensor listening
                    // start on connect and are disabled in the TERMINATED branch.
                    LocalCallSession lcs = mLocalAVSesions.get(callNumber);
                    lcs.setOrientationEventListener(lcs.getContext(), lcs);
                    lcs.enableSensorListener();
                }
                break;
            case TERMINATED:

                // Termination has arrived, so the pending forced release from hangup is no longer
                // needed and is cancelled.
                NetworkManager.getInstance().stopTimerToMonitorNetwork();

                mHandler.removeCallbacks(mHangupTimeOutRunnable);

                synchronized (mLocalAVSesions) {
                    tempSession = mLocalAVSesions.get(callNumber);
                    // A session of the map found under another number still clears the map, so
                    // isCalling() goes back to false and later calls are not refused. The end of a
                    // session not in the map (a refused second call) leaves the current call alone.
                    if (tempSession == null) {
                        if (callNumber != null) mLocalAVSesions.clear();
                        break;
                    }
                }

                // The reason is chosen with network loss first, then the SIP reason phrase. For
                // example, with the network up, "Decline" gives CALL_DISCONNECTED_FOR_USER_BUSY,
                // and a missing phrase gives plain CALL_DISCONNECTED.
                if (!NetworkManager.getInstance().isNetworkConnected()) {
                    notifyListerner(LOCAL_CALL_STATUS.CALL_DISCONNECTED_FOR_NETWORK_DISCONNECTED,
                            tempSession);

                } else if (inviteEvent.getPhrase() != null) {

                    if (inviteEvent.getPhrase().equals("Decline")) {
                        notifyListerner(LOCAL_CALL_STATUS.CALL_DISCONNECTED_FOR_USER_BUSY,
                                tempSession);
                    } else if (inviteEvent.getPhrase().equals("Temporarily Unavailable")) {
                        notifyListerner(LOCAL_CALL_STATUS.CALL_DISCONNECTED_FOR_USER_NOT_ONLINE,
                                tempSession);

                    } else if (inviteEvent.getPhrase().equals("Transport error")) {
                        notifyListerner(
                                LOCAL_CALL_STATUS.CALL_DISCONNECTED_FOR_NETWORK_DISCONNECTED,
                                tempSession);

                    } else {
                        notifyListerner(LOCAL_CALL_STATUS.CALL_DISCONNECTED, tempSession);
                    }

                } else {
                    notifyListerner(LOCAL_CALL_STATUS.CALL_DISCONNECTED, tempSession);
                }

                // Sensors are disabled and the session released before it leaves the map.
                tempSession.disableSensorListener();
                tempSession.releaseSession();

                synchronized (mLocalAVSesions) {
                    mLocalAVSesions.remove(callNumber);
                    // Clearing the whole map keeps the one-call rule: afterwards isCalling is
                    // false even if an entry was stored under another key.
                    mLocalAVSesions.clear();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Refuses the call in this order: already in a call, network not connected, 2G for any media,
     * 3G for video, then very high delay. Only then does it create and send the invite. For
     * example, an audio call on 3G goes through, while a video call on 3G returns
     * CALL_FAILED_FOR_3G.
     */
    private int makeCall(String callNumber, NgnMediaType mediaType, boolean isMeeting,
            boolean isSingle) {
        int retSuccess = CALL_SUCCESS;
        int retFailed = CALL_FAILED_FOR_NORMAL;
        int retNetworkExp = CALL_FAILED_FOR_DELAY_HIGH;
        int retNetwork2G = CALL_FAILED_FOR_2G;
        int retNetwork3G = CALL_FAILED_FOR_3G;

        String sipUri;
        NgnAVSession avSession;
        boolean isCalled;
        int result;

        if (isCalling()) {
            // 暂时不支持多路呼叫，已在通话中直接返回
            Log.d(TAG, "make Call failed for just support one road call.");
            result = CALL_FAILED_FOR_CALLING;
            return result;
        }

        Log.d(TAG, "NetworkManager.getInstance().getDelayStatus():"
                + NetworkManager.getInstance().getDelayStatus()
                + ", NetworkManager.getInstance().isNetworkConnected():"
                + NetworkManager.getInstance().isNetworkConnected());

        // 增加网络状态判断，如果网络不好则提示
        if (!NetworkManager.getInstance().isNetworkConnected()) {
            return retFailed;
        }

        switch (NetworkManager.getInstance().getNetworkStatus()) {
            case NETWORK_STATUS_CONNECTED_2G:

                return retNetwork2G;

            case NETWORK_STATUS_CONNECTED_3G:

                if (mediaType == NgnMediaType.AudioVideo) {
                    return retNetwork3G;
                }
                break;

            default:
                break;
        }

        // NETWORK_DELAY_VERY_HIGH is the only delay status that blocks a call.
        switch (NetworkManager.getInstance().getDelayStatus()) {

            case NETWORK_DELAY_VERY_HIGH:
                result = retNetworkExp;
                return result;
        }

        // makeSipUri returns null for a number it cannot turn into a SIP URI; that value is passed
        // on unchanged.
        sipUri = makeSipUri(callNumber);

        avSession = NgnAVSession.createOutgoingSession(mSipService.getSipStack(), mediaType);
        avSession.setRemotePartyUri(sipUri);

        if (isMeeting) {
            avSession.setCallType(CALL_TYPE_MEETING);
        } else {
            avSession.setCallType(CALL_TYPE_NORMAL);
        }

        // A static flag on the native stack that applies to the call placed next.
        SipStack.setSingleConnect(isSingle);

        /*
         * 此接口的返回值为真的话表明呼叫成功发出，为假表明呼叫没有成功发出，状态需要上报 CALL_CONNECTING表明正在呼叫过程中 CALL_CONNECT_FAILED表明呼叫失败
         */
        isCalled = avSession.makeCall(sipUri);

        // The speaker is set after the invite: off for audio-only calls, on for any call with
        // video.
        if (NgnMediaType.Audio == mediaType) {
            avSession.setSpeakerphoneOn(false);
        } else {
            avSession.setSpeakerphoneOn(true);
        }

        // 更新本地会话表
        updateLocalCallSessionStatus(callNumber, avSession.getId(), isCalled);

        // The result reflects only whether the invite was sent; connection is reported later
        // through setStates.
        if (!isCalled) {
            // session invite fail.
            result = retFailed;
        } else {
            result = retSuccess;
        }

        return result;
    }

    /**
     * Validates the number as a SIP URI and returns null if that fails. For tel: numbers it also
     * tries an E2U+SIP ENUM lookup in the configured domain, defaulting to e164.org, and keeps the
     * plain validated URI when the lookup finds nothing.
     */
    private String makeSipUri(String callNumber) {
        String sipUri = null;
        // check if valid
        sipUri = NgnUriUtils.makeValidSipUri(callNumber);
        if (sipUri == null) {
            return sipUri;
        }

        if (callNumber.startsWith("tel:")) {
            // attempt to process the uri using ENUM
            NgnSipStack sipStack = mSipService.getSipStack();
            if (sipStack != null) {
                final String phoneNumber = NgnUriUtils.getValidPhoneNumber(callNumber);
                if (phoneNumber != null) {
                    final String enumDomain = mConfigurationService.getString(
                            NgnConfigurationEntry.GENERAL_ENUM_DOMAIN,
                            "e164.org");
                    final String uri = sipStack.dnsENUM("E2U+SIP",
                            phoneNumber, enumDomain);
                    if (uri != null) {
                        sipUri = uri;
                    }
                }
            }
        }

        return sipUri;
    }

    /**
     * Starts the ringtone, then opens the in-call screen if an activity class was set.
     */
    private void receiveCall(String callNumber) {
        // Ring the phone
        mEngine.getSoundService().startRingTone();
        loadTryingView(callNumber);
    }

    private String getCallNumber(NgnInviteEventArgs inviteEvent) {
        String callNumber = inviteEvent.getName();
        long ssid = inviteEvent.getSessionId();

        if (callNumber == null) {
            callNumber = getCallNumberBySSID(ssid);
        }

        return getFilterNumber(callNumber);
    }

    /*
     * **************************************************************************************************
     * 函数名称: setIncallActivityClassName 功能描述: void 传入参数: @param inCallActivityClassName
     * 传入参数描述 参数： (Class)
     */
    public void setIncallActivityClassName(Class inCallActivityClassName) {
        // Must be set before an incoming call arrives, or loadTryingView opens nothing.
        mIncallActivityClassName = inCallActivityClassName;
    }

    /**
     * Does nothing when no activity class was set. NEW_TASK is needed because the activity is
     * started from the application context, not from an activity.
     */
    private void loadTryingView(String callNumber) {

        if (mIncallActivityClassName != null) {
            int mediaType = NgnMediaType.isVideoType(
                    mLocalAVSesions.get(callNumber).getMediaType()) ? MEDIA_TYPE_VIDEO
                    : MEDIA_TYPE_AUDIO;

            Intent tryingCallActivityIntent = new Intent(mContext, mIncallActivityClassName);
            tryingCallActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            tryingCallActivityIntent.putExtra(SESSION_ID, callNumber);
            tryingCallActivityIntent.putExtra(MEDIA_TYPE, mediaType);

            mContext.startActivity(tryingCallActivityIntent);
        }
    }

    /*
     * **************************************************************************************************
     * 函数名称: isCalling 功能描述: boolean 是否存在会话
     */
    public boolean isCalling() {
        // True whenever any session is stored; the map holding at most one live call is what
        // enforces single-call operation.
        return mLocalAVSesions.size() == 0 ? false : true;
    }

    /**
     * Names not starting with "sip" are returned as they are. For "sip:1001@host" it returns the
     * text between the first colon and the first "@", here "1001". Malformed input such as "sip"
     * with no colon throws inside and yields null.
     */
    private String getFilterNumber(String remoteName) {
        try {
            if (remoteName == null || !remoteName.startsWith("sip")) {
                return remoteName;
            } else {
                String[] arrStr = remoteName.split(":");
                return arrStr[1].split("@")[0]; // 获取Caller的addr
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Shuts down every stored session and reports CALL_DISCONNECTING for each successful shutdown.
     * Entries stay in the map until termination events remove them.
     */
    private void hungupAll() {
        synchronized (mLocalAVSesions) {
            Iterator<Entry<String, LocalCallSession>> iterator = mLocalAVSesions.entrySet()
                    .iterator();
            while (iterator.hasNext()) {

                LocalCallSession lcs;
                Entry<String, LocalCallSession> entry = iterator.next();
                lcs = entry.getValue();

                boolean isHangupSuccess = lcs.shutdownCall();
                if (isHangupSuccess) {
                    // 回调给上层停止对方接听动画
                    notifyListerner(LOCAL_CALL_STATUS.CALL_DISCONNECTING, lcs);
                }
            }
        }
    }

    /*
     * **************************************************************************************************
     * 函数名称: getCallNumberBySSID 功能描述: String 传入参数: @param ssid 传入参数描述 参数： (long)
     */
    private String getCallNumberBySSID(long ssid) {
        // Returns the remote name of a session whose id matches, the last such one if several do,
        // or null when none matches.
        Iterator<Entry<String, LocalCallSession>> iterator = mLocalAVSesions.entrySet().iterator();
        String callN = null;
        while (iterator.hasNext()) {

            LocalCallSession lcs;
            Entry<String, LocalCallSession> entry = iterator.next();
            lcs = entry.getValue();
            if (lcs.getSessionID() == ssid) {
                callN = lcs.getRemoteUserName();
            }
        }

        return callN;
    }

    /*
     * **************************************************************************************************
     * 函数名称: updateLocalCallSessionStatus 功能描述: void 传入参数: @param callNumber, @param ssid, @param
     * isSuccess 传入参数描述 参数：(String, long, boolean)
     */
    private void updateLocalCallSessionStatus(String callNumber, long ssid, boolean isSuccess) {
        synchronized (mLocalAVSesions) {
            if (isCalling()) {

                Log.d(TAG, "shutdown the already exist.");
                // shutdown the already exist.
                LocalCallSession session = mLocalAVSesions.values().iterator().next();
                session.shutdownCall();

            }
            LocalCallSession tempCallSession = new LocalCallSession(mContext, ssid);

            if (isSuccess) {

                notifyListerner(LOCAL_CALL_STATUS.CALL_CONNECTING, tempCallSession);
                tempCallSession.setIsComming(false);
                tempCallSession.setRemoteUserName(callNumber);
                mLocalAVSesions.put(callNumber, tempCallSession);

            } else {

                tempCallSession.setStatus(LOCAL_CALL_STATUS.CALL_CONNECT_FAILED);
                notifyListerner(LOCAL_CALL_STATUS.CALL_CONNECT_FAILED, tempCallSession);
            }

        }
    }

    /*
     * **************************************************************************************************
     * 函数名称: getInviteEventFromIntent 功能描述: NgnInviteEventArgs 传入参数: @param intent 传入参数描述 参数：
     * (Intent)
     */
    private NgnInviteEventArgs getInviteEventFromIntent(Intent intent) {
        // Returns null when the intent is null or has no embedded event.
        if (intent == null) {
            return null;
        } else {
            NgnInviteEventArgs evt = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
            if (evt == null) {

                return null;
            }

            return evt;
        }
    }

    private void notifyListerner(LOCAL_CALL_STATUS states, Object obj) {
        // Callbacks run synchronously on the caller's thread, often while the map lock is held.
        Iterator<SessionCallback> it = mCallbackList.iterator();

        while (it.hasNext()) {
            SessionCallback tempCallback = it.next();
            tempCallback.onSessionStateChange(states, obj);
        }
    }

    // 通过发送媒体按键广播暂停音乐播放
    @SuppressWarnings("unused")
    private void pauseMusic(Context context) {
        // Pauses other media playback by sending a media-pause key press as an ordered broadcast:
        // first a key-down event, then a key-up event.
        KeyEvent pauseDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
        Intent downIntent = new Intent("android.intent.action.MEDIA_BUTTON");
        downIntent.putExtra("android.intent.extra.KEY_EVENT", pauseDown);
        context.sendOrderedBroadcast(downIntent, null);
        KeyEvent pauseUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE);
        Intent upIntent = new Intent("android.intent.action.MEDIA_BUTTON");
        upIntent.putExtra("android.intent.extra.KEY_EVENT", pauseUp);
        context.sendOrderedBroadcast(upIntent, null);
    }

    /**
     * Runs on the handler thread as the forced end of a hangup. It shuts down and releases the
     * session, reports CALL_DISCONNECTED and empties the map. It does nothing if termination has
     * already removed the session.
     */
    class HangupTimeOutRunnable implements Runnable {
        String mCallNumber;

        /**
         * Synchronized, so the number written by hangup is visible to the handler thread that
         * later runs the timeout.
         */
        public synchronized void setUserNum(String num) {
            this.mCallNumber = num;
        }

        @Override
        public void run() {
            Log.d(TAG, "session HANGUP_TIMEOUT_HANDLER");
            LocalCallSession session;
            synchronized (mLocalAVSesions) {
                session = mLocalAVSesions.get(mCallNumber);
                if (session != null) {
                    Log.d(TAG, "session.releaseSession()");
                    // A failed shutdown is only logged; release and notification still happen so
                    // the manager can leave the call.
                    if (!session.shutdownCall()) {
                        Log.d(TAG, "session.shutdown failed.");
                    }
                    notifyListerner(LOCAL_CALL_STATUS.CALL_DISCONNECTED, session);
                    session.releaseSession();
                    mLocalAVSesions.clear();
                }
            }
        }
    };

    /**
     * Sends a text message to callNumber over a one-shot SIP messaging session, released right
     * after sending. It returns false when the SIP service is not registered or the message is
     * null or empty, and otherwise returns the send result.
     */
    public boolean sendCommand(String strMessage, String callNumber) {
        boolean ret = false;
        if (!mSipService.isRegistered() || NgnStringUtils.isNullOrEmpty(strMessage)) {
            ret = false;
        } else if (!mSipService.isRegistered()) {
            ret = false;
        } else {
            final NgnMessagingSession imSession;

            final String remotePartyUri = NgnUriUtils.makeValidSipUri(callNumber);
            imSession = NgnMessagingSession.createOutgoingSession(mSipService.getSipStack(),
                    remotePartyUri);
            ret = imSession.sendTextMessage(strMessage);

            NgnMessagingSession.releaseSession(imSession);
        }

        return ret;
    }

    /**
     * Expects JSON whose "command_id" array holds command numbers as strings and runs them in
     * array order. Any parse or cast error is printed and stops the remaining entries.
     */
    public void recvCommand(String commandJson, String callNumber) {
        Log.d(TAG, "recv command:" + commandJson);

        try {
            if (commandJson != null) {
                JSONArray jsonArray = new JSONObject(commandJson).getJSONArray("command_id");
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    // Elements must be JSON strings; a numeric element fails the String cast and
                    // ends processing through the catch.
                    String command = (String)jsonArray.get(i);
                    doCommand(Integer.valueOf(command), callNumber);
                }

            } else {
                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Only COMMAND_CHANGE_2_AUDIO is acted on: the local session switches to audio and listeners
     * get CALL_CONNECT_VIDEO_SWITCH_2_AUDIO. Other commands, or a number with no session, are
     * ignored.
     */
    private void doCommand(int command, String callNumber) {
        switch (command) {
            // 视频切换为音频
            case RemoteCommand.COMMAND_CHANGE_2_AUDIO:

                // 结束本地采集
                if (mLocalAVSesions.get(callNumber) != null) {
                    mLocalAVSesions.get(callNumber).switchVideoToAudio();

                    // 切视频到音频，上报上层处理
                    notifyListerner(LOCAL_CALL_STATUS.CALL_CONNECT_VIDEO_SWITCH_2_AUDIO,
                            mLocalAVSesions.get(callNumber));

                }

                break;
        }
    }

    /**
     * Returns the session's speaker state, or false when there is no session for the number.
     */
    @Override
    public boolean getSpeakerphoneOn(String callNumber) {
        boolean speakerPhoneOn = false;
        synchronized (mLocalAVSesions) {
            LocalCallSession session = mLocalAVSesions.get(callNumber);
            if (session != null) {
                speakerPhoneOn = session.getSpeakerphoneOn();
            }
        }
        return speakerPhoneOn;
    }
}
