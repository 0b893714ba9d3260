// Stand-in for the doubango NGN call (INVITE) event types: the states of a call.
package org.doubango.ngn.events;

public enum NgnInviteEventTypes {
	INCOMING,
	INPROGRESS,
	RINGING,
	EARLY_MEDIA,
	CONNECTED,
	TERMWAIT,
	TERMINATED
}
