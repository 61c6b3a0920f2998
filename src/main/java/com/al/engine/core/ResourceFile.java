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
		byte[] text;
		try {
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
				bytes.write(buffer, 0, n);
			}
			text = bytes.toByteArray();
		} finally {
			in.close();
		}
		AssetLoader lines = new AssetLoader(0, section, text, null);
		while (lines.hasMore()) {
			String line = lines.readString();
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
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
