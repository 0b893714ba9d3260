// Stand-in for the doubango NGN application holder: the Context the stack posts its broadcasts
// through and keeps its settings in. Until one is set it is the running Application.
package org.doubango.ngn;

import android.content.Context;

public class NgnApplication {

	private static Context sContext;

	public static synchronized void setAppContext(Context context) {
		sContext = context;
	}

	public static synchronized Context getAppContext() {
		if (sContext == null) {
			try {
				sContext = (Context) Class.forName("android.app.ActivityThread")
						.getMethod("currentApplication").invoke(null);
			} catch (Exception e) {
				return null;
			}
		}
		return sContext;
	}
}
