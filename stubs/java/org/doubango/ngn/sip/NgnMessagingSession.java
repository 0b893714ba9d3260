// Stand-in for the doubango NGN instant-message session: a text sent through it reaches the peer
// (NgnSipService.peerInbox).
package org.doubango.ngn.sip;

import org.doubango.ngn.services.impl.NgnSipService;

public class NgnMessagingSession {

	private final NgnSipStack mStack;
	private final String mRemotePartyUri;
	private boolean mReleased;

	private NgnMessagingSession(NgnSipStack stack, String remotePartyUri) {
		mStack = stack;
		mRemotePartyUri = remotePartyUri;
	}

	public static NgnMessagingSession createOutgoingSession(NgnSipStack stack, String remotePartyUri) {
		return new NgnMessagingSession(stack, remotePartyUri);
	}

	public static void releaseSession(NgnMessagingSession session) {
		if (session != null) {
			session.mReleased = true;
		}
	}

	/**
	 * false when the session is released, has no remote party, or its stack is not running.
	 */
	public boolean sendTextMessage(String text) {
		if (mReleased || mRemotePartyUri == null || mStack == null
				|| mStack.getState() != NgnSipStack.STACK_STATE.STARTED) {
			return false;
		}
		NgnSipService.peerInbox.add(text);
		return true;
	}
}
