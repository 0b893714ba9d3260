// Stand-in for the doubango NGN call event: a state change of the audio/video session with the
// given id. The name is the caller's SIP URI and is carried on INCOMING only.
package org.doubango.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

import org.doubango.ngn.media.NgnMediaType;

public class NgnInviteEventArgs extends NgnEventArgs {

	public static final String ACTION_INVITE_EVENT = "org.doubango.ngn.events.ACTION_INVITE_EVENT";

	private final long mSessionId;
	private final NgnInviteEventTypes mType;
	private final NgnMediaType mMediaType;
	private final String mPhrase;
	private final String mName;

	public NgnInviteEventArgs(long sessionId, NgnInviteEventTypes type, NgnMediaType mediaType,
			String phrase, String name) {
		mSessionId = sessionId;
		mType = type;
		mMediaType = mediaType;
		mPhrase = phrase;
		mName = name;
	}

	public long getSessionId() {
		return mSessionId;
	}

	public NgnInviteEventTypes getEventType() {
		return mType;
	}

	public NgnMediaType getMediaType() {
		return mMediaType;
	}

	public String getPhrase() {
		return mPhrase;
	}

	public String getName() {
		return mName;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(mSessionId);
		out.writeString(mType.name());
		out.writeString(mMediaType.name());
		out.writeString(mPhrase);
		out.writeString(mName);
	}

	public static final Parcelable.Creator<NgnInviteEventArgs> CREATOR =
			new Parcelable.Creator<NgnInviteEventArgs>() {
		public NgnInviteEventArgs createFromParcel(Parcel in) {
			return new NgnInviteEventArgs(in.readLong(), NgnInviteEventTypes.valueOf(in.readString()),
					NgnMediaType.valueOf(in.readString()), in.readString(), in.readString());
		}

		public NgnInviteEventArgs[] newArray(int size) {
			return new NgnInviteEventArgs[size];
		}
	};
}
