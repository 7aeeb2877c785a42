package android.ext.text;

import java.text.Normalizer;

public final class StringUtils {
	
	private StringUtils() {
	}
	
	public static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return s;
		}
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}
	
	/**
	 * Words split on spaces, '_' or '-' are capitalized and joined: "launcher" gives "Launcher",
	 * "push_notification" gives "PushNotification".
	 */
	public static String camelize(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder buf = new StringBuilder(s.length());
		for (String word : s.split("[\\s_\\-]+")) {
			buf.append(capitalize(word));
		}
		return buf.toString();
	}
	
	/**
	 * Folds accents, and case unless caseSensitive is set, one character for one character, so
	 * every index of the result matches the same index of the input.
	 */
	public static String normalize(String s, boolean caseSensitive) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (c >= 0x80) {
				String d = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
				if (d.length() > 0 && !Character.isSurrogate(d.charAt(0))) {
					c = d.charAt(0);
				}
			}
			chars[i] = caseSensitive ? c : Character.toLowerCase(c);
		}
		return new String(chars);
	}
	
	/**
	 * Case- and accent-insensitive order; null sorts first.
	 */
	public static int compareToNormalized(String lhs, String rhs) {
		if (lhs == null || rhs == null) {
			return (lhs == null) ? ((rhs == null) ? 0 : -1) : 1;
		}
		return normalize(lhs, false).compareTo(normalize(rhs, false));
	}
	
	/**
	 * Cuts at max characters, preferring the last space, and ends with an ellipsis.
	 */
	public static CharSequence ellipsize(String s, int max) {
		if (s == null || s.length() <= max) {
			return s;
		}
		int end = s.lastIndexOf(' ', max);
		if (end < max / 2) {
			end = max;
		}
		return s.substring(0, end).trim() + "\u2026";
	}
}
