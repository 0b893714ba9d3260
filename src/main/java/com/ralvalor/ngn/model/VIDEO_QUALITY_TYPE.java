package com.ralvalor.ngn.model;

/**
 * HIGH_DEFINITION stores the 720p size and SMOOTH stores hvga.
 */
public enum VIDEO_QUALITY_TYPE
{
	/**
	 * 高清
	 */
	VIDEO_QULITY_HIGH_DEFINITION,//!<高清
	
	/**
	 * 流畅
	 */
	VIDEO_QULITY_SMOOTH,//!<流畅
}
