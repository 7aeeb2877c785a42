/*
 * Converts between HTML and text: framework HTML parsing across platform levels, two tag
 * strippers, an entity decoder and a color formatter. stripHtml is a fixed pipeline of regex
 * passes followed by line normalisation. It calls unescapeHtml, which in turn uses fromHtml for
 * named entities missing from its own table.
 */
package android.ext.text;

import android.os.Build;
import android.text.Spanned;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Html {
	
	private static final Pattern SPACES = Pattern.compile("\\s+");
	private static final Pattern BREAK = Pattern.compile("(?i)<br\\s*/?>");
	private static final Pattern BLOCK_END = Pattern.compile("(?i)</(p|div|h[1-6]|li|tr|blockquote)\\s*>");
	private static final Pattern TAG = Pattern.compile("<[^>]*>");
	private static final Pattern OPEN_TAG = Pattern.compile("<[^>]*$");
	private static final Pattern ENTITY = Pattern.compile("&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|[a-zA-Z][a-zA-Z0-9]{1,31});");
	
	private static final HashMap<String, String> ENTITIES = new HashMap<String, String>();
	
	static {
		String[] names = { "amp", "lt", "gt", "quot", "apos", "nbsp", "copy", "reg", "trade",
			"hellip", "mdash", "ndash", "laquo", "raquo", "lsquo", "rsquo", "ldquo", "rdquo", "euro", "deg" };
		// Holds one character per name in the array above, in the same order, so index i maps
		// names[i] to the character at i.
		String values = "&<>\"'\u00a0\u00a9\u00ae\u2122\u2026\u2014\u2013\u00ab\u00bb\u2018\u2019\u201c\u201d\u20ac\u00b0";
		for (int i = 0; i < names.length; i++) {
			ENTITIES.put(names[i], values.substring(i, i + 1));
		}
	}
	
	private Html() {
	}
	
	@SuppressWarnings("deprecation")
	public static Spanned fromHtml(String source) {
		if (source == null) {
			// Null gives an empty Spanned.
			source = "";
		}
		// From API 24, legacy mode keeps the result the same as the one-argument method gives
		// below it.
		return (Build.VERSION.SDK_INT >= 24)
			? android.text.Html.fromHtml(source, android.text.Html.FROM_HTML_MODE_LEGACY)
			: android.text.Html.fromHtml(source);
	}
	
	/**
	 * Plain text of an HTML fragment: line breaks and block ends become new lines, tags are
	 * dropped, entities decoded, and blank runs collapsed.
	 */
	public static String stripHtml(String html) {
		if (html == null) {
			return null;
		}
		// Collapsing whitespace first turns source newlines into spaces, so only tags decide where
		// lines break.
		String s = SPACES.matcher(html).replaceAll(" ");
		s = BREAK.matcher(s).replaceAll("\n");
		s = BLOCK_END.matcher(s).replaceAll("\n\n");
		s = TAG.matcher(s).replaceAll("");
		// Entities are decoded after tags are removed, so "&lt;b&gt;" stays in the text as "<b>".
		s = unescapeHtml(s);
		
		StringBuilder buf = new StringBuilder(s.length());
		int newlines = 0;
		// Blank lines are counted, and two or more become one empty line. "<p>a</p><p>b</p>" gives
		// "a\n\nb", while "a<br>b" gives "a\nb". Leading and trailing blanks are dropped.
		for (String line : s.split("\n", -1)) {
			line = line.trim();
			if (line.length() == 0) {
				newlines++;
				continue;
			}
			if (buf.length() > 0) {
				buf.append(newlines > 1 ? "\n\n" : "\n");
			}
			buf.append(line);
			newlines = 1;
		}
		return buf.toString();
	}
	
	/**
	 * Fast and tolerant: drops complete tags and a trailing unclosed one, nothing more.
	 */
	public static String stripHtmlDirty(String html) {
		String s = TAG.matcher(html).replaceAll("");
		// For example, "a<b>c</b> <i" gives "ac ".
		return OPEN_TAG.matcher(s).replaceAll("");
	}
	
	public static String unescapeHtml(String s) {
		if (s == null || s.indexOf('&') < 0) {
			return s;
		}
		Matcher m = ENTITY.matcher(s);
		StringBuffer buf = new StringBuffer(s.length());
		while (m.find()) {
			String entity = m.group(1);
			String value = null;
			if (entity.charAt(0) == '#') {
				try {
					// Decimal or hex, so "&#65;" and "&#x41;" both give "A". Code points outside
					// Unicode are left as written.
					int code = (entity.charAt(1) == 'x' || entity.charAt(1) == 'X')
						? Integer.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1));
					if (Character.isValidCodePoint(code)) {
						value = new String(Character.toChars(code));
					}
				} catch (NumberFormatException e) {
				}
			} else {
				value = ENTITIES.get(entity);
				if (value == null) {
					// Any other named entity is left to the framework's decoder.
					String decoded = fromHtml(m.group()).toString();
					// The decoded text is accepted only if it changed and is one or two chars,
					// which allows a surrogate pair. Unknown names stay as written.
					if (!decoded.equals(m.group()) && decoded.length() > 0 && decoded.length() <= 2) {
						value = decoded;
					}
				}
			}
			// quoteReplacement keeps a decoded "$" or "\" from being read as a group reference.
			m.appendReplacement(buf, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(buf);
		return buf.toString();
	}
	
	/**
	 * "#rrggbb" for a font color attribute; alpha is dropped.
	 */
	public static String getColor(int color) {
		// For example, 0x80FF0000 gives "#ff0000".
		return String.format(Locale.US, "#%06x", color & 0xffffff);
	}
}
