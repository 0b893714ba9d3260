package com.elvono.commonUtil;

/**
 * The "head" object of a list response, as JsonAnalyze.GetHeaderInfo reads it. Every field is 0
 * until parsed.
 */
public class WebHeaderInfo {
	public int count = 0;
	public int size = 0;
	public int time = 0;
}
