/*
 * Records key, value and comment in the order first set and writes them as properties-file lines,
 * escaped so that Properties.load reads back the same strings.
 */
package com.belnonex.base.env.v1_0_0.config.loader;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Properties that are written in the order they were set, each after its comment. The output is
 * read back by java.util.Properties.load.
 */
public class OutputOrderProperties {

	/**
	 * LinkedHashMap keeps first-insertion order; setting a key again replaces its value and
	 * comment but keeps its place.
	 */
	private Map<String, String[]> entries = new LinkedHashMap<String, String[]>();

	public void setP(String key, String value, String comment) {
		entries.put(key, new String[] { value, comment });
	}

	public void orderStore(Writer writer, String comments) throws IOException {
		if (comments != null) {
			writeComment(writer, comments);
		}
		for (Map.Entry<String, String[]> entry : entries.entrySet()) {
			String comment = entry.getValue()[1];
			if (comment != null && !comment.isEmpty()) {
				writeComment(writer, comment);
			}
			String value = entry.getValue()[0];
			// A null value is written as empty, so it loads back as "".
			writer.write(escape(entry.getKey(), true) + "=" + escape(value == null ? "" : value, false) + "\n");
		}
	}

	private void writeComment(Writer writer, String comment) throws IOException {
		// Each comment line gets its own # prefix; without it, a second line would load as a key.
		for (String line : comment.split("\r?\n|\r")) {
			writer.write("#" + escape(line, false) + "\n");
		}
	}

	/**
	 * Escapes as Properties.store does: the properties file is read as ISO 8859-1.
	 */
	private String escape(String s, boolean key) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\f':
				sb.append("\\f");
				break;
			case ' ':
				// Spaces are escaped in keys, and in values only at the start, where load would
				// drop them. Example: value " a b" is written as "\ a b".
				sb.append(key || i == 0 ? "\\ " : " ");
				break;
			case '=':
			case ':':
			case '#':
			case '!':
				sb.append(key || i == 0 ? "\\" + c : String.valueOf(c));
				break;
			default:
				if (c < 0x20 || c > 0x7e) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
}
