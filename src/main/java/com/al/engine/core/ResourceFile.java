/*
 * Loads KEY=value lines of a strings resource into one table; each open adds a section over the
 * keys held, and close empties it.
 */
package com.al.engine.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The game's strings. open(section) loads one section, the resource "/strings" + section + ".txt"
 * of KEY=value lines; close() drops it again.
 */
public class ResourceFile {

	private final Hashtable values = new Hashtable();

	public void open(String section) throws IOException {
		InputStream in = getClass().getResourceAsStream("/strings" + section + ".txt");
		if (in == null) {
			throw new IOException("no strings for " + section);
		}
		AssetLoader lines = new AssetLoader(0, section, AssetLoader.readAll(in), null);
		while (lines.hasMore()) {
			String line = lines.readString();
			// Drops the CR of CRLF line ends.
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			// Lines without a key before '=' and '#' comments are skipped; the key is trimmed but
			// the value is not, so "A = b" gives " b".
			int split = line.indexOf('=');
			if (split > 0 && !line.startsWith("#")) {
				values.put(line.substring(0, split).trim(), line.substring(split + 1));
			}
		}
	}

	public String getString(String key) {
		return (String) values.get(key);
	}

	public void close() {
		values.clear();
	}
}
