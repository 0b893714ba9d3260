// Stand-in for the doubango SIP stack wrapper: its stack-wide settings (single-connect mode and
// the codec set).
package org.doubango.tinyWRAP;

public class SipStack {

	private static boolean sSingleConnect;
	private static int sCodecs;

	public static synchronized void setSingleConnect(boolean single) {
		sSingleConnect = single;
	}

	public static synchronized boolean getSingleConnect() {
		return sSingleConnect;
	}

	public static synchronized void setCodecs_2(int codecs) {
		sCodecs = codecs;
	}
}
