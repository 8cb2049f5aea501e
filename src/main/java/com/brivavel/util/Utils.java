package com.brivavel.util;

import com.brivavel.analytics.config.Parameters;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

/**
 * Small static helpers on strings, numbers and lists.
 */
public final class Utils {

	/**
	 * Shared and not thread-safe, like any DecimalFormat.
	 */
	public static final DecimalFormat onePlace = new DecimalFormat("0.0");

	/**
	 * @return null for null, otherwise o.toString().
	 */
	public static String toString(Object o) {
		return o == null ? null : o.toString();
	}

	/**
	 * Trims whitespace from both ends. @return null if s is null or nothing is left.
	 */
	public static String strip(String s) {
		return StringUtils.stripToNull(s);
	}

	/**
	 * Strips any of chars from both ends. @return null if s is null or nothing is left.
	 */
	public static String strip(String s, String chars) {
		String stripped = StringUtils.strip(s, chars);
		return StringUtils.isEmpty(stripped) ? null : stripped;
	}

	public static String toUpperCase(String s) {
		return s == null ? null : s.toUpperCase(Parameters.locale);
	}

	public static String toLowerCase(String s) {
		return s == null ? null : s.toLowerCase(Parameters.locale);
	}

	/**
	 * @return the number of decimal digits of n.
	 */
	public static int digits(int n) {
		return Integer.toString(n).length();
	}

	/**
	 * @return a random permutation of 0..n-1.
	 */
	public static int[] randomPermutation(Random r, int n) {
		int[] perm = new int[n];
		for (int i = 0; i < n; i++) {
			int j = r.nextInt(i + 1);
			perm[i] = perm[j];
			perm[j] = i;
		}
		return perm;
	}

	public static boolean equalOrBothNull(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Greatest lower bound. @return the largest index i with sorted[i] <= value, or -1 when
	 * value is below the first element.
	 */
	public static <C> int glb(Comparator<? super C> cmp, List<C> sorted, C value) {
		int lo = 0, hi = sorted.size() - 1;
		while (lo <= hi) {
			int mid = (lo + hi) >>> 1;
			if (cmp.compare(sorted.get(mid), value) <= 0)
				lo = mid + 1;
			else
				hi = mid - 1;
		}
		return lo - 1;
	}

	public static Double toDouble(Object o) {
		if (o == null)
			return null;
		if (o instanceof Number)
			return ((Number) o).doubleValue();
		return Double.parseDouble(o.toString());
	}

	public static Integer toInteger(Object o) {
		if (o == null)
			return null;
		if (o instanceof Number)
			return ((Number) o).intValue();
		return Integer.parseInt(o.toString());
	}

	/**
	 * @return the whole file, read as UTF-8.
	 */
	public static String readToString(File f) throws IOException {
		return Files.toString(f, Charsets.UTF_8);
	}

	/**
	 * Prints the command and its parameters on one line, then the text word-wrapped below it.
	 */
	public static void describeCommand(PrintWriter w, String indent, String command, String params, String text) {
		w.println(indent + command + " " + params);
		writeFixedWidth(w, indent + indent, text, 80);
		w.println();
	}

	/**
	 * Word-wraps text to width columns, every line starting with indent. Line breaks in the text
	 * are kept. The last line is not ended.
	 */
	public static void writeFixedWidth(PrintWriter w, String indent, String text, int width) {
		String[] lines = text.split("\n", -1);
		for (int i = 0; i < lines.length; i++) {
			if (i > 0)
				w.println();
			w.print(indent);
			w.print(WordUtils.wrap(lines[i], width - indent.length(), System.getProperty("line.separator") + indent, true));
		}
	}

}
