// Stand-in for the doubango NGN event base: every stack event reaches the app as a broadcast that
// carries the event under EXTRA_EMBEDDED.
package org.doubango.ngn.events;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import org.doubango.ngn.NgnApplication;

public abstract class NgnEventArgs implements Parcelable {

	public static final String EXTRA_EMBEDDED = "org.doubango.ngn.events.EXTRA_EMBEDDED";

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Broadcasts this event with the given action to this app through the application context;
	 * remoteParty, when not null, goes under NgnMessagingEventArgs.EXTRA_REMOTE_PARTY.
	 */
	public void post(String action, String remoteParty) {
		Context context = NgnApplication.getAppContext();
		if (context == null) {
			return;
		}
		Intent intent = new Intent(action).setPackage(context.getPackageName());
		intent.putExtra(EXTRA_EMBEDDED, this);
		if (remoteParty != null) {
			intent.putExtra(NgnMessagingEventArgs.EXTRA_REMOTE_PARTY, remoteParty);
		}
		context.sendBroadcast(intent);
	}
}
