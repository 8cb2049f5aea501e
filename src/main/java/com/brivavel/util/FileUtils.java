package com.brivavel.util;

import com.brivavel.analytics.config.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Finding files.
 */
public class FileUtils {

	/**
	 * Looks for the file as given (absolute, or relative to the working directory), then in the
	 * config directory, then on the classpath.
	 *
	 * @throws FileNotFoundException if it is in none of them.
	 */
	public static File findFile(String name) throws IOException {
		File f = new File(name);
		if (f.exists())
			return f;
		f = new File(System.getProperty(Config.ANALYTICS_CONFIG_DIR, Config.ANALYTICS_DEFAULT_BASE_PATH), name);
		if (f.exists())
			return f;
		URL url = FileUtils.class.getClassLoader().getResource(name.replace(File.separatorChar, '/'));
		if (url != null && "file".equals(url.getProtocol())) {
			try {
				return new File(url.toURI());
			} catch (URISyntaxException e) {
				return new File(url.getPath());
			}
		}
		throw new FileNotFoundException("Cannot find file '" + name + "'");
	}

}
