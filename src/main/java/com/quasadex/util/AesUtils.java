/*
 * Encrypts a string with AES/ECB/PKCS5Padding under a UTF-8 text key and returns the ciphertext as
 * lowercase hex.
 */
package com.quasadex.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {

	/**
	 * AES/ECB/PKCS5Padding加密
	 * 
	 * @param content
	 *            待加密字符串
	 * @param key
	 *            密钥，16个字符
	 * @return 密文的小写十六进制
	 */
	public static String encrypttoStr(String content, String key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			// The key's UTF-8 bytes must number 16, 24 or 32, or init fails; that failure, like
			// any GeneralSecurityException here, surfaces as an unchecked IllegalStateException.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(
					key.getBytes(StandardCharsets.UTF_8), "AES"));
			byte[] encrypted = cipher.doFinal(content
					.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : encrypted) {
				// Padding rounds up to whole 16-byte blocks, so 5 ASCII characters give 16 bytes
				// and 32 hex digits; %02x prints a negative byte such as -1 as ff.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

}
