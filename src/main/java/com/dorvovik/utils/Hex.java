/*
 * Turns hex text into bytes.
 */
package com.dorvovik.utils;

public class Hex {

	// "0aff.." -> bytes; NumberFormatException on bad input
	public static byte[] string2bytes(String hex) {
		if (hex.length() % 2 != 0)
			throw new NumberFormatException(hex);
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}
}
