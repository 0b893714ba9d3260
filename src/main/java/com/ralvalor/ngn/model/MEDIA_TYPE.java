package com.ralvalor.ngn.model;

/**
 * In setSampleRate, any type other than AUDIO uses the requested level.
 */
public enum MEDIA_TYPE {
	MEDIA_TYPE_AUDIO, // only audio
	MEDIA_TYPE_VIDEO, // video
}
