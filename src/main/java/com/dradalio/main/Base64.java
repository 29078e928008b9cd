package com.dradalio.main;

/** The request and reply encoding: standard Base64 without line breaks. */
final class Base64 {
	static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	/** Never throws: text that is not Base64 gives bytes that are no JSON. */
	static byte[] decode(String text) {
		try {
			return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return new byte[0];
		}
	}
}
