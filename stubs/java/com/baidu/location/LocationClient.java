// Stand-in for the Baidu location client: start() reports the device's last known position from
// the platform LocationManager, on the main thread, if the device has one; without a fix nothing
// is reported.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final Context mContext;
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private volatile boolean mStarted;

	public LocationClient(Context context) {
		mContext = context;
	}

	public synchronized void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public synchronized void start() {
		mStarted = true;
		Location fix = lastKnownFix();
		if (fix == null) {
			return;
		}
		final BDLocation location = new BDLocation(fix.getLatitude(), fix.getLongitude());
		final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>(mListeners);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (BDLocationListener l : listeners) {
					if (mStarted) {
						l.onReceiveLocation(location);
					}
				}
			}
		});
	}

	public synchronized void stop() {
		mStarted = false;
	}

	private Location lastKnownFix() {
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			}
		} catch (SecurityException e) {
			// no location permission: no fix
		}
		return best;
	}
}
