/*
 * Hashes a string to hex, here used on passwords before they are sent to the server.
 */
package com.jalvito.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1 {

	/**
	 * Returns the SHA-1 of the UTF-8 bytes of text as 40 lowercase hex digits.
	 */
	public static String getHash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff makes each byte unsigned before formatting: byte -1 gives ff
				// and byte 10 gives 0a, two digits each.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
