/*
 * Quality levels that setSampleRate turns into video motion ranks 1–3.
 */
package com.ralvalor.ngn.model;

public enum MEDIA_SAMPLE_RATE
{
	/**
	 * 最低清晰度
	 */
	MEDIA_SAMPLE_RATE_LOW,

	/**
	 * 中等清晰度
	 */
	MEDIA_SAMPLE_RATE_MEDIUM,

	/**
	 * 最高清晰度
	 */
	MEDIA_SAMPLE_RATE_HIGH,

}
