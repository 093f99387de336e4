package com.obnevo.puzzlemagazine.util;

/**
 * Standard Base64 with '=' padding, always on one line (it goes into URLs and keys).
 */
public class Base64 {
	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	/**
	 * Line breaks in the input are skipped; bad input throws IllegalArgumentException.
	 */
	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
