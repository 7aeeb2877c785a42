package android.ext.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class Preferences {
	
	private Preferences() {
	}
	
	/**
	 * The default file, the one the settings screens write.
	 */
	public static SharedPreferences getSharedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public static SharedPreferences getSharedPreferences(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}
	
	/**
	 * The file that Activity.getPreferences(MODE_PRIVATE) opens inside that activity: its class
	 * name without the package prefix, as Activity.getLocalClassName() gives it.
	 */
	public static SharedPreferences getSharedPreferences(Context context, Class<?> activity) {
		String name = activity.getName();
		String prefix = context.getPackageName() + ".";
		if (name.startsWith(prefix)) {
			name = name.substring(prefix.length());
		}
		return getSharedPreferences(context, name);
	}
}
