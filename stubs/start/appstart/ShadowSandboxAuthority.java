// Stands in for the platform's SdkSandboxActivityAuthority.isSdkSandboxActivityIntent under Robolectric,
// whose ActivityThread has no system context to ask: an app's own activities (LocalActivityManager
// embeds them through ActivityThread.startActivityNow) are never SDK sandbox activities.
package appstart;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class ShadowSandboxAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
