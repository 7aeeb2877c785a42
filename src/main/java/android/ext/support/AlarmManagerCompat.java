package android.ext.support;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public final class AlarmManagerCompat {
	
	private final AlarmManager m_manager;
	
	private AlarmManagerCompat(AlarmManager manager) {
		m_manager = manager;
	}
	
	public static AlarmManagerCompat from(Context context) {
		return new AlarmManagerCompat((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	}
	
	/**
	 * From API 19 set() may be deferred, so setExact is used there.
	 */
	public void setExact(int type, long triggerAtMillis, PendingIntent operation) {
		if (Build.VERSION.SDK_INT >= 19) {
			m_manager.setExact(type, triggerAtMillis, operation);
		} else {
			m_manager.set(type, triggerAtMillis, operation);
		}
	}
	
	/**
	 * The platform has no exact repeating alarm from API 19 on; setRepeating is the closest, and
	 * it is exact below API 19.
	 */
	public void setExactRepeating(int type, long triggerAtMillis, long intervalMillis, PendingIntent operation) {
		m_manager.setRepeating(type, triggerAtMillis, intervalMillis, operation);
	}
	
	public void cancel(PendingIntent operation) {
		m_manager.cancel(operation);
	}
}
