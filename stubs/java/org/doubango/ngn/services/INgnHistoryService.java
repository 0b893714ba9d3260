// Stand-in for the doubango NGN history service interface: load and read the history.
package org.doubango.ngn.services;

import org.doubango.ngn.model.NgnHistoryEvent;
import org.doubango.ngn.utils.NgnObservableList;

public interface INgnHistoryService {

	boolean load();

	NgnObservableList<NgnHistoryEvent> getObservableEvents();
}
