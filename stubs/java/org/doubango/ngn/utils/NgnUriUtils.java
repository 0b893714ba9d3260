// Stand-in for the doubango NGN URI helpers: SIP URIs are sip:user@realm, the realm being the
// configured NETWORK_REALM.
package org.doubango.ngn.utils;

import org.doubango.ngn.NgnEngine;

public class NgnUriUtils {

	/**
	 * "1001" gives "sip:1001@realm", "1001@host" gives "sip:1001@host"; sip:, sips: and tel: URIs
	 * are kept. Empty input, or input with blanks, gives null.
	 */
	public static String makeValidSipUri(String uri) {
		if (NgnStringUtils.isNullOrEmpty(uri) || uri.trim().contains(" ")) {
			return null;
		}
		uri = uri.trim();
		if (uri.startsWith("sip:") || uri.startsWith("sips:") || uri.startsWith("tel:")) {
			return uri;
		}
		if (uri.contains("@")) {
			return "sip:" + uri;
		}
		String realm = NgnEngine.getInstance().getConfigurationService()
				.getString(NgnConfigurationEntry.NETWORK_REALM, "");
		return NgnStringUtils.isNullOrEmpty(realm) ? "sip:" + uri : "sip:" + uri + "@" + realm;
	}

	/**
	 * "tel:+33 1-23" gives "+33123"; null unless what is left is an optional '+' and digits.
	 */
	public static String getValidPhoneNumber(String uri) {
		if (uri == null) {
			return null;
		}
		String number = uri.replaceFirst("^tel:", "").replaceAll("[ ()\\-.]", "");
		return number.matches("\\+?[0-9]+") ? number : null;
	}

	/**
	 * "sip:1001@realm" gives "1001".
	 */
	public static String getUserName(String uri) {
		if (uri == null) {
			return null;
		}
		String user = uri.replaceFirst("^(sips?|tel):", "");
		int at = user.indexOf('@');
		return at < 0 ? user : user.substring(0, at);
	}
}
