// Stand-in for the doubango NGN registration session: REGISTER and un-REGISTER with the peer,
// each outcome posted as a registration event.
package org.doubango.ngn.sip;

import org.doubango.ngn.events.NgnRegistrationEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventTypes;
import org.doubango.ngn.services.impl.NgnSipService;

public class NgnRegistrationSession {

	private final NgnSipStack mStack;
	private boolean mConnected;

	public NgnRegistrationSession(NgnSipStack stack) {
		mStack = stack;
	}

	public synchronized boolean isConnected() {
		return mConnected && mStack.getState() == NgnSipStack.STACK_STATE.STARTED;
	}

	/**
	 * Posts REGISTRATION_INPROGRESS, then REGISTRATION_OK, or REGISTRATION_NOK ("Forbidden") while
	 * the peer refuses. false only when the stack is not running.
	 */
	public synchronized boolean register() {
		if (mStack.getState() != NgnSipStack.STACK_STATE.STARTED) {
			return false;
		}
		post(NgnRegistrationEventTypes.REGISTRATION_INPROGRESS, null);
		mConnected = !NgnSipService.peerRefusesRegistration;
		post(mConnected ? NgnRegistrationEventTypes.REGISTRATION_OK : NgnRegistrationEventTypes.REGISTRATION_NOK,
				mConnected ? "OK" : "Forbidden");
		return true;
	}

	public synchronized boolean unregister() {
		if (!isConnected()) {
			return false;
		}
		post(NgnRegistrationEventTypes.UNREGISTRATION_INPROGRESS, null);
		mConnected = false;
		post(NgnRegistrationEventTypes.UNREGISTRATION_OK, "OK");
		return true;
	}

	private static void post(NgnRegistrationEventTypes type, String phrase) {
		new NgnRegistrationEventArgs(type, phrase).post(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT, null);
	}
}
