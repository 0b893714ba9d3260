/*
 * Plain holder for one recent-call record, filled by HistoryManager from a history event. Every
 * field is set only through its setter and stays null until then.
 */
package com.ralvalor.ngn.model;

public class HistoryInfo {
	// 呼叫类型
	private CALL_TYPE mCallType;

	// 用户ID
	private String mUserID;

	// 用户名称
	private String mUserName;

	// 用户所在部门
	private String mDepartment;

	// 媒体号码
	private String mMpNumber;

	/**
	 * Call start day as yyyy-MM-dd text, as HistoryManager formats it. It is stored as given and
	 * never parsed here.
	 */
	private String mDate;

	public CALL_TYPE getmCallType() {
		return mCallType;
	}

	public void setmCallType(CALL_TYPE mCallType) {
		this.mCallType = mCallType;
	}

	public String getmUserID() {
		return mUserID;
	}

	public void setmUserID(String mUserID) {
		this.mUserID = mUserID;
	}

	public String getmUserName() {
		return mUserName;
	}

	public void setmUserName(String mUserName) {
		this.mUserName = mUserName;
	}

	public String getmDepartment() {
		return mDepartment;
	}

	public void setmDepartment(String mDepartment) {
		this.mDepartment = mDepartment;
	}

	public String getmMpNumber() {
		return mMpNumber;
	}

	public void setmMpNumber(String mMpNumber) {
		this.mMpNumber = mMpNumber;
	}

	public String getmDate() {
		return mDate;
	}

	public void setmDate(String mDate) {
		this.mDate = mDate;
	}

	
	
}
