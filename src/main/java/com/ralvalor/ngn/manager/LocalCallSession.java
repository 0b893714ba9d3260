/*
 * Wraps one native audio/video call session, found by numeric id, and keeps a local call status
 * that setStatus pushes to registered callbacks on the caller's thread. Call controls such as
 * accept, hang up, hold, mute, speaker and camera are forwarded to the wrapped session, and most
 * of them return a default value when no session was found. The two view methods start the local
 * or remote video preview and detach the view from any earlier parent. An orientation listener,
 * made by setOrientationEventListener and switched by enableSensorListener and
 * disableSensorListener, turns sensor angles into camera rotation and can send the screen
 * orientation to the peer.
 */
package com.ralvalor.ngn.manager;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.LinkedList;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.utils.NgnConfigurationEntry;

public class LocalCallSession {

    /**
     * connectStaus maps an int to a constant by its position, so adding or reordering constants
     * changes that mapping; for example 0 gives CALL_NONE and 2 gives CALL_CONNECTED.
     */
    public static enum LOCAL_CALL_STATUS {
        CALL_NONE,
        
        CALL_CONNECTING,
        CALL_CONNECTED,
        CALL_CONNECT_VIDEO_SWITCH_2_AUDIO,
        CALL_CONNECT_FAILED,
        
        CALL_DISCONNECTING,
        CALL_DISCONNECTED_FOR_NETWORK_DISCONNECTED,
        CALL_DISCONNECTED_FOR_USER_BUSY,
        CALL_DISCONNECTED_FOR_USER_NOT_ONLINE,
        CALL_DISCONNECTED,
        
        CALL_CALLING,
        CALL_HOLD
    }

    /**
     * Runs on the thread that called setStatus, receiving the new status and the object passed to
     * notifyListener, which from setStatus is this session.
     */
    public interface LocalSessionCallback {
        public void onSessionStateChange(LOCAL_CALL_STATUS status, Object e);
    }

    private Context mContext;
    private NgnAVSession mAvSession;
    private NgnEngine mEngine;
    /**
     * Read once at construction from the GENERAL_SEND_DEVICE_INFO setting, defaulting to false; it
     * decides whether the orientation listener sends orientation info.
     */
    private boolean mSendDeviceInfo;

    /**
     * Besides holding the callbacks, this list is the lock that serializes status writes,
     * notification, registration and removal.
     */
    private LinkedList<LocalSessionCallback> mLocalSessionCallbackList = new LinkedList<LocalSessionCallback>();
    /**
     * Null until the first setStatus call.
     */
    private LOCAL_CALL_STATUS mLocalConnectStatus;
    private OrientationEventListener mListener;
    /**
     * Last Configuration.orientation value seen by the listener; it starts at 0, so the first
     * portrait or landscape reading counts as a change and is sent.
     */
    private int mLastOrientation;
    private long mSessionID;
    private boolean isComming = false;

    private String remoteUserName;
    
    /**
     * Static, so every session shares it; starting at -1 makes the first applied rotation count as
     * a change in the orientation listener.
     */
    private static int mLastRotation = -1;

    public Context getContext() {
        return mContext;
    }

    /**
     * Leaves mAvSession null, and only the id constructor assigns a session, so the guarded
     * methods here return their defaults such as false, 0 or null.
     */
    public LocalCallSession(Context c) {
        initSession(c);
    }

    /**
     * Looks the session up by id and, if found, takes a reference and hands it this context;
     * releaseSession undoes both. When no session has this id, mAvSession stays null.
     */
    public LocalCallSession(Context c, long sessionId) {
        initSession(c);
        mSessionID = sessionId;
        mAvSession = NgnAVSession.getSession(mSessionID);
        if (mAvSession != null) {
            mAvSession.incRef();
            mAvSession.setContext(mContext);
        }
    }

    private void initSession(Context c) {
        mContext = c;
        // Needs the engine singleton, because its configuration service is read right away.
        mEngine = NgnEngine.getInstance();
        mSendDeviceInfo = mEngine.getConfigurationService().getBoolean(
                NgnConfigurationEntry.GENERAL_SEND_DEVICE_INFO, false);
    }

