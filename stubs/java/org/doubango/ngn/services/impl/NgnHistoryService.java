// Stand-in for the doubango NGN history service: the calls of this process, kept in memory (each
// audio/video session adds one entry when it ends).
package org.doubango.ngn.services.impl;

import org.doubango.ngn.model.NgnHistoryEvent;
import org.doubango.ngn.services.INgnHistoryService;
import org.doubango.ngn.utils.NgnObservableList;

public class NgnHistoryService implements INgnHistoryService {

	private final NgnObservableList<NgnHistoryEvent> mEvents = new NgnObservableList<NgnHistoryEvent>();

	/**
	 * The history is held in memory only, so it is always loaded.
	 */
	public boolean load() {
		return true;
	}

	public NgnObservableList<NgnHistoryEvent> getObservableEvents() {
		return mEvents;
	}
}
