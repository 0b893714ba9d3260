// Stand-in for the doubango NGN audio/video call session: call state, kept by id, with the call
// events (INPROGRESS, RINGING, CONNECTED, TERMINATED, INCOMING) posted as the peer answers; local
// speaker, microphone, camera and video settings. No media flows, so no frame is ever decoded and
// the video views stay blank.
package org.doubango.ngn.sip;

import android.content.Context;
import android.media.AudioManager;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

import org.doubango.ngn.NgnApplication;
import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.events.NgnInviteEventArgs;
import org.doubango.ngn.events.NgnInviteEventTypes;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.media.NgnProxyAudioProducer;
import org.doubango.ngn.model.NgnHistoryAVCallEvent;
import org.doubango.ngn.services.impl.NgnSipService;
import org.doubango.ngn.utils.NgnUriUtils;

public class NgnAVSession {

	private static final Map<Long, NgnAVSession> SESSIONS = new HashMap<Long, NgnAVSession>();
	private static long sLastId;

	private final long mId;
	private final NgnSipStack mStack;
	private final long mStartTime = System.currentTimeMillis();
	private NgnMediaType mMediaType;
	private NgnInviteEventTypes mState;
	private String mRemotePartyUri;
	private int mCallType;
	private int mRefCount;
	private Context mContext;
	private boolean mSpeakerOn;
	private boolean mMicrophoneMute;
	private boolean mSendingVideo;
	private boolean mFrontCamera = true;
	private boolean mFlashOn;
	private boolean mHeld;
	private int mRotation;
	private View mProducerView;
	private View mConsumerView;

	private NgnAVSession(NgnSipStack stack, NgnMediaType mediaType) {
		mStack = stack;
		mMediaType = mediaType;
		synchronized (SESSIONS) {
			mId = ++sLastId;
			SESSIONS.put(mId, this);
		}
	}

	public static NgnAVSession createOutgoingSession(NgnSipStack stack, NgnMediaType mediaType) {
		return new NgnAVSession(stack, mediaType);
	}

	/**
	 * A call from the peer: posts INCOMING, whose name is the caller's URI.
	 */
	public static NgnAVSession createIncomingSession(NgnSipStack stack, NgnMediaType mediaType, String remotePartyUri) {
		NgnAVSession session = new NgnAVSession(stack, mediaType);
		session.mRemotePartyUri = remotePartyUri;
		session.post(NgnInviteEventTypes.INCOMING, null);
		return session;
	}

	public static NgnAVSession getSession(long id) {
		synchronized (SESSIONS) {
			return SESSIONS.get(id);
		}
	}

	/**
	 * Drops one reference; the session is forgotten when none is left.
	 */
	public static void releaseSession(NgnAVSession session) {
		synchronized (SESSIONS) {
			if (session != null && --session.mRefCount <= 0) {
				SESSIONS.remove(session.mId);
			}
		}
	}

	public void incRef() {
		synchronized (SESSIONS) {
			mRefCount++;
		}
	}

	public static void setUseWebRtcNetEq(boolean use) {
		NgnProxyAudioProducer.USE_WEBRTC_NET_EQ = use;
	}

	public long getId() {
		return mId;
	}

	public synchronized NgnMediaType getMediaType() {
		return mMediaType;
	}

	public synchronized void setRemotePartyUri(String uri) {
		mRemotePartyUri = uri;
	}

	public synchronized void setCallType(int type) {
		mCallType = type;
	}

	public synchronized void setContext(Context context) {
		mContext = context;
	}

	private Context context() {
		return mContext != null ? mContext : NgnApplication.getAppContext();
	}

	private void post(NgnInviteEventTypes type, String phrase) {
		mState = type;
		new NgnInviteEventArgs(mId, type, mMediaType, phrase,
				type == NgnInviteEventTypes.INCOMING ? mRemotePartyUri : null)
				.post(NgnInviteEventArgs.ACTION_INVITE_EVENT, null);
	}

	/**
	 * Sends the INVITE: INPROGRESS and RINGING, then CONNECTED when the peer answers, or TERMINATED
	 * with NgnSipService.peerRejectPhrase. false if the session was used already or the device is
	 * not registered.
	 */
	public synchronized boolean makeCall(String remotePartyUri) {
		if (mState != null || remotePartyUri == null || mStack == null
				|| !NgnEngine.getInstance().getSipService().isRegistered()) {
			return false;
		}
		mRemotePartyUri = remotePartyUri;
		post(NgnInviteEventTypes.INPROGRESS, null);
		post(NgnInviteEventTypes.RINGING, null);
		String reject = NgnSipService.peerRejectPhrase;
		if (reject == null) {
			post(NgnInviteEventTypes.CONNECTED, null);
		} else {
			terminate(reject);
		}
		return true;
	}

