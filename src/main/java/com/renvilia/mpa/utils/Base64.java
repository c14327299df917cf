package com.renvilia.mpa.utils;

public class Base64 {

	/**
	 * Standard Base64 on one line (no line breaks), as it goes inside an XML element.
	 */
	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

}
