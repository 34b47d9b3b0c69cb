package com.dorridex.common.rest.utils;

import java.security.MessageDigest;

/**
 * Keyed digests as lower-case hex, used as the signature of logged requests.
 */
public class MD5Util {
	private static final MD5Util instance = new MD5Util();

	public static MD5Util getInstance() {
		return instance;
	}

	/**
	 * The digest (algorithm such as "MD5") of the value followed by the key, both in charset.
	 */
	public String getKeyedDigest(String value, String key, String algorithm, String charset) {
		try {
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			digest.update(value.getBytes(charset));
			StringBuilder hex = new StringBuilder();
			for (byte current : digest.digest(key.getBytes(charset))) {
				hex.append(String.format("%02x", current));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
