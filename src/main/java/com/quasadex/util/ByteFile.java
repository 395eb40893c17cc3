/*
 * Pairs a file name with content bytes, storing and returning the array itself, not a copy.
 */
package com.quasadex.util;

/**
 * 内存中的命名文件
 */
public class ByteFile {

	private final String name;

	private final byte[] bytes;

	public ByteFile(String name, byte[] bytes) {
		this.name = name;
		this.bytes = bytes;
	}

	public String getName() {
		return name;
	}

	public byte[] getBytes() {
		return bytes;
	}

}
