// Stand-in for the Baidu push client: it records the app key and the notification builders it is
// given; no push server exists here, so no message ever arrives.
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.SparseArray;

public class PushManager {

	private static String sApiKey;
	private static final SparseArray<CustomPushNotificationBuilder> sBuilders =
			new SparseArray<CustomPushNotificationBuilder>();

	public static synchronized void startWork(Context context, int loginType, String apiKey) {
		sApiKey = apiKey;
	}

	public static synchronized void setNotificationBuilder(Context context, int id,
			CustomPushNotificationBuilder builder) {
		sBuilders.put(id, builder);
	}
}
