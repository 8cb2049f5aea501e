/*
 * Reads a semicolon-separated file line by line and writes each row to standard output as a bold
 * title followed by one ":Heading: value" line per non-empty field. Web site values become a
 * raw-html anchor that opens in a new target. Any read error or malformed row prints the stack
 * trace and exits with status 1.
 */
package com.brivavel.docs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/** Pretty-prints the list of OSS licenses to standard output. 
 */
public class OSS {

	public static void main(String[] args) {

		try {
			File f = new File("/Users/jdoe/Documents/oss.csv");
			BufferedReader reader = new BufferedReader(new FileReader(f));
			String[] heads = new String[] { "Software", "Licensor", "License", "Copyright", "Web site" };
			PrintWriter writer = new PrintWriter(System.out);
			String line;
			while ((line = reader.readLine()) != null) {
				List<String> parts = split(line, ';');
				// Rows must have exactly five fields; a row with a semicolon inside a value is
				// rejected rather than shifted into the wrong columns.
				if (parts.size() != heads.length)
					throw new IllegalArgumentException("Invalid number of parts, expected "
							+ heads.length + " found " + line);
				writer.println("**" + parts.get(0) + "**\n");
				for (int i = 1; i < heads.length; i++) {
					String part = parts.get(i);
					if (!part.equals("")) {
						writer.print(":" + heads[i] + ": ");
						if (heads[i].startsWith("Web")) {
							writer.print(":raw-html:`<a target=\"_blank\" href=\"");
							writer.print(part);
							writer.print("\">");
							writer.print(part);
							writer.println("</a>`");
						} else
							writer.println(parts.get(i));
					}
				}
				writer.println();
			}
			reader.close();
			writer.flush();
		} catch (Exception exn) {
			exn.printStackTrace();
			System.exit(1);
		}
	}

	/** Splits a line around delim. */
	public static List<String> split(String line, char delim) {
		List<String> result = new ArrayList<String>();
		int index = -1;
		// Each pass cuts off text up to the next delimiter, so "a;;b;" gives ["a", "", "b", ""]:
		// empty middle and trailing fields are kept, and a line without delimiters yields one
		// element.
		while ((index = line.indexOf(delim)) >= 0) {
			result.add(line.substring(0, index));
			line = line.substring(index + 1);
		}
		result.add(line);
		return result;
	}

}
