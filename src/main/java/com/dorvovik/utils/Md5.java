/*
 * Returns the MD5 digest of the string's default-charset bytes as lowercase hex, or null if the
 * platform has no MD5.
 */
package com.dorvovik.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5 {
	public static String getMd5Hash(String input) {
		String md5;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] messageDigest = md.digest(input.getBytes());
			BigInteger number = new BigInteger(1,messageDigest);
			md5 = number.toString(16);
			// toString(16) drops leading zeros, so pad back to the full 32 digits.
			while (md5.length() < 32){
				md5 = "0" + md5;
			}
			return md5;
		} catch (NoSuchAlgorithmException e) {
			md5 = null;
		}
		return md5;
	}
}
