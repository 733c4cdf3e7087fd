package com.cyvifen.util;

import java.util.Base64;

/**
 * Base64 text of binary data, as the Proxy-Authorization header and the certificate signing
 * request carry it.
 */
public final class Base64Encoder {

	/**
	 * One line of standard Base64 with padding, e.g. "user:pw" gives "dXNlcjpwdw==".
	 */
	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
