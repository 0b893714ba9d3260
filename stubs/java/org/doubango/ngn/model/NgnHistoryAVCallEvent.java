// Stand-in for the doubango NGN audio/video call history entry: one call, plus the filter that
// picks such entries out of the history.
package org.doubango.ngn.model;

import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.utils.NgnPredicate;

public class NgnHistoryAVCallEvent extends NgnHistoryEvent {

	public NgnHistoryAVCallEvent(NgnMediaType mediaType, String remoteParty, long startTime) {
		super(mediaType, remoteParty, startTime);
	}

	public static class HistoryEventAVFilter implements NgnPredicate<NgnHistoryEvent> {
		public boolean apply(NgnHistoryEvent event) {
			return event instanceof NgnHistoryAVCallEvent;
		}
	}
}
