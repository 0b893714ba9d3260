/*
 * Selects which basic setting a value passed to setBasicInfo applies to.
 */
package com.ralvalor.ngn.model;

public enum BASIC_INFO_TYPE {
	BASIC_INFO_IP,
	BASIC_INFO_PORT,
	BASIC_INFO_DOMAIN,
}
