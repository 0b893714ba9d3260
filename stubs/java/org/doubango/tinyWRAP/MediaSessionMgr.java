// Stand-in for the doubango media session manager: the defaults new media sessions start with.
package org.doubango.tinyWRAP;

public class MediaSessionMgr {

	private static tmedia_pref_video_size_t sPrefVideoSize = tmedia_pref_video_size_t.tmedia_pref_video_size_hvga;
	private static int sVideoMotionRank = 2;

	public static synchronized boolean defaultsSetPrefVideoSize(tmedia_pref_video_size_t size) {
		sPrefVideoSize = size;
		return true;
	}

	/**
	 * 1 low, 2 medium, 3 high, 4 ultra.
	 */
	public static synchronized boolean defaultsSetVideoMotionRank(int rank) {
		if (rank < 1 || rank > 4) {
			return false;
		}
		sVideoMotionRank = rank;
		return true;
	}
}
