// Stand-in for the platform's file utilities: only updatePropertyInFile, which ETLService calls on
// config/application.properties.
package com.galrivio.ap.fileutils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers of the platform.
 */
public final class APFileUtils {

	private APFileUtils() {
	}

	/**
	 * Sets one key of a properties file to value. The line of that key is replaced, every other line
	 * stays as it is; a key that is not in the file is added at its end.
	 */
	public static void updatePropertyInFile(String file, String key, String value) throws IOException {
		Path path = Paths.get(file);
		List<String> lines = new ArrayList<>(Files.readAllLines(path, StandardCharsets.UTF_8));
		boolean found = false;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i).stripLeading();
			if (line.startsWith(key) && line.substring(key.length()).matches("\\s*[=:].*")) {
				lines.set(i, key + "=" + value);
				found = true;
			}
		}
		if (!found) {
			lines.add(key + "=" + value);
		}
		Files.write(path, lines, StandardCharsets.UTF_8);
	}
}
