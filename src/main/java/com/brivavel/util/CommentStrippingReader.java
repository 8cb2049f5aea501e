package com.brivavel.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads text with comment lines blanked: lines whose first non-blank characters are '#' or '//'.
 * Line breaks are kept, so line numbers do not change.
 */
public class CommentStrippingReader extends Reader {

	private final BufferedReader in;
	private String line = "";
	private int pos = 0;

	public CommentStrippingReader(Reader r) {
		this.in = new BufferedReader(r);
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		while (pos >= line.length()) {
			String next = in.readLine();
			if (next == null)
				return -1;
			String trimmed = next.trim();
			line = (trimmed.startsWith("#") || trimmed.startsWith("//") ? "" : next) + "\n";
			pos = 0;
		}
		int n = Math.min(len, line.length() - pos);
		line.getChars(pos, pos + n, cbuf, off);
		pos += n;
		return n;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}

}
