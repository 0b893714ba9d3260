// Stand-in for the doubango NGN audio producer: only its stack-wide "use WebRTC NetEq" switch.
package org.doubango.ngn.media;

public class NgnProxyAudioProducer {

	public static boolean USE_WEBRTC_NET_EQ = false;
}
