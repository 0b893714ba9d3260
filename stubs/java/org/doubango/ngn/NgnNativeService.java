// Stand-in for the doubango NGN native service: a plain started (not bound) Android service.
package org.doubango.ngn;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class NgnNativeService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
