/*
 * Hex MD5 digest of a string's UTF-8 bytes.
 */
package com.example.sdk;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
	//字符串的MD5(UTF-8), 32位小写十六进制
	public static String getMD5Str(String str){
		try {
			byte[] bytes=MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			StringBuilder builder=new StringBuilder();
			for(byte b:bytes){
				// &0xff turns the signed byte into 0 to 255 and %02x keeps its leading zero, so
				// each byte adds exactly two characters and 16 bytes give 32.
				builder.append(String.format("%02x", b&0xff));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected to run.
			throw new IllegalStateException(e);
		}
	}
}
