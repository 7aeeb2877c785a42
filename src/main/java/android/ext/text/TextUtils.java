package android.ext.text;

import android.text.SpannableStringBuilder;

public final class TextUtils {
	
	private TextUtils() {
	}
	
	/**
	 * Replaces every occurrence of target, keeping the spans of styled text around it.
	 */
	public static CharSequence replaceAll(CharSequence text, String target, String replacement) {
		if (text == null || target.length() == 0) {
			return text;
		}
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		int index = builder.toString().indexOf(target);
		while (index >= 0) {
			builder.replace(index, index + target.length(), replacement);
			index = builder.toString().indexOf(target, index + replacement.length());
		}
		return builder;
	}
}
