// Stand-in for the doubango NGN media type: what a call carries, audio or audio and video.
package org.doubango.ngn.media;

public enum NgnMediaType {
	Audio,
	AudioVideo;

	public static boolean isAudioType(NgnMediaType type) {
		return type == Audio || type == AudioVideo;
	}

	public static boolean isVideoType(NgnMediaType type) {
		return type == AudioVideo;
	}
}
