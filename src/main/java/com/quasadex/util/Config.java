/*
 * Loads config.properties once, from the directory given to setConfigFileDir or else from the
 * classpath root, and caches it in static state guarded by the class lock.
 */
package com.quasadex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Config {

	private static String configFileDir;

	private static Properties properties;

	/**
	 * 设置配置文件目录，此后从该目录的config.properties读取配置
	 * 
	 * @param dir
	 *            配置文件目录
	 */
	public static synchronized void setConfigFileDir(String dir) {
		configFileDir = dir;
		// Dropping the cache makes the next getProperty reload from the new directory.
		properties = null;
	}

	/**
	 * 读取配置项；未设置目录时读取类路径上的config.properties
	 * 
	 * @param key
	 *            配置项名
	 * @return 配置项值
	 */
	public static synchronized String getProperty(String key)
			throws IOException {
		if (properties == null) {
			InputStream in = configFileDir == null ? Config.class
					.getResourceAsStream("/config.properties")
					: new FileInputStream(new File(configFileDir,
							"config.properties"));
			// Only the classpath lookup yields null; a missing file in a set directory already
			// throws from FileInputStream.
			if (in == null)
				throw new FileNotFoundException(
						"config.properties is not on the classpath");
			Properties loaded = new Properties();
			try {
				loaded.load(in);
			} finally {
				in.close();
			}
			// Assigned only after a full load, so a failed read leaves the cache empty and the
			// next call retries.
			properties = loaded;
		}
		// An absent key gives null.
		return properties.getProperty(key);
	}

}
