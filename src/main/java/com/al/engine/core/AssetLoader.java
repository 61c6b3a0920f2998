package com.al.engine.core;

/**
 * A message, data record or asset stream: a kind, a type, the screens it targets and its data.
 * Data fields are text lines ending in '\n'; a byte field is a length line followed by that many
 * raw bytes. The read position is kept until reset().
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

	static String decode(byte[] bytes, int offset, int length) {
		try {
			return new String(bytes, offset, length, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return new String(bytes, offset, length);
		}
	}
}
