/*
 * Formats integers with a space between digit groups (1234567 becomes "1 234 567") and caps
 * displayed counts with a trailing plus sign.
 */
package android.ext.text.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * This class provides formatting for numbers.
 */
public final class NumberFormat {
	private NumberFormat() {
	}

	public static String format(int n) {
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setGroupingSeparator(' ');
		DecimalFormat df = new DecimalFormat("###,###", dfs);
		return df.format(n);
	}

	public static String ellipsize(int n, int max) {
		// Values at or above max show as max-1 followed by "+", so ellipsize(150, 100) gives
		// "99+".
		return n < max ? "" + n : (max - 1) + "+";
	}
}
