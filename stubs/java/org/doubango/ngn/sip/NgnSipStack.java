// Stand-in for the doubango NGN SIP stack: its run state. It resolves no names.
package org.doubango.ngn.sip;

public class NgnSipStack {

	public enum STACK_STATE {
		NONE,
		STARTED,
		STOPPED
	}

	private STACK_STATE mState = STACK_STATE.NONE;

	public synchronized STACK_STATE getState() {
		return mState;
	}

	public synchronized void setState(STACK_STATE state) {
		mState = state;
	}

	/**
	 * ENUM lookup of an E.164 number. The stand-in makes no DNS queries, so nothing resolves: null.
	 */
	public String dnsENUM(String service, String e164num, String domain) {
		return null;
	}
}
