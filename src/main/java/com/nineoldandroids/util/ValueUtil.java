package com.nineoldandroids.util;

import com.ixnonia.app.view.NameIDBean;

import java.util.ArrayList;

/**
 * Fixed choice lists for the profile pickers.
 */
public class ValueUtil {

	/**
	 * 男 with id "0" and 女 with id "1", the values UserBasicInfo.userGender takes.
	 */
	public static ArrayList<NameIDBean> getSexTypeList() {
		ArrayList<NameIDBean> list = new ArrayList<NameIDBean>();
		list.add(new NameIDBean("男", "0"));
		list.add(new NameIDBean("女", "1"));
		return list;
	}
}
