/*
 * Wraps the JDK standard Base64 encoder, returning encoded bytes instead of a string.
 */
package com.quasadex.encoder;

public class Base64 {

	/**
	 * 标准Base64编码
	 * 
	 * @param data
	 *            待编码数据
	 * @return Base64编码结果
	 */
	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

}
