// Stand-in for the doubango NGN instant-message event: the message body; the sender's URI travels
// in the broadcast under EXTRA_REMOTE_PARTY.
package org.doubango.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

public class NgnMessagingEventArgs extends NgnEventArgs {

	public static final String ACTION_MESSAGING_EVENT =
			"org.doubango.ngn.events.ACTION_MESSAGING_EVENT";
	public static final String EXTRA_REMOTE_PARTY = "org.doubango.ngn.events.EXTRA_REMOTE_PARTY";

	private final NgnMessagingEventTypes mType;
	private final byte[] mPayload;

	/**
	 * Keeps only the type and payload; doubango's messaging event also carries a session id,
	 * reason phrase and content type, which this stub neither stores nor parcels.
	 */
	public NgnMessagingEventArgs(NgnMessagingEventTypes type, byte[] payload) {
		mType = type;
		mPayload = payload;
	}

	public NgnMessagingEventTypes getEventType() {
		return mType;
	}

	public byte[] getPayload() {
		return mPayload;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mType.name());
		out.writeByteArray(mPayload);
	}

	public static final Parcelable.Creator<NgnMessagingEventArgs> CREATOR =
			new Parcelable.Creator<NgnMessagingEventArgs>() {
		public NgnMessagingEventArgs createFromParcel(Parcel in) {
			return new NgnMessagingEventArgs(NgnMessagingEventTypes.valueOf(in.readString()), in.createByteArray());
		}

		public NgnMessagingEventArgs[] newArray(int size) {
			return new NgnMessagingEventArgs[size];
		}
	};
}
