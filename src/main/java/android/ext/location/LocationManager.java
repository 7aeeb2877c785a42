/*
 * Holds one process-wide Location. It is either set explicitly or filled in lazily from the
 * system's last known fixes. The lazy lookup runs only when coarse or fine location permission is
 * granted. It picks the newest fix across all providers.
 */
package android.ext.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.ext.util.Log;
import android.location.Location;

public final class LocationManager {
	private static Location m_location = null;

	private LocationManager() {
	}

	public static void setLocation(Location location) {
		m_location = location;
	}

	public static Location getLocation(Context context) {
		// A null result is not cached, so the lookup is retried on every call until a location is
		// found or set.
		if (m_location == null) m_location = getLastKnownLocation(context);
		return m_location;
	}

	private static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	private static Location getLastKnownLocation(Context context) {
		Location bestResult = null;
		if (hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION") || hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
			android.location.LocationManager locationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			for (String provider: locationManager.getAllProviders()) {
				try {
					Location location = locationManager.getLastKnownLocation(provider);
					// A missing fix counts as time 0 and so never wins. Given fixes at times 1000
					// and 2000, the 2000 one is kept.
					long bestTime = bestResult != null ? bestResult.getTime() : 0;
					long time = location != null ? location.getTime() : 0;
					if (time > bestTime) bestResult = location;
				} catch (SecurityException se) {
				} catch (Exception e) {
					Log.e(e);
				}
			}
		}
		return bestResult;
	}
}
