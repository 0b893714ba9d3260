package com.ralvalor.ngn.manager;

import android.view.View;

import com.ralvalor.ngn.model.CALL_TYPE;

/**
 * Call control addressed by a call session string. Every per-call method takes that string, so a
 * caller must keep the one belonging to the call it placed or answered. getProduceView gives the
 * local view and getConsumeView the remote view, as their briefs state. A SessionCallback added
 * with registerCallback is taken out again by passing the same instance to unRegisterCallback.
 * makeCall returns CALL_SUCCESS or one of the codes below.
 */
public interface ICallManager {
    
    /**
     * flag define
     */
    public static final int CALL_SUCCESS               = 0;
    /**
     * Every failure code is negative and CALL_SUCCESS is zero, so a caller can treat any result
     * below zero as a refused call. Keep new codes negative and distinct, because the returned
     * value alone tells the caller which case occurred.
     */
    public static final int CALL_FAILED_FOR_NORMAL     = -1;
    public static final int CALL_FAILED_FOR_CALLING    = -2;
    /**
     * Named to match NETWORK_STATUS_CONNECTED_BUT_NET_DELAY_HIGH in NetworkManager.
     */
    public static final int CALL_FAILED_FOR_DELAY_HIGH = -3;
    /**
     * The 2G, 3G and 4G codes, -4, -5 and -6, follow the same order as
     * NETWORK_STATUS_CONNECTED_2G, _3G and _4G in NetworkManager.
     */
    public static final int CALL_FAILED_FOR_2G         = -4;
    public static final int CALL_FAILED_FOR_3G         = -5;
    public static final int CALL_FAILED_FOR_4G         = -6;

    /*************************************************************************
     * funName : registerCallback
     * --------------
     * param:
     * [1] SessionCallback
     * return : void
     * --------------
     * brief: registerCallback
     *************************************************************************/
    public void registerCallback(SessionCallback callback);

    /*************************************************************************
     * funName : unRegisterCallback
     * --------------
     * param:
     * [1] SessionCallback
     * return : void
     * --------------
     * brief: remove the callback from list
     *************************************************************************/
    public void unRegisterCallback(SessionCallback callback);

    /*************************************************************************
     * funName : makeCall
     * --------------
     * param:
     * [1] phone number
     * [2] callType
     * return : int errorCode(返回状态码):
     * --------------
     * brief: make call
     *************************************************************************/
    public int makeCall(String curPhone, CALL_TYPE callType);

    /*************************************************************************
     * funName : getProduceView
     * --------------
     * param:
     * [1] callSession
     * return : View
     * --------------
     * brief: get localView
     *************************************************************************/
    public View getProduceView(String callSession);

    /*************************************************************************
     * funName : getConsumeView
     * --------------
     * param:
     * [1] callSession
     * return : View
     * --------------
     * brief: get remoteView
     *************************************************************************/
    public View getConsumeView(String callSession);

    /*************************************************************************
     * funName : holdCall
     * --------------
     * param:
     * [1] callSession
     * return : void
     * --------------
     * brief: holdCall
     *************************************************************************/
    public void holdCall(String callSession);

    /*************************************************************************
     * funName : resumeCall
     * --------------
     * param:
     * [1] callSession
     * return : void
     * --------------
     * brief: resumeCall
     *************************************************************************/
    public void resumeCall(String callSession);

    /*************************************************************************
     * funName : accept
     * --------------
     * param:
     * [1] callSession
     * return : boolean
     * --------------
     * brief: accept
     *************************************************************************/
    public boolean accept(String callSession);

    /*************************************************************************
     * funName : hangup
     * --------------
     * param:
     * [1] callSession
     * return : boolean
     * --------------
     * brief: hangup
     *************************************************************************/
    public boolean hangup(String callSession);

    /*************************************************************************
     * funName : getSpeakerphoneOn
     * --------------
     * param:
     * [1] callSession
     * return : boolean
     * --------------
     * brief: retrieve device's speakerphone's state
     *************************************************************************/
    public boolean getSpeakerphoneOn(String callSession);

    /*************************************************************************
     * funName : toggleSpeakerphone
     * --------------
     * param:
     * [1] callSession
     * return : boolean
     * --------------
     * brief: toggle device's speakerphone
     *************************************************************************/
    public boolean toggleSpeakerphone(String callSession);

    /*************************************************************************
     * funName : muteSwitch
     * --------------
     * param:
     * [1] callSession
     * [2] boolean isMute
     * return : boolean
     * --------------
     * brief: muteSwitch
     *************************************************************************/
    public boolean muteSwitch(String callSession, boolean isMute);

    /*************************************************************************
     * funName : changeVideo2Audio
     * --------------
     * param:
     * [1] sessionId
     * return : void
     * --------------
     * brief: video's call turn to audio's call
     *************************************************************************/
    public void changeVideo2Audio(String sessionId);

    /*************************************************************************
     * funName : flashSwitch
     * --------------
     * param:
     * [1] callSession
     * [2] boolean isOpen
     * return : boolean
     * --------------
     * brief: flashSwitch
     *************************************************************************/
    public boolean flashSwitch(String callSession, boolean isOpen);

    /*************************************************************************
     * funName : toggleCamera
     * --------------
     * param:
     * [1] callSession
     * return : void
     * --------------
     * brief: toggleCamera
     *************************************************************************/
    public void toggleCamera(String callSession);

    
}
