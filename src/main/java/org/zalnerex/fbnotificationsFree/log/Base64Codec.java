package org.zalnerex.fbnotificationsFree.log;

import android.util.Base64;

/**
 *  <pre>Base64Codec - Base64 for the cached pages and the crash report</pre>
 */
public class Base64Codec {

	public static String encode(byte[] data) {
		// NO_WRAP keeps the whole output on one line, with no line breaks inserted.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/** Returns null when the text is not Base64 */
	public static byte[] decode(String text) {
		try {
			return Base64.decode(text, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
