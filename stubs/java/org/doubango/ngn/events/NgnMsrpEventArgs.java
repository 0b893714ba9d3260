// Stand-in for the doubango NGN MSRP (file/chat session) event: only its broadcast action; the
// stand-in stack has no MSRP sessions, so none is ever made or posted.
package org.doubango.ngn.events;

public abstract class NgnMsrpEventArgs extends NgnEventArgs {

	public static final String ACTION_MSRP_EVENT = "org.doubango.ngn.events.ACTION_MSRP_EVENT";
}
