/*
 * Guesses whether the device is rooted by checking signs in order and stopping at the first hit:
 * test-keys in the build tags, a Superuser.apk in the system app folder, or an su file in one of
 * several binary folders.
 */
package android.ext.util;

import android.os.Build;

import java.io.File;

public final class RootTools {
	private static final String[] BIN_PATHS = { "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/" };

	private RootTools() {
	}

	public static boolean isRootAvailable() {
		return checkRootMethod1() || checkRootMethod2() || checkRootMethod4();
	}

	// Builds signed with test keys.
	private static boolean checkRootMethod1() {
		String TAGS = Build.TAGS;
		return TAGS != null && TAGS.contains("test-keys");
	}

	private static boolean checkRootMethod2() {
		return fileExists("/system/app/Superuser.apk");
	}

	private static boolean fileExists(String fileName) {
		boolean z = false;
		try {
			File f = new File(fileName);
			// Any exception from the check counts as absent.
			z = f.exists();
		} catch (Exception e) {
		}
		return z;
	}

	// Looks for a 'su' binary in the usual locations.
	private static boolean checkRootMethod4() {
		return findBinary(BIN_PATHS, "su");
	}

	private static boolean findBinary(String[] paths, String command) {
		boolean z = false;
		for (String path : paths) {
			if (fileExists(path + command)) {
				z = true;
				break;
			}
		}
		return z;
	}
}
