/*
 * Wraps one Facebook SDK object so that dialogs and Graph requests can first make sure the user is
 * logged in with the permissions they need. When a public dialog or request method gets a non-null
 * permission array, authorize restores the token cached in the "facebook" preferences. It then
 * checks the granted permissions and runs the SDK login flow only when needed, and the actual call
 * follows. All error paths pass through checkError, which logs out on an OAuthException. Login
 * saves the session and logout clears it. Async requests run on an AsyncTask, while the blocking
 * request parks the calling thread until authorization started on the UI thread finishes.
 */
package com.facebook.android.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.app.Activity;
import android.ext.os.AsyncTask;
import android.ext.preference.Preferences;
import android.ext.util.Config;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.util.Iterator;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class FbClient
{
	/**
	 * The single SDK instance, whose token, expiry and last-update time restoreSession loads from
	 * the "facebook" preferences and saveSession writes back.
	 */
	private Facebook m_facebook;

	public FbClient(String appId) {
		m_facebook = new Facebook(appId);
	}

	public String getAppId() {
		return m_facebook.getAppId();
	}

	public void publishInstall(Context context) {
		m_facebook.publishInstall(context);
	}

	/**
	 * Counts the response keys that equal some requested permission and succeeds when that count
	 * equals the array length. For example, requesting {"email","publish_stream"} against keys
	 * {installed, email, publish_stream} counts 2 and matches. An empty array always matches.
	 */
	private boolean matches(JSONObject response, String[] permissions) {
		int count = 0;
		for (Iterator<String> keys = response.keys(); keys.hasNext();) {
			String key = keys.next();
			for (int i = 0; i < permissions.length; i++) {
				if (key.equals(permissions[i])) {
					count++;
				}
			}
		}
		return count == permissions.length;
	}
	
	/**
	 * Reloads the cached session first so that a token from an earlier login is reused. With no
	 * valid session the login flow runs. With a valid session and a non-empty list, the granted
	 * permissions are fetched and the login flow runs again only if one is missing. An empty list
	 * succeeds at once.
	 */
	private void authorize(final Activity activity, final String[] permissions, final AuthorizeListener listener) {
		restoreSession(activity);
		if (m_facebook.isSessionValid() == false) {
			doAuthorize(activity, permissions, listener);
		} else if (permissions.length > 0) {
			// Null permissions make this inner request skip authorize, so the check does not
			// recurse.
			request(activity, "me/permissions", null, new RequestListener()
			{
				@Override
				public void onComplete(JSONObject response) {
					try {
						// The endpoint's data array holds one object whose keys are the granted
						// permissions. A missing array or empty data throws here and is reported
						// through onError.
						if (matches(response.getJSONArray("data").getJSONObject(0), permissions) == false) {
							doAuthorize(activity, permissions, listener);
						} else {
							listener.onAuthorized();
						}
					} catch (Throwable t) {
						checkError(activity, t);
						listener.onError(t);
					}
				}

				@Override
				public void onError(Throwable t) {
					checkError(activity, t);
					listener.onError(t);
				}
				
				@Override
				public void onCancel() {
					listener.onCancel();
				}
				
			});
		} else {
			listener.onAuthorized();
		}
	}
	
	/**
	 * The SDK's login result comes back through the activity's onActivityResult, so a temporary
	 * listener forwards it to authorizeCallback. Every outcome, including a synchronous throw from
	 * authorize, removes that listener again.
	 */
	private void doAuthorize(final Activity activity, final String[] permissions, final AuthorizeListener listener) {
		final Activity.OnActivityResultListener _listener = new Activity.OnActivityResultListener()
		{
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				m_facebook.authorizeCallback(requestCode, resultCode, data);
			}
		};
		activity.addOnActivityResultListener(_listener);
		try {
			m_facebook.authorize(activity, permissions, new Facebook.DialogListener()
			{
				@Override
				public void onComplete(Bundle values) {
					// The token is stored before notifying, so later restoreSession calls pick it
					// up.
					saveSession(activity);
					listener.onAuthorized();
					activity.removeOnActivityResultListener(_listener);
				}

				@Override
				public void onFacebookError(FacebookError error) {
					checkError(activity, error);
					listener.onError(error);
					activity.removeOnActivityResultListener(_listener);
				}

				@Override
				public void onError(DialogError error) {
					checkError(activity, error);
					listener.onError(error);
					activity.removeOnActivityResultListener(_listener);
				}

				@Override
				public void onCancel() {
					listener.onCancel();
					activity.removeOnActivityResultListener(_listener);
				}
			});
		} catch (Throwable t) {
			checkError(activity, t);
			listener.onError(t);
			activity.removeOnActivityResultListener(_listener);
		}
	}
	
	public void dialog(final Activity activity, final String action, final String[] permissions, final DialogListener listener) {
		dialog(activity, action, new Bundle(), permissions, listener);
	}

	/**
	 * Null permissions skip authorization entirely. A non-null array, even an empty one, first
	 * restores the session and logs in if it is not valid.
	 */
	public void dialog(final Activity activity, final String action, final Bundle params, final String[] permissions, final DialogListener listener) {
		if (permissions == null) {
			doDialog(activity, action, params, listener);
		} else {
			authorize(activity, permissions, new AuthorizeListener()
			{
				@Override
				public void onAuthorized() {
					doDialog(activity, action, params, listener);
				}

				@Override
				public void onError(Throwable t) {
					checkError(activity, t);
					listener.onError(t);
				}

				@Override
				public void onCancel() {
					listener.onCancel();
				}
			});
		}
	}
	
	/**
	 * Maps SDK dialog callbacks onto the caller's listener, sending SDK and thrown errors through
	 * checkError first.
	 */
	private void doDialog(final Context context, final String action, final Bundle params, final DialogListener listener) {
		try {
			m_facebook.dialog(context, action, params, new Facebook.DialogListener()
			{
				@Override
				public void onComplete(Bundle values) {
					listener.onComplete(values);
				}

				@Override
				public void onFacebookError(FacebookError error) {
					checkError(context, error);
					listener.onError(error);
				}

				@Override
				public void onError(DialogError error) {
					checkError(context, error);
					listener.onError(error);
				}

				@Override
				public void onCancel() {
					listener.onCancel();
				}
			});
		} catch (Throwable t) {
			checkError(context, t);
			listener.onError(t);
		}
	}

	public void request(final Activity activity, final String path, final String[] permissions, final RequestListener listener) {
		request(activity, path, new Bundle(), "GET", permissions, listener);
	}
	
	public void request(final Activity activity, final String path, final Bundle params, final String method, final String[] permissions, final RequestListener listener) {
		if (permissions == null) {
			doRequest(activity, path, params, method, listener);
		} else {
			authorize(activity, permissions, new AuthorizeListener()
			{
				@Override
				public void onAuthorized() {
					doRequest(activity, path, params, method, listener);
				}

				@Override
				public void onError(Throwable t) {
					checkError(activity, t);
					listener.onError(t);
				}

				@Override
				public void onCancel() {
					listener.onCancel();
				}
			});
		}
	}
	
	/**
	 * The network call and parsing run in doInBackground, and the JSONObject or Throwable is
	 * handed to onProgressUpdate. The listener is therefore called only from there, with the type
	 * of the object deciding between onComplete and onError.
	 */
	private void doRequest(final Context context, final String path, final Bundle params, final String method, final RequestListener listener) {
		new AsyncTask<Object>(context)
		{
			protected void doInBackground() {
				try {
					JSONObject response = Util.parseJson(m_facebook.request(path, params, method));
					publishProgress(response);
				} catch (Throwable t) {
					checkError(context, t);
					publishProgress(t);
				}
			}
			
			protected void onProgressUpdate(Object response) {
				if (response instanceof JSONObject) {
					listener.onComplete((JSONObject) response);
				} else {
					listener.onError((Throwable) response);
				}
			}
			
		}.execute();
	}
	
	// Blocking variants: they must not be called on the UI thread
	
	public JSONObject request(Activity activity, String path, String[] permissions) throws Throwable {
		return request(activity, path, new Bundle(), "GET", permissions);
	}

	public JSONObject request(final Activity activity, final String path, final Bundle params, final String method, final String[] permissions) throws Throwable {
		if (permissions != null) {
			// Authorization may show UI and is started with runOnUiThread, so waiting for it on
			// the UI thread would block the very work being waited on.
			if (Config.isOnUiThread()) {
				throw new RuntimeException("Cannot call request() on UI thread, please use async version instead.");
			}
			final Object LOCK = new Object();
			// One-element arrays let the anonymous listener, which can only capture final
			// variables, pass the error and the done flag back to this thread.
			final Throwable[] pError = new Throwable[1];
			final boolean[] pDone = new boolean[1];
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					authorize(activity, permissions, new AuthorizeListener()
					{
						@Override
						public void onAuthorized() {
							synchronized (LOCK) {
								pDone[0] = true;
								LOCK.notify();
							}
						}

						@Override
						public void onError(Throwable t) {
							checkError(activity, t);
							pError[0] = t;
							onAuthorized(); // wakes up the waiting thread
						}
						
						@Override
						public void onCancel() {
							onAuthorized(); // wakes up the waiting thread
						}
					});
				}
			});
			synchronized (LOCK) {
				try {
					// The flag is written under LOCK, so a completion that happens before this
					// thread starts waiting is still seen and the loop exits without waiting.
					while (!pDone[0]) {
						LOCK.wait();
					}
				} catch (InterruptedException ignore) {
				}
			}
			// A cancel sets no error, so in that case execution continues to the request below.
			if (pError[0] != null) {
				throw pError[0];
			}
		}
		return doRequest(activity, path, params, method);
	}
	
	/**
	 * parseJson yields a JSONObject, so a top-level array is wrapped under a data key first. For
	 * example, [1,2] becomes { "data": [1,2] }.
	 */
	private JSONObject doRequest(Context context, String path, Bundle params, String method) throws Throwable {
		try {
			String response = m_facebook.request(path, params, method);
			if (response.startsWith("[")) {
				response = "{ \"data\": " + response + " }";
			}
			return Util.parseJson(response);
		} catch (Throwable t) {
			checkError(context, t);
			throw t;
		}
	}

	/**
	 * Only an SDK error of type OAuthException clears the session. Any other failure leaves the
	 * stored token in place.
	 */
	private void checkError(Context context, Throwable t) {
		if (t instanceof FacebookError) {
			String errorType = ((FacebookError) t).getErrorType();
			if ("OAuthException".equals(errorType)) {
				logout(context);
			}
		}
	}
	
	/**
	 * Clears the in-memory token and saves the cleared values at once, then runs the SDK logout in
	 * the background and ignores its failures. The local session is therefore gone even if that
	 * call fails.
	 */
	public void logout(Context context) {
		m_facebook.setTokenFromCache(null, 0, 0);
		saveSession(context);
		new AsyncTask<Void>(context)
		{
			@Override
			protected void doInBackground() {
				try { m_facebook.logout(context); } catch (Throwable ignore) { }
			}

			@Override
			protected void onProgressUpdate(Void v) {
			}
		}.execute();
	}
	
	private void restoreSession(Context context) {
		SharedPreferences settings = Preferences.getSharedPreferences(context, "facebook");
		// Missing keys give a null token and zero times.
		String token = settings.getString("token", null);
		long expires = settings.getLong("expires", 0);
		long last_update = settings.getLong("lastUpdate", 0);
		m_facebook.setTokenFromCache(token, expires, last_update);
	}
	
	private void saveSession(Context context) {
		SharedPreferences settings = Preferences.getSharedPreferences(context, "facebook");
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("token", m_facebook.getAccessToken());
		editor.putLong("expires", m_facebook.getAccessExpires());
		editor.putLong("lastUpdate", m_facebook.getLastAccessUpdate());
		editor.apply();
	}

	// Internal interfaces

	private interface AuthorizeListener {
		void onAuthorized();
		void onError(Throwable t);
		void onCancel();
	}

	// Public interfaces

	public interface DialogListener {
		void onComplete(Bundle values);
		void onCancel();
		void onError(Throwable t);
	}

	public interface RequestListener {
		void onComplete(JSONObject response);
		void onCancel();
		void onError(Throwable t);
	}
}
