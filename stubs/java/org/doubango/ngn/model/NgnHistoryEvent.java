// Stand-in for the doubango NGN history entry: what was exchanged with whom, and when.
package org.doubango.ngn.model;

import org.doubango.ngn.media.NgnMediaType;

public abstract class NgnHistoryEvent {

	private final NgnMediaType mMediaType;
	private final String mDisplayName;
	private final long mStartTime;

	protected NgnHistoryEvent(NgnMediaType mediaType, String displayName, long startTime) {
		mMediaType = mediaType;
		mDisplayName = displayName;
		mStartTime = startTime;
	}

	public NgnMediaType getMediaType() {
		return mMediaType;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	/**
	 * Milliseconds since the epoch.
	 */
	public long getStartTime() {
		return mStartTime;
	}
}