    /**
     * Only stores the id; it neither looks up nor replaces the wrapped session.
     */
    public void setSessionID(long sid) {
        mSessionID = sid;
    }

    public long getSessionID() {
        return mSessionID;
    }
    
    public boolean isComming() {
        return isComming;
    }

    public void setIsComming(boolean incoming) {
        isComming = incoming;
    }

    public String getRemoteUserName() {
        return remoteUserName;
    }

    public void setRemoteUserName(String remoteUserName) {
        this.remoteUserName = remoteUserName;
    }

    /**
     * Reads straight from the wrapped session with no null guard, so a session must have been
     * found by the id constructor and not yet released.
     */
    public NgnMediaType getMediaType() {
        return mAvSession.getMediaType();
    }

    public void setCallType(int type) {
        mAvSession.setCallType(type);
    }

    public NgnMediaType getCallMediaType() {
        return mAvSession.getMediaType();
    }

    /**
     * Maps an ordinal to a status without storing it; with the 12 constants, 0 through 11 are
     * accepted, while -1 or 12 throw IndexOutOfBoundsException.
     */
    public LOCAL_CALL_STATUS connectStaus(int resultFlag) {
        if (resultFlag < 0 || resultFlag >= LOCAL_CALL_STATUS.values().length) {
            throw new IndexOutOfBoundsException("Invalid ordinal");
        }
        return LOCAL_CALL_STATUS.values()[resultFlag];
    }

    public LOCAL_CALL_STATUS getStatus() {
        return mLocalConnectStatus;
    }

    /**
     * The status is written and listeners run on the caller's thread while the list lock is held.
     * Listeners are called from a copy of the list, so one may register or unregister from inside
     * onSessionStateChange.
     */
    public void setStatus(LOCAL_CALL_STATUS status) {
        synchronized (mLocalSessionCallbackList) {
            mLocalConnectStatus = status;
            // The lock is reentrant, so notifyListener can take it again on the same thread.
            notifyListener(this);
        }
    }

    private void notifyListener(Object e) {
        synchronized (mLocalSessionCallbackList) {
            for (LocalSessionCallback lsc : new LinkedList<LocalSessionCallback>(mLocalSessionCallbackList)) {
                lsc.onSessionStateChange(mLocalConnectStatus, e);
            }
        }
    }

    public void registerCallback(LocalSessionCallback l) {
        synchronized (mLocalSessionCallbackList) {
            // Duplicates, compared with equals, are ignored, so each callback is notified once per
            // change.
            if (!mLocalSessionCallbackList.contains(l)) {
                mLocalSessionCallbackList.add(l);
            }
        }
    }

    public void unRegisterCallback(LocalSessionCallback l) {
        synchronized (mLocalSessionCallbackList) {
            if (mLocalSessionCallbackList.contains(l)) {
                mLocalSessionCallbackList.remove(l);
            }
        }
    }

    /**
     * Reads the size without taking the list lock.
     */
    public int getCallbackListSize() {
        return mLocalSessionCallbackList.size();
    }

    /**
     * Sets CALL_CONNECTING and runs the callbacks before the accept is sent, after stopping ring
     * and ringback tones; if the session refuses, the status becomes CALL_CONNECT_FAILED. Without
     * a session it returns false and the status is left unchanged.
     */
    public boolean acceptCall() {
        boolean result = false;
        if (mAvSession != null) {
            setStatus(LOCAL_CALL_STATUS.CALL_CONNECTING);
            isComming = true;
            mEngine.getSoundService().stopRingTone();
            mEngine.getSoundService().stopRingBackTone();
            result = mAvSession.acceptCall();
            if (!result) {
                setStatus(LOCAL_CALL_STATUS.CALL_CONNECT_FAILED);
            }
        }
        return result;
    }

    /**
     * Stops both tones and asks the session to hang up; the local status is not changed here.
     */
    public boolean hangUpCall() {
        boolean result = false;
        if (mAvSession != null) {
            mEngine.getSoundService().stopRingTone();
            mEngine.getSoundService().stopRingBackTone();
            result = mAvSession.hangUpCall();
        }
        return result;
    }

    /**
     * Unlike hangUpCall, this leaves the tones alone; it also does not change the local status.
     */
    public boolean shutdownCall() {
        boolean result = false;
        if (mAvSession != null) {
            result = mAvSession.shutDownCall();
        }
        return result;
    }
    
