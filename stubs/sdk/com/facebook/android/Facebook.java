// Stand-in for the legacy Facebook Android SDK (com.facebook.android), with no Facebook server: login,
// feed dialog and the Graph answers the app reads; the user comes from system properties stubs.facebook.*,
// the home feed from the JSON file that stubs.facebook.home names (e.g. home.json beside this file).
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class Facebook {
	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	private static final long EXPIRES = 60L * 24 * 3600 * 1000;

	private final String m_appId;
	private String m_token;
	private long m_expires, m_lastUpdate;

	public Facebook(String appId) {
		m_appId = appId;
	}

	public String getAppId() {
		return m_appId;
	}

	/**
	 * Empty in this stub; the SDK reports the app install to Facebook here.
	 */
	public void publishInstall(Context context) {
	}

	public boolean isSessionValid() {
		return m_token != null && (m_expires == 0 || System.currentTimeMillis() < m_expires);
	}

	public void setTokenFromCache(String token, long expires, long lastUpdate) {
		m_token = token;
		m_expires = expires;
		m_lastUpdate = lastUpdate;
	}

	public String getAccessToken() {
		return m_token;
	}

	public long getAccessExpires() {
		return m_expires;
	}

	public long getLastAccessUpdate() {
		return m_lastUpdate;
	}

	/**
	 * Signs in the user of the system property stubs.facebook.id (unset: the dialog ends cancelled),
	 * granting the permissions asked. The token reads "stub:<user id>:<granted permissions>".
	 */
	public void authorize(Activity activity, final String[] permissions, final DialogListener listener) {
		// Read when authorize is called, with no login screen, unlike the SDK. The result is
		// delivered later on the main looper.
		final String id = System.getProperty("stubs.facebook.id");
		post(new Runnable() {
			public void run() {
				if (id == null) {
					listener.onCancel();
					return;
				}
				Set<String> granted = new LinkedHashSet<String>(Arrays.asList(permissions));
				if (isSessionValid() && m_token.startsWith("stub:" + id + ":")) granted.addAll(getPermissions());
				m_lastUpdate = System.currentTimeMillis();
				m_expires = m_lastUpdate + EXPIRES;
				m_token = "stub:" + id + ":" + String.join(",", granted);
				Bundle values = new Bundle();
				values.putString("access_token", m_token);
				values.putString("expires_in", String.valueOf(EXPIRES / 1000));
				listener.onComplete(values);
			}
		});
	}

	/**
	 * Ignores the result, which the SDK uses to finish a login done in another activity. Here
	 * authorize completes on its own.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/** Dialogs (the feed) complete with a post_id when signed in, and end cancelled otherwise. */
	public void dialog(Context context, String action, Bundle params, final DialogListener listener) {
		post(new Runnable() {
			public void run() {
				if (!isSessionValid()) {
					listener.onCancel();
					return;
				}
				Bundle values = new Bundle();
				// No dialog is shown. The id is the token's user id plus the clock, where the
				// SDK's feed dialog returns Facebook's post id.
				values.putString("post_id", m_token.split(":")[1] + "_" + System.currentTimeMillis());
				listener.onComplete(values);
			}
		});
	}

	/**
	 * "me" answers stubs.facebook.id, .first_name, .last_name and .email; "me/home" the file stubs.facebook.home
	 * names; other paths answer empty.
	 */
	public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
		try {
			if (graphPath.startsWith("me") && !isSessionValid())
				return new JSONObject().put("error", new JSONObject().put("message", "An active access token is required").put("type", "OAuthException")).toString();
			if (graphPath.equals("me")) {
				return new JSONObject().put("id", m_token.split(":")[1])
					.put("first_name", System.getProperty("stubs.facebook.first_name", ""))
					.put("last_name", System.getProperty("stubs.facebook.last_name", ""))
					.put("email", System.getProperty("stubs.facebook.email", "")).toString();
			}
			if (graphPath.equals("me/permissions")) {
				JSONObject granted = new JSONObject();
				for (String permission : getPermissions()) granted.put(permission, 1);
				return new JSONObject().put("data", new JSONArray().put(granted)).toString();
			}
			if (graphPath.equals("me/home") && System.getProperty("stubs.facebook.home") != null)
				return new String(Files.readAllBytes(Paths.get(System.getProperty("stubs.facebook.home"))), StandardCharsets.UTF_8);
			if (params != null && params.containsKey("batch"))
				return "[]";
			if (params != null && params.containsKey("ids")) {
				JSONObject objects = new JSONObject();
				for (String id : params.getString("ids").split(",")) objects.put(id, new JSONObject().put("id", id));
				return objects.toString();
			}
			return new JSONObject().put("data", new JSONArray()).toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	public String logout(Context context) throws IOException {
		setTokenFromCache(null, 0, 0);
		return "true";
	}

	private Set<String> getPermissions() {
		String[] parts = m_token.split(":", 3);
		Set<String> permissions = new LinkedHashSet<String>();
		if (parts.length == 3 && parts[2].length() > 0) permissions.addAll(Arrays.asList(parts[2].split(",")));
		return permissions;
	}

	private static void post(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}
}
