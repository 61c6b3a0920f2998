package com.al.engine.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A message, data record or asset stream: a kind (0 a named request, 1 a data record, 2 content for
 * a listening screen, 3 an answer that holds messages), a type, the screens it targets and its data.
 * Data fields are text lines ending in '\n'; a byte field is a length line followed by that many
 * raw bytes. The read position is kept until reset(). On the wire a message is its kind, type,
 * targets ('|' between them) and data length, a line each, then the data.
 */
public class AssetLoader {

	/** The session that the server opened; "" before. */
	private static String sessionId = "";

	private final int kind;

	private final String type;

	private final byte[] data;

	private final String[] targets;

	private int position;

	public AssetLoader(int kind, String type, byte[] data, String[] targets) {
		this.kind = kind;
		this.type = type;
		this.data = data == null ? new byte[0] : data;
		this.targets = targets;
	}

	/** A named request that carries no data. */
	public static AssetLoader forName(String name) {
		return new AssetLoader(0, name, null, null);
	}

	public static String getSessionId() {
		return sessionId;
	}

	public static void setSessionId(String id) {
		sessionId = id;
	}

	public int getKind() {
		return kind;
	}

	public String getType() {
		return type;
	}

	public byte[] getData() {
		return data;
	}

	public String[] getTargets() {
		return targets;
	}

	/** @return whether fields are left to read */
	public boolean hasMore() {
		return position < data.length;
	}

	/** Rewinds to the first field. */
	public void reset() {
		position = 0;
	}

	/** @return the next text field, or "" past the end */
	public String readString() {
		int start = position;
		while (position < data.length && data[position] != '\n') {
			position++;
		}
		String field = decode(data, start, position - start);
		if (position < data.length) {
			position++;
		}
		return field;
	}

	public int readInt() {
		return Integer.parseInt(readString().trim());
	}

	public long readLong() {
		return Long.parseLong(readString().trim());
	}

	/** "1" is true. */
	public boolean readBoolean() {
		return "1".equals(readString().trim());
	}

	/** Reads a length line, then that many raw bytes. */
	public byte[] readBytes() {
		int length = readInt();
		byte[] bytes = new byte[length];
		System.arraycopy(data, position, bytes, 0, length);
		position += length;
		return bytes;
	}

	/** Skips one field. */
	public void skipSection() {
		readString();
	}

	public void write(OutputStream out) throws IOException {
		StringBuffer head = new StringBuffer();
		head.append(kind).append('\n').append(type).append('\n');
		for (int i = 0; targets != null && i < targets.length; i++) {
			head.append(i > 0 ? "|" : "").append(targets[i]);
		}
		head.append('\n').append(data.length).append('\n');
		out.write(head.toString().getBytes("UTF-8"));
		out.write(data);
	}

	/** Reads the stream to its end and closes it. */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}

	/** @return the next message of the stream, or null at its end */
	public static AssetLoader read(InputStream in) throws IOException {
		String kind = readLine(in);
		if (kind == null) {
			return null;
		}
		String type = readLine(in);
		String targets = readLine(in);
		byte[] data = new byte[Integer.parseInt(readLine(in))];
		for (int n = 0; n < data.length;) {
			int read = in.read(data, n, data.length - n);
			if (read < 0) {
				throw new IOException("message cut short");
			}
			n += read;
		}
		Vector names = new Vector();
		for (int start = 0; start < targets.length();) {
			int end = targets.indexOf('|', start);
			end = end < 0 ? targets.length() : end;
			names.addElement(targets.substring(start, end));
			start = end + 1;
		}
		String[] targetNames = null;
		if (names.size() > 0) {
			targetNames = new String[names.size()];
			names.copyInto(targetNames);
		}
		return new AssetLoader(Integer.parseInt(kind), type, data, targetNames);
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != '\n'; b = in.read()) {
			if (b < 0) {
				if (line.size() == 0) {
					return null;
				}
				throw new IOException("message cut short");
			}
			line.write(b);
		}
		byte[] bytes = line.toByteArray();
		return decode(bytes, 0, bytes.length);
	}

	static String decode(byte[] bytes, int offset, int length) {
		try {
			return new String(bytes, offset, length, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return new String(bytes, offset, length);
		}
	}
}
