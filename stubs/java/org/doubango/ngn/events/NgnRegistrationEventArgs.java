// Stand-in for the doubango NGN registration event: the outcome of a REGISTER or un-REGISTER with
// the server's reason phrase.
package org.doubango.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

public class NgnRegistrationEventArgs extends NgnEventArgs {

	public static final String ACTION_REGISTRATION_EVENT =
			"org.doubango.ngn.events.ACTION_REGISTRATION_EVENT";

	private final NgnRegistrationEventTypes mType;
	private final String mPhrase;

	/**
	 * Keeps only the type and phrase; doubango's registration event also carries a session id and
	 * SIP status code, which this stub neither stores nor parcels.
	 */
	public NgnRegistrationEventArgs(NgnRegistrationEventTypes type, String phrase) {
		mType = type;
		mPhrase = phrase;
	}

	public NgnRegistrationEventTypes getEventType() {
		return mType;
	}

	public String getPhrase() {
		return mPhrase;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mType.name());
		out.writeString(mPhrase);
	}

	public static final Parcelable.Creator<NgnRegistrationEventArgs> CREATOR =
			new Parcelable.Creator<NgnRegistrationEventArgs>() {
		public NgnRegistrationEventArgs createFromParcel(Parcel in) {
			return new NgnRegistrationEventArgs(NgnRegistrationEventTypes.valueOf(in.readString()), in.readString());
		}

		public NgnRegistrationEventArgs[] newArray(int size) {
			return new NgnRegistrationEventArgs[size];
		}
	};
}
