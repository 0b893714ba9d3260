// Stand-in for the doubango media layer's video size enum: the preferred sizes.
package org.doubango.tinyWRAP;

public enum tmedia_pref_video_size_t {
	tmedia_pref_video_size_hvga,
	tmedia_pref_video_size_720p
}
