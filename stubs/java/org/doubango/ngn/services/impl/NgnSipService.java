// Stand-in for the doubango NGN SIP service: the service together with the network peer it talks
// to. The peer lives in this process: nothing is sent to any address (the configured server host
// is only a setting). It accepts every REGISTER unless peerRefusesRegistration is set, answers
// every outgoing call unless peerRejectPhrase is set, keeps the messages it is sent, and a test
// can make it call the device, hang up, or send the device a message.
package org.doubango.ngn.services.impl;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.events.NgnMessagingEventArgs;
import org.doubango.ngn.events.NgnMessagingEventTypes;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnRegistrationSession;
import org.doubango.ngn.sip.NgnSipStack;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.ngn.utils.NgnStringUtils;
import org.doubango.ngn.utils.NgnUriUtils;

public class NgnSipService implements INgnSipService {

	/**
	 * While true the peer answers REGISTER with "Forbidden" (REGISTRATION_NOK).
	 */
	public static volatile boolean peerRefusesRegistration;

	/**
	 * When set, the peer ends each outgoing call with this reason phrase (e.g. "Decline",
	 * "Temporarily Unavailable") instead of answering it.
	 */
	public static volatile String peerRejectPhrase;

	/**
	 * Texts of the instant messages the peer has received from the device, oldest first.
	 */
	public static final List<String> peerInbox = Collections.synchronizedList(new ArrayList<String>());

	private NgnSipStack mSipStack;
	private NgnRegistrationSession mRegSession;

	public synchronized boolean isRegistered() {
		return mRegSession != null && mRegSession.isConnected();
	}

	public synchronized NgnSipStack getSipStack() {
		return mSipStack;
	}

	/**
	 * Stops the stack; its registration is dropped without an event.
	 */
	public synchronized boolean stopStack() {
		if (mSipStack != null) {
			mSipStack.setState(NgnSipStack.STACK_STATE.STOPPED);
		}
		mRegSession = null;
		return true;
	}

	/**
	 * Starts a stack if none is running and sends REGISTER for the configured identity. false when
	 * no identity (IDENTITY_IMPU) is configured.
	 */
	public synchronized boolean register(Context context) {
		String impu = NgnEngine.getInstance().getConfigurationService()
				.getString(NgnConfigurationEntry.IDENTITY_IMPU, null);
		if (NgnStringUtils.isNullOrEmpty(impu)) {
			return false;
		}
		if (mSipStack == null || mSipStack.getState() != NgnSipStack.STACK_STATE.STARTED) {
			mSipStack = new NgnSipStack();
			mSipStack.setState(NgnSipStack.STACK_STATE.STARTED);
			mRegSession = null;
		}
		if (mRegSession == null) {
			mRegSession = new NgnRegistrationSession(mSipStack);
		}
		return mRegSession.register();
	}

	public synchronized boolean unRegister() {
		return mRegSession != null && mRegSession.unregister();
	}

	public synchronized NgnRegistrationSession getRegSession() {
		return mRegSession;
	}

	private static NgnSipService sip() {
		return (NgnSipService) NgnEngine.getInstance().getSipService();
	}

	/**
	 * The peer calls the device from number. Returns the id of the new session, or -1 when the
	 * device is not registered.
	 */
	public static long simulateIncomingCall(String number, NgnMediaType mediaType) {
		if (!sip().isRegistered()) {
			return -1;
		}
		return NgnAVSession.createIncomingSession(sip().getSipStack(), mediaType,
				NgnUriUtils.makeValidSipUri(number)).getId();
	}

	/**
	 * The peer hangs up the call with the given session id. false when no such call is active.
	 */
	public static boolean simulatePeerHangup(long sessionId) {
		NgnAVSession session = NgnAVSession.getSession(sessionId);
		return session != null && session.hangUpCall();
	}

	/**
	 * The peer sends text to the device from number. false when the device is not registered.
	 */
	public static boolean simulateIncomingMessage(String number, String text) {
		if (!sip().isRegistered()) {
			return false;
		}
		new NgnMessagingEventArgs(NgnMessagingEventTypes.INCOMING, text.getBytes()).post(
				NgnMessagingEventArgs.ACTION_MESSAGING_EVENT, NgnUriUtils.makeValidSipUri(number));
		return true;
	}
}
