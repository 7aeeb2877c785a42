// Stand-in for the Sony SmartExtension SDK (com.sonyericsson.extras.liveware): the host app's
// notification provider (sources and events).
package com.sonyericsson.extras.liveware.aef.notification;

import android.net.Uri;

public final class Notification {
	public static final String AUTHORITY = "com.sonyericsson.extras.liveware.aef.notification";

	private Notification() {
	}

	public interface Source {
		Uri URI = Uri.parse("content://" + AUTHORITY + "/source");
	}

	public interface Event {
		Uri URI = Uri.parse("content://" + AUTHORITY + "/event");
	}
}
