/*
 * Wraps java.util.Base64: encodes with or without MIME line breaks, and decodes with the MIME
 * decoder, which skips characters outside the Base64 alphabet.
 */
package com.zallelix.xcahost.util;

public class Base64 {

	// Without line breaks the result is one line, as an HTTP header needs.
	public static String encodeToString(byte[] data, boolean lineBreaks) {
		return lineBreaks ? java.util.Base64.getMimeEncoder().encodeToString(data)
				: java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
