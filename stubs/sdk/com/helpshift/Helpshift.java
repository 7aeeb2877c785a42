// Stand-in for the Helpshift SDK (com.helpshift), with no Helpshift server: install is inert, and FAQs and
// conversations show a plain dialog saying that support is unavailable.
package com.helpshift;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;

import java.util.HashMap;

public final class Helpshift {
	public enum ENABLE_CONTACT_US {
		ALWAYS
	}

	private static HSCallable s_metadataCallback;

	private Helpshift() {
	}

	public static void install(Application application, String apiKey, String domain, String appId, HashMap<String, Object> config) {
	}

	public static void setMetadataCallback(HSCallable callable) {
		s_metadataCallback = callable;
	}

	public static void setNameAndEmail(String name, String email) {
	}

	public static void setUserIdentifier(String identifier) {
	}

	public static void showFAQs(Activity activity, HashMap config) {
		show(activity, "FAQs");
	}

	public static void showConversation(Activity activity, HashMap config) {
		show(activity, "Contact us");
	}

	private static void show(Activity activity, String title) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage("Support is not available (Helpshift stand-in).").setPositiveButton(android.R.string.ok, null).show();
	}
}
