/*
 * Splits an OSGi-style manifest header into clauses: commas outside double quotes separate
 * clauses, semicolons outside quotes separate the pieces of a clause, and each piece becomes a
 * directive (name:=value), an attribute (name=value) or a path. Names and values are trimmed, and
 * values lose one pair of surrounding quotes.
 */
package com.belnonex.osgi.repository.v1_0_0.manifest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses manifest headers in the OSGi syntax: clauses split on ',', each holding paths and
 * attr=value or dir:=value parameters split on ';'. Quoted values may hold ',' and ';'.
 */
public class ManifestParser {

	public static class ParsedHeaderClause {
		public final List<String> m_paths = new ArrayList<String>();
		public final Map<String, String> m_dirs = new HashMap<String, String>();
		public final Map<String, Object> m_attrs = new HashMap<String, Object>();
	}

	public static List<ParsedHeaderClause> parseStandardHeader(String header) {
		List<ParsedHeaderClause> clauses = new ArrayList<ParsedHeaderClause>();
		if (header == null) {
			return clauses;
		}
		for (String clauseText : split(header, ',')) {
			ParsedHeaderClause clause = new ParsedHeaderClause();
			for (String piece : split(clauseText, ';')) {
				int dir = piece.indexOf(":=");
				int attr = piece.indexOf('=');
				// A ":=" before the first '=' marks a directive: "resolution:=optional" gives dir
				// 10 and attr 11; "version=1.0" has dir -1 and becomes an attribute.
				if (dir > 0 && dir < attr) {
					clause.m_dirs.put(piece.substring(0, dir).trim(), unquote(piece.substring(dir + 2)));
				} else if (attr > 0) {
					clause.m_attrs.put(piece.substring(0, attr).trim(), unquote(piece.substring(attr + 1)));
				} else if (!piece.trim().isEmpty()) {
					clause.m_paths.add(piece.trim());
				}
			}
			// Every clause is added even when empty, so a header of "" gives one empty clause.
			clauses.add(clause);
		}
		return clauses;
	}

	private static List<String> split(String text, char delimiter) {
		List<String> pieces = new ArrayList<String>();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// A quote toggles quoting and stays in the piece for unquote to remove; the text after
			// the last delimiter is always added, so n delimiters give n+1 pieces.
			if (c == '"') {
				quoted = !quoted;
			} else if (c == delimiter && !quoted) {
				pieces.add(text.substring(start, i));
				start = i + 1;
			}
		}
		pieces.add(text.substring(start));
		return pieces;
	}

	private static String unquote(String value) {
		value = value.trim();
		// The length check keeps a lone '"' from counting as both opening and closing quote.
		if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
			return value.substring(1, value.length() - 1);
		}
		return value;
	}
}
