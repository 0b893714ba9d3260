/*
 * Call kinds for history entries; getHistoryInfo4Event never assigns MEETING_AUDIO.
 */
package com.ralvalor.ngn.model;

public enum CALL_TYPE {
	CALL_TYPE_LIVE,
	CALL_TYPE_VIDEO,
	CALL_TYPE_AUDIO,
	CALL_TYPE_MEETING_VIDEO,
	CALL_TYPE_MEETING_AUDIO,
}
