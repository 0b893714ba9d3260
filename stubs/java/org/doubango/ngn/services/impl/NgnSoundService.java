// Stand-in for the doubango NGN sound service: the ring tone is the device's default ring tone,
// played through the platform Ringtone. The stand-in plays no ring-back tone.
package org.doubango.ngn.services.impl;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;

import org.doubango.ngn.NgnApplication;

public class NgnSoundService {

	private Ringtone mRingTone;

	public synchronized void startRingTone() {
		Context context = NgnApplication.getAppContext();
		if (mRingTone == null && context != null) {
			mRingTone = RingtoneManager.getRingtone(context,
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
		}
		if (mRingTone != null && !mRingTone.isPlaying()) {
			mRingTone.play();
		}
	}

	public synchronized void stopRingTone() {
		if (mRingTone != null) {
			mRingTone.stop();
		}
	}

	/**
	 * No ring-back tone is ever started here, so there is none to stop.
	 */
	public void stopRingBackTone() {
	}
}
