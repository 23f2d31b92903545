package com.zaltadex.smallbrother.lite;

/**
 * Rewrites a date pattern that SimpleDateFormat refuses: the letters it knows and the separators
 * stay in order, the letters it doesn't know are dropped, and quoted text stays quoted.
 */
public class DateFormatterFix {

	private static final String KNOWN = "GyYMLwWDdFEuaHkKhmsSzZX";

	public static String reformat(String pattern) {
		final StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		for (char ch : pattern.toCharArray()) {
			if (ch == '\'') quoted = !quoted;
			final boolean letter = (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
			if (quoted || !letter || KNOWN.indexOf(ch) >= 0) sb.append(ch);
		}
		// An unterminated quote is closed at the end.
		if (quoted) sb.append('\'');
		return sb.toString();
	}
}