    /**
     * Clears the context, gives back the reference taken in the id constructor and drops the
     * session, after which the guarded methods return defaults. A session must be held, as
     * mAvSession is used without a check.
     */
    public void releaseSession() {
        mAvSession.setContext(null);
        NgnAVSession.releaseSession(mAvSession);
        mAvSession = null;
    }

    /**
     * CALL_HOLD is set and the callbacks run before the hold request, and the status stays
     * CALL_HOLD whatever the request returns.
     */
    public boolean holdCall() {
        boolean result = false;
        if (mAvSession != null) {
            setStatus(LOCAL_CALL_STATUS.CALL_HOLD);
            result = mAvSession.holdCall();
        }
        return result;
    }

    /**
     * Same order as holdCall, setting CALL_CALLING before the resume request.
     */
    public boolean resumeCall() {
        boolean result = false;
        if (mAvSession != null) {
            setStatus(LOCAL_CALL_STATUS.CALL_CALLING);
            result = mAvSession.resumeCall();
        }
        return result;
    }

    public boolean isActive() {
        boolean isActive = false;
        if (mAvSession != null) {
            isActive = mAvSession.isActive();
        }

        return isActive;
    }
    
    /**
     * Stores the value in the shared mLastRotation and passes it to the session only when one
     * exists; the argument is returned unchanged either way.
     */
    public int applyCamRotation(int rotat) {
        if (mAvSession != null) {
            mLastRotation = rotat;
            mAvSession.setRotation(rotat);
        }

        return rotat;
    }

    /**
     * Asks the session for a rotation compensated for the chosen camera and applies it; returns 0
     * when there is no session.
     */
    public int setRotation(boolean frontCamera) {
        int rotat = 0;
        if (mAvSession != null) {
            rotat = mAvSession.compensCamRotation(frontCamera);
            rotat = applyCamRotation(rotat);
        }
        return rotat;
    }

    public void sendInfo(String content, String contentType) {
        if (mAvSession != null) {
            mAvSession.sendInfo(content, contentType);
        }
    }

    public void flahSwitch(boolean isOpen) {
        if (mAvSession != null) {
            mAvSession.flahSwitch(isOpen);
        }
    }

    public void switchVideoToAudio() {
        if (mAvSession != null) {
            mAvSession.switchVideoToAudio();
        }
    }
    
    public void switchCamera() {
        if (mAvSession != null) {
            mAvSession.toggleCamera();
        }
    }

    /**
     * Without a session it returns the current time, so the time elapsed since the last decoded
     * frame comes out as about zero.
     */
    public long getLastDecodedFrameTime() {
        long millis = 0;
        if (mAvSession == null) {
            millis = System.currentTimeMillis();
        } else {
            millis = mAvSession.getLastDecodedFrameTime();
        }

        return millis;
    }
    
    public boolean onVolumeChanged(boolean bDown) {
        boolean consumed = false;
        if (mAvSession != null) {
            consumed = mAvSession.onVolumeChanged(bDown);
        }
        return consumed;
    }

    /**
     * Toggles rather than sets: reads the microphone mute state, writes its opposite and returns
     * the new state, so an unmuted microphone becomes muted and true is returned. Returns false
     * without a session.
     */
    public boolean setMute() {
        boolean result = false;
        boolean isMute = false;
        if (mAvSession != null) {
            isMute = mAvSession.isMicrophoneMute();
            mAvSession.setMicrophoneMute(!isMute);
            result = !isMute;
        }
        
        return result;
    }

    /**
     * Returns the speaker state read back after the request, not the requested value.
     */
    public boolean setSpeakerphoneOn() {
        boolean result = false;
        if (mAvSession != null) {
            mAvSession.setSpeakerphoneOn(true);
            result = mAvSession.isSpeakerOn();
        }
        return result;
    }

    /**
     * Returns the speaker state read after the toggle, or false without a session.
     */
    public boolean toggleSpeakerphone() {
        boolean result = false;
        if (mAvSession != null) {
            mAvSession.toggleSpeakerphone();
            result = mAvSession.isSpeakerOn();
        }
        return result;
    }

