// Stand-in for the doubango NGN configuration keys: identity, network, security, QoS, general.
package org.doubango.ngn.utils;

import org.doubango.tinyWRAP.tmedia_pref_video_size_t;

/**
 * Only a few keys and one default are defined here, whereas doubango's class defines many more
 * keys and a DEFAULT_ value for most of them.
 */
public class NgnConfigurationEntry {

	public static final String IDENTITY_DISPLAY_NAME = "IDENTITY_DISPLAY_NAME";
	public static final String IDENTITY_IMPU = "IDENTITY_IMPU";
	public static final String IDENTITY_IMPI = "IDENTITY_IMPI";
	public static final String IDENTITY_PASSWORD = "IDENTITY_PASSWORD";

	public static final String NETWORK_REALM = "NETWORK_REALM";
	public static final String NETWORK_PCSCF_HOST = "NETWORK_PCSCF_HOST";
	public static final String NETWORK_PCSCF_PORT = "NETWORK_PCSCF_PORT";
	public static final String NETWORK_TRANSPORT = "NETWORK_TRANSPORT";
	public static final String NETWORK_PCSCF_DISCOVERY = "NETWORK_PCSCF_DISCOVERY";
	public static final String NETWORK_USE_SIGCOMP = "NETWORK_USE_SIGCOMP";
	public static final String NETWORK_USE_WIFI = "NETWORK_USE_WIFI";
	public static final String NETWORK_USE_3G = "NETWORK_USE_3G";
	public static final String NETWORK_IP_VERSION = "NETWORK_IP_VERSION";

	public static final String SECURITY_TLS_PRIVKEY_FILE_PATH = "SECURITY_TLS_PRIVKEY_FILE_PATH";
	public static final String SECURITY_TLS_PUBKEY_FILE_PATH = "SECURITY_TLS_PUBKEY_FILE_PATH";
	public static final String SECURITY_TLS_CA_FILE_PATH = "SECURITY_TLS_CA_FILE_PATH";

	public static final String QOS_PREF_VIDEO_SIZE = "QOS_PREF_VIDEO_SIZE";
	public static final String DEFAULT_QOS_PREF_VIDEO_SIZE =
			tmedia_pref_video_size_t.tmedia_pref_video_size_hvga.toString();

	public static final String GENERAL_ENUM_DOMAIN = "GENERAL_ENUM_DOMAIN";
	public static final String GENERAL_SEND_DEVICE_INFO = "GENERAL_SEND_DEVICE_INFO";
}
