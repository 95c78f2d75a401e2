/*
 * Encodes text as Cp1251 bytes (the default charset if Cp1251 is missing) into standard Base64.
 * decode returns raw bytes via the MIME decoder, which skips line breaks.
 */
package com.dorvovik.utils;

import java.io.UnsupportedEncodingException;

// Base64 of the protocol's Cp1251 text
public class Base64 {

	public static String encode(String text) {
		try {
			return java.util.Base64.getEncoder().encodeToString(text.getBytes("Cp1251"));
		} catch (UnsupportedEncodingException e) {
			return java.util.Base64.getEncoder().encodeToString(text.getBytes());
		}
	}

	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
