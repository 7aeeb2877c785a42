// Stand-in for the Sony SmartExtension SDK (com.sonyericsson.extras.liveware): helpers.
package com.sonyericsson.extras.liveware.extension.util;

import android.content.ContentResolver;
import android.content.Context;

public final class ExtensionUtils {
	private ExtensionUtils() {
	}

	/** The android.resource URI of one of this package's resources, for the host app to load. */
	public static String getUriString(Context context, int resourceId) {
		return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resourceId;
	}
}
