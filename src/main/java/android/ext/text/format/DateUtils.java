/*
 * Formats timestamps as localized date-and-time strings and as short relative spans, building on
 * the platform DateUtils. Day boundaries are computed in the default time zone by
 * getDaysFromEpoch. getRelativeTimeSpanString uses that day count to choose one of three outputs:
 * an in-day span from the date_patterns string array, a weekday name, or the platform's own
 * relative string.
 */
package android.ext.text.format;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;

import com.solvarex.sportsrep.R;

import java.util.Calendar;
import java.util.Locale;

@SuppressWarnings("deprecation")
public final class DateUtils extends android.text.format.DateUtils {
	/**
	 * Cached resource id of the platform "preposition_for_time" string; -1 means not yet looked
	 * up, and 0 means the platform has no such resource, since getIdentifier returns 0 when
	 * nothing matches.
	 */
	private static int android_R_string_preposition_for_time = -1;

	private DateUtils() {
	}

	private static int getDaysBetween(long t1, long t2) {
		return getDaysFromEpoch(t2) - getDaysFromEpoch(t1);
	}

	private static int getDaysFromEpoch(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		long local = time + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		// Shifts to local time, then floors the division by a day in milliseconds; subtracting
		// 86399999 first makes negative times round down, so -1 ms lands on day -1 rather than day
		// 0.
		return (int) ((local < 0 ? local - 86399999L : local) / 86400000L);
	}

	private static String format(Context context, int id, int n) {
		Resources resources = context.getResources();
		String[] PATTERNS = resources.getStringArray(R.array.date_patterns);
		// id indexes the pattern array and n fills its single %s; an id past the array's end
		// throws.
		return String.format(PATTERNS[id], String.valueOf(n));
	}

	public static String formatDateTime(Context context, long time) {
		String sDate = formatDateTime(context, time, FORMAT_SHOW_DATE | FORMAT_ABBREV_MONTH);
		String sTime = formatDateTime(context, time, FORMAT_SHOW_TIME);

		String s;

		// Some locales don't use a preposition.
		if (Locale.getDefault().getLanguage().equals("zh")) {
			s = sDate + " " + sTime;
		} else {
			if (android_R_string_preposition_for_time == -1) {
				android_R_string_preposition_for_time = context.getResources().getIdentifier("preposition_for_time", "string", "android");
			}
			if (android_R_string_preposition_for_time != 0) {
				s = sDate + " " + context.getResources().getString(android_R_string_preposition_for_time, sTime);
			} else {
				s = sDate + " " + sTime;
			}
		}

		return s;
	}

	public static String getRelativeTimeSpanString(Context context, long time, long now) {
		String s;

		int days = getDaysBetween(time, now);
		// Zero or negative day counts (same local day, or time later than now) use the millisecond
		// delta; e.g. 90 minutes gives h=1, so pattern 5 with 1.
		if (days <= 0) {
			int delta = (int) (now - time);
			int h = delta / 3600000;
			int m = delta / 60000;
			int s1 = delta / 1000;

			if (s1 <= 0) {
				s = format(context, 0, 0);
			} else if (m <= 0) {
				s = format(context, s1 > 1 ? 2 : 1, s1);
			} else if (h <= 0) {
				s = format(context, m <= 1 ? 3 : 4, m);
			} else {
				s = format(context, h <= 1 ? 5 : 6, h);
			}
		} else {
			// One day back uses pattern 7, two or three days back show the weekday name, and
			// anything further goes to the platform method.
			switch (days) {
			case 1:
				s = format(context, 7, 0);
				break;

			case 2: // 2 days ago
			case 3: // 3 days ago
				s = DateFormat.format("EEEE", time).toString();
				break;

			default:
				s = getRelativeTimeSpanString(context, time).toString();
				break;
			}
		}

		return s;
	}
}
