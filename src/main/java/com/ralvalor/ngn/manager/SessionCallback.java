package com.ralvalor.ngn.manager;

/**
 * Receives session state changes; what the object argument holds depends on the status value.
 */
public interface SessionCallback {
	/**
	 * 
	 * <p>方法名称: onSessionStateChange|描述: session的状态改变回调通知</p>
	 * @param status
	 * @param object 当status为serviced和calledTransfering时分别有对应的值：
	 *    object当为一个boolean值时，true表示视频分会场，false表示音频分会场
	 *    object依然为一个boolean值时，true表示视频选看，false表示音频选看
	 */
	public void onSessionStateChange(LocalCallSession.LOCAL_CALL_STATUS status, Object object);
}
