/*
 * Hex helpers: toHex writes each byte of a range as digits, and getMD5Hex hashes data with MD5 and
 * turns the 16-byte digest into 32 characters.
 */
package com.zallelix.xcahost.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {

	// Two lower-case hex digits a byte.
	public static String toHex(byte[] data, int offset, int length) {
		StringBuilder sb = new StringBuilder(length * 2);
		for (int i = offset; i < offset + length; i++) {
			// Masking with 0xF after the shift drops the sign bits, e.g. byte -1 gives "ff" rather
			// than a negative digit.
			sb.append(Character.forDigit((data[i] >> 4) & 0xF, 16));
			sb.append(Character.forDigit(data[i] & 0xF, 16));
		}
		return sb.toString();
	}

	public static String getMD5Hex(byte[] data) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(data);
		return toHex(digest, 0, digest.length);
	}
}