    public boolean getSpeakerphoneOn() {
        boolean isOn = false;
        if (mAvSession != null) {
            isOn = mAvSession.isSpeakerOn();
        }
        return isOn;
    }

    public void pushBlankPacket() {
        if (mAvSession != null) {
            mAvSession.pushBlankPacket();
        }
    }

    /**
     * Turns on video sending before starting the local preview. The view is removed from any
     * earlier parent because Android refuses to add a view that already has one. Any exception is
     * swallowed, so the result can be null.
     */
    public View produceView() {
        View localPreview = null;
        if (mAvSession != null) {
            try {
                mAvSession.setSendingVideo(true);

                localPreview = mAvSession.startVideoProducerPreview();
                if (localPreview != null) {
                    ViewParent viewParent = localPreview.getParent();
                    if (viewParent != null) {
                        if (viewParent instanceof ViewGroup) {
                            ((ViewGroup) viewParent).removeView(localPreview);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return localPreview;
    }

    /**
     * Works like produceView for the remote video, but does not change video sending and lets
     * exceptions propagate.
     */
    public View consumeView() {
        View consumeView = null;
        if (mAvSession != null) {
            consumeView = mAvSession.startVideoConsumerPreview();

            if (consumeView != null) {
                ViewParent viewParent = consumeView.getParent();
                if (viewParent != null) {
                    if (viewParent instanceof ViewGroup) {
                        ((ViewGroup) viewParent).removeView(consumeView);
                    }
                }
            }
        }
        return consumeView;
    }

    /**
     * Each call replaces mListener, and the enable and disable methods reach only the latest
     * listener.
     */
    public OrientationEventListener setOrientationEventListener(final Context activity,
            final LocalCallSession session) {

        // When session is null it returns null and leaves mListener as it was. The new listener is
        // not enabled here: enableSensorListener must be called afterwards.
        OrientationEventListener listener = null;
        {
            if (session != null) {
                mListener = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL) {
                    @Override
                    public void onOrientationChanged(int orientation) {
                        // Any exception in the callback is swallowed and that reading is dropped.
                        try {
                            // only react near the four main orientations
                            if ((orientation > 345 || orientation < 15) ||
                                    (orientation > 75 && orientation < 105) ||
                                    (orientation > 165 && orientation < 195) ||
                                    (orientation > 255 && orientation < 285)) {
                                // Each window is about 30 degrees wide around 0, 90, 180 or 270:
                                // readings of 350 and 10 pass, while 30 and 120 are ignored.
                                if (session != null) {
                                    // setRotation records the new value: compare with the old one
                                    int lastRotation = mLastRotation;
                                    // The front-camera compensation is always requested here.
                                    int rotation = session.setRotation(true);
                                    if (rotation != lastRotation) {
                                        session.applyCamRotation(rotation);
                                        // Orientation info goes out only when the setting was on
                                        // at construction and the rotation changed.
                                        if (mSendDeviceInfo) {
                                            if (session != null) {
                                                Configuration conf = activity.getResources().getConfiguration();
                                                // Compares the activity's Configuration orientation,
                                                // not the sensor angle, and sends only when it
                                                // differs from the last value seen.
                                                if (conf.orientation != mLastOrientation) {
                                                    mLastOrientation = conf.orientation;
                                                    // Any other orientation value is recorded but sends
                                                    // nothing.
                                                    switch (mLastOrientation) {
                                                        case Configuration.ORIENTATION_PORTRAIT:
                                                            session.sendInfo(
                                                                    "orientation:portrait\r\nlang:fr-FR\r\n",
                                                                    "doubango/device-info");
                                                            break;
                                                        case Configuration.ORIENTATION_LANDSCAPE:
                                                            session.sendInfo(
                                                                    "orientation:landscape\r\nlang:fr-FR\r\n",
                                                                    "doubango/device-info");
                                                            break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                };
                listener = mListener;
            }
        }
        return listener;
    }

    /**
     * Does nothing when no listener was created or the device cannot detect orientation.
     */
    public void enableSensorListener() {
        if (mListener != null && mListener.canDetectOrientation()) {
            mListener.enable();
        }
    }

    public void disableSensorListener() {
        if (mListener != null && mListener.canDetectOrientation()) {
            mListener.disable();
        }
    }

}
