// Stand-in for the doubango NGN engine: one per process, holding the SIP, configuration, history
// and sound services.
package org.doubango.ngn;

import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.services.INgnHistoryService;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.services.impl.NgnConfigurationService;
import org.doubango.ngn.services.impl.NgnHistoryService;
import org.doubango.ngn.services.impl.NgnSipService;
import org.doubango.ngn.services.impl.NgnSoundService;

public class NgnEngine {

	private static NgnEngine sInstance;

	private final NgnSipService mSipService = new NgnSipService();
	private final NgnConfigurationService mConfigurationService = new NgnConfigurationService();
	private final NgnHistoryService mHistoryService = new NgnHistoryService();
	private final NgnSoundService mSoundService = new NgnSoundService();
	private boolean mStarted;

	public static synchronized NgnEngine getInstance() {
		if (sInstance == null) {
			sInstance = new NgnEngine();
		}
		return sInstance;
	}

	/**
	 * Only sets the started flag, unlike the doubango engine, whose start() also starts each of
	 * its services; nothing is started here.
	 */
	public synchronized boolean start() {
		mStarted = true;
		return true;
	}

	/**
	 * Stops the SIP stack (dropping its registration) and any ring tone.
	 */
	public synchronized boolean stop() {
		mSipService.stopStack();
		mSoundService.stopRingTone();
		mStarted = false;
		return true;
	}

	public synchronized boolean isStarted() {
		return mStarted;
	}

	public INgnSipService getSipService() {
		return mSipService;
	}

	public INgnConfigurationService getConfigurationService() {
		return mConfigurationService;
	}

	public INgnHistoryService getHistoryService() {
		return mHistoryService;
	}

	public NgnSoundService getSoundService() {
		return mSoundService;
	}
}
