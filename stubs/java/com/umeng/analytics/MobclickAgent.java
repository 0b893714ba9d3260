// Stand-in for the Umeng analytics agent: nothing is collected or sent anywhere; with debug mode on,
// page and session events are written to the log.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

	public enum EScenarioType {
		E_UM_NORMAL
	}

	private static boolean sDebug;

	public static void setDebugMode(boolean debug) {
		sDebug = debug;
	}

	public static void openActivityDurationTrack(boolean track) {
		log("activity duration track " + track);
	}

	public static void setScenarioType(Context context, EScenarioType type) {
		log("scenario " + type);
	}

	public static void onPageStart(String page) {
		log("page start " + page);
	}

	public static void onPageEnd(String page) {
		log("page end " + page);
	}

	public static void onResume(Context context) {
		log("resume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		log("pause " + context.getClass().getSimpleName());
	}

	private static void log(String event) {
		if (sDebug) {
			Log.d("MobclickAgent", event);
		}
	}
}