	/**
	 * Answers an incoming call.
	 */
	public synchronized boolean acceptCall() {
		if (mState != NgnInviteEventTypes.INCOMING) {
			return false;
		}
		post(NgnInviteEventTypes.CONNECTED, null);
		return true;
	}

	public boolean hangUpCall() {
		return terminate("Call Terminated");
	}

	public boolean shutDownCall() {
		return terminate("Call Terminated");
	}

	/**
	 * Ends the call (TERMINATED) and records it in the history. false when it is not active.
	 */
	private synchronized boolean terminate(String phrase) {
		if (!isActive()) {
			return false;
		}
		post(NgnInviteEventTypes.TERMINATED, phrase);
		NgnEngine.getInstance().getHistoryService().getObservableEvents().add(
				new NgnHistoryAVCallEvent(mMediaType, NgnUriUtils.getUserName(mRemotePartyUri), mStartTime));
		return true;
	}

	public synchronized boolean isActive() {
		return mState != null && mState != NgnInviteEventTypes.TERMINATED;
	}

	public synchronized boolean holdCall() {
		mHeld = isActive();
		return mHeld;
	}

	public synchronized boolean resumeCall() {
		boolean wasHeld = mHeld && isActive();
		mHeld = false;
		return wasHeld;
	}

	public synchronized void setRotation(int rotation) {
		mRotation = rotation;
	}

	/**
	 * The rotation, in degrees, that turns camera frames upright for the current display rotation;
	 * the front camera is mirrored.
	 */
	public int compensCamRotation(boolean frontCamera) {
		WindowManager wm = (WindowManager) context().getSystemService(Context.WINDOW_SERVICE);
		int degrees = wm.getDefaultDisplay().getRotation() * 90;
		return frontCamera ? (360 - degrees) % 360 : degrees;
	}

	/**
	 * The peer takes the INFO while the call is active.
	 */
	public boolean sendInfo(String content, String contentType) {
		return isActive();
	}

	public synchronized void flahSwitch(boolean on) {
		mFlashOn = on;
	}

	public synchronized void switchVideoToAudio() {
		mMediaType = NgnMediaType.Audio;
		mSendingVideo = false;
	}

	public synchronized void toggleCamera() {
		mFrontCamera = !mFrontCamera;
	}

	/**
	 * No media flows through the stand-in, so no frame has been decoded: 0.
	 */
	public long getLastDecodedFrameTime() {
		return 0;
	}

	/**
	 * Steps the in-call volume down or up.
	 */
	public boolean onVolumeChanged(boolean down) {
		AudioManager am = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
		am.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
				down ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE, 0);
		return true;
	}

	public synchronized boolean isMicrophoneMute() {
		return mMicrophoneMute;
	}

	public synchronized void setMicrophoneMute(boolean mute) {
		mMicrophoneMute = mute;
	}

	public synchronized boolean isSpeakerOn() {
		return mSpeakerOn;
	}

	public synchronized void setSpeakerphoneOn(boolean on) {
		mSpeakerOn = on;
	}

	public synchronized void toggleSpeakerphone() {
		mSpeakerOn = !mSpeakerOn;
	}

	/**
	 * No media stream exists, so there is nothing to push a packet into.
	 */
	public void pushBlankPacket() {
	}

	public synchronized void setSendingVideo(boolean sending) {
		mSendingVideo = sending;
	}

	/**
	 * The local preview surface of a video call (blank: there is no camera); null for audio.
	 */
	public synchronized View startVideoProducerPreview() {
		if (mProducerView == null && NgnMediaType.isVideoType(mMediaType)) {
			mProducerView = new SurfaceView(context());
		}
		return NgnMediaType.isVideoType(mMediaType) ? mProducerView : null;
	}

	/**
	 * The remote video surface of a video call (blank: no frames arrive); null for audio.
	 */
	public synchronized View startVideoConsumerPreview() {
		if (mConsumerView == null && NgnMediaType.isVideoType(mMediaType)) {
			mConsumerView = new SurfaceView(context());
		}
		return NgnMediaType.isVideoType(mMediaType) ? mConsumerView : null;
	}
}
