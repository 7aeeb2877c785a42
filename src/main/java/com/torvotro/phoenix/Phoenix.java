/*
 * Posts identity, event, user, account, device and install records as query parameters to a server
 * whose base URL comes from API.getUrl("phoenix"), each inside a background NetworkTask.
 * identity() gets an ID from the server and keeps it in PHOENIX_ID and in the "phoenix"
 * preferences. Every other record goes through send(), which needs that ID, so identity() or id()
 * must have filled it first. Failures are only logged and never reach the caller.
 */
package com.torvotro.phoenix;

import android.content.Context;
import android.content.SharedPreferences;
import android.ext.net.HttpClient;
import android.ext.net.HttpConnection;
import android.ext.net.HttpError;
import android.ext.net.HttpUtils;
import android.ext.os.SimpleAsyncTask;
import android.ext.preference.Preferences;
import android.util.Log;

import com.solvarex.sportsrep.cms.API;

import java.util.Properties;

import org.json.JSONObject;

public final class Phoenix
{

	// DATA SECTION
	private final static boolean DEBUG = true;
	private static final String TAG = "Phoenix";
	
	/**
	 * Shared by all tasks: NetworkTask rewrites PHOENIX_URL on every execute, and PHOENIX_ID
	 * caches the stored or server-issued ID.
	 */
	private static String PHOENIX_URL = null;
	private static String PHOENIX_ID = null;
	
	private final static Properties HEADERS = new Properties();
	static { HEADERS.setProperty("accept", "application/json"); }

	/**
	 * Given to HttpClient.doRequest as the body properties. Nothing is ever added to it, so every
	 * parameter travels in the query string.
	 */
	private final static Properties POST = new Properties();
	

	// SETTINGS SECTION

	private Phoenix() {
	}

	private static void setPhoenixID(Context context, String phoenixID) {
		SharedPreferences settings = Preferences.getSharedPreferences(context, "phoenix");
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("phoenixID", phoenixID);
		editor.apply();
	}
	
	private static String getPhoenixID(Context context) {
		SharedPreferences settings = Preferences.getSharedPreferences(context, "phoenix");
		return settings.getString("phoenixID", null);
	}
	
	private static String getServerUrl() {
		String url = API.getUrl("phoenix");
		if (url.equals("http://")) {
			url = null;
		} else if (url.endsWith("/")){
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	private static String getEdition() {
		return API.getRegionCode();
	}
	
	// GENERAL UTILITY SECTION

	private static Properties getParams() {
		// With DEBUG on, parameters are recorded in insertion order so the log line in post lists
		// them.
		return DEBUG ? new DebugProperties() : new Properties();
	}
	
	/**
	 * Null or empty values are left out of the request.
	 */
	private static void addParam(Properties params, String key, String value) {
		if (value != null && value.length() > 0) {
			params.setProperty(key, value);
		}
	}
	
	/**
	 * Reads keyValues as alternating keys and values. For example, ("name","x","age","") sets only
	 * name=x, because the empty age is dropped.
	 */
	private static void addParams(Properties params, String... keyValues) {
		for (int i = 0; i < keyValues.length;) {
			addParam(params, keyValues[i++], keyValues[i++]);
		}
	}
	
	/**
	 * Unlike the three-argument form, this always sets the key: a null value is replaced by
	 * defValue and an empty value is kept.
	 */
	private static void addParam(Properties params, String key, String value, String defValue) {
		params.setProperty(key, value != null ? value : defValue);
	}

	// EVENTS REGISTRATION SECTION

	public static String id(Context context) {
		// Loads the stored ID lazily and returns null when none is stored.
		if (PHOENIX_ID == null) {
			PHOENIX_ID = getPhoenixID(context);
		}
		return PHOENIX_ID;
	}
	
	public static void identity(final Context context, final String... keyValues) {
		new NetworkTask() {
			
			@Override
			protected void run() throws Exception {
				if (PHOENIX_ID == null) {
					PHOENIX_ID = getPhoenixID(context);
				}
				try {
					Properties params = getParams();
					addParam(params, "phoenixID", PHOENIX_ID);
					addParams(params, keyValues);
					addParam(params, "edition", getEdition(), "");
					// post has already checked that status is 200, and the phoenixID in the reply
					// replaces the cached ID.
					JSONObject json = post(context, "/identity", params);
					PHOENIX_ID = json.getString("phoenixID");
					setPhoenixID(context, PHOENIX_ID);
				} catch (PhoenixException e) {
					// In the repeat run the stored ID has been cleared, so PHOENIX_ID is null. A
					// second 404 is then rethrown rather than retried, which limits the retry to
					// one.
					if (e.isHttpError(404) && PHOENIX_ID != null) {
						// stored ID is unknown to the server: forget it and ask for a new one
						PHOENIX_ID = null;
						setPhoenixID(context, null);
						run();
					} else {
						throw e;
					}
				}
		}}.execute();
	}
	
	public static void event(final String action, final String category, final String type, final String group, final String provider, final String label) {
		new NetworkTask() {
			
			@Override
			protected void run() throws Exception {
				Properties params = getParams();
				// edition, action and category are always sent, as empty strings when null. The
				// other four parameters are omitted when null or empty.
				addParam(params, "edition", getEdition(), "");
				addParam(params, "action", action, "");
				addParam(params, "category", category, "");
				addParam(params, "type", type);
				addParam(params, "group", group);
				addParam(params, "provider", provider);
				addParam(params, "label", label);
				send("/event", params);
		}}.execute();
	}
	
	public static void user(final String... keyValues) {
		new NetworkTask() {
			
			@Override
			protected void run() throws Exception {
				Properties params = getParams();
				addParams(params, keyValues);
				send("/user", params);
		}}.execute();
	}
	
	public static void account(final String... keyValues) {
		new NetworkTask() {
			
			@Override
			protected void run() throws Exception {
				Properties params = getParams();
				addParams(params, keyValues);
				send("/account", params);
		}}.execute();
	}
	
	public static void device(final String... keyValues) {
		new NetworkTask() {
			
			@Override
			protected void run() throws Exception {
				Properties params = getParams();
				addParams(params, keyValues);
				send("/device", params);
		}}.execute();
	}

	public static void install(final String... keyValues) {
		new NetworkTask() {
			
			@Override
			protected void run() throws Exception {
				Properties params = getParams();
				addParams(params, keyValues);
				send("/install", params);
		}}.execute();
	}

	// REST OPERATIONS SECTION

	private static void send(String url, Properties params) throws PhoenixException {
		// Without an ID, an IllegalStateException naming the path, plus action and category when
		// present, is thrown, and NetworkTask only logs it.
		if (PHOENIX_ID == null) {
			PhoenixException e = new PhoenixException(url, params, null);
			throw new IllegalStateException("Phoenix ID is not set: " + e.getUrl());
		}
		addParam(params, "phoenixID", PHOENIX_ID);
		post(null, url, params);
	}
	
	private static JSONObject post(Context context, String url, Properties params) throws PhoenixException {
		try {
			Log.d(TAG, url + " " + params);
			// The parameters are form-encoded after the path. For example, "/event" with
			// action=open becomes PHOENIX_URL + "/event?action=open" plus the remaining pairs.
			HttpConnection cnx = HttpClient.doRequest(context, HEADERS, PHOENIX_URL + url + "?" + HttpUtils.getForm(params), POST);
			try {
				String content = HttpUtils.getContent(cnx.getInputStream(), cnx.getContentType());
				JSONObject json = new JSONObject(content);
				// The status field in the reply, not the transport, decides success. Any value
				// other than 200 becomes an HttpError carrying the message field, which
				// isHttpError later inspects.
				int errorCode = json.getInt("status");
				if (errorCode != 200) {
					String errorMessage = json.getString("message");
					throw new HttpError(url, errorCode, errorMessage);
				}
				return json;
			} finally {
				cnx.disconnect();
			}
		} catch (Throwable t) {
			// Every failure, including the HttpError above and JSON errors, is wrapped together
			// with the path and params.
			throw new PhoenixException(url, params, t);
		}
	}
	
	// INTERNAL CLASSES SECTION
	
	private static class DebugProperties extends Properties {
		
		private StringBuffer BUF = new StringBuffer();
		
		@Override
		public Object setProperty(String key, String value) {
			if (BUF.length() > 0) BUF.append(", ");
			BUF.append(key).append('=').append(value);
			return super.setProperty(key, value);
		}

		@Override
		public String toString() {
			return BUF.toString();
		}
	}
	
	private static class PhoenixException extends Exception {
		
		private String m_url;
		
		/**
		 * m_url is a label for log messages: the path, with action and category appended when
		 * params hold them.
		 */
		public PhoenixException(String url, Properties params, Throwable cause) {
			super(cause);
			String action = params.getProperty("action");
			if (action != null) {
				url += "?action=" + action;
			}
			String category = params.getProperty("category");
			if (category != null) {
				url += "&category=" + category;
			}
			m_url = url;
		}

		public String getUrl() {
			return m_url;
		}
		
		public boolean isHttpError(int errorCode) {
			return this.getCause() instanceof HttpError && ((HttpError)this.getCause()).getErrorCode() == errorCode;
		}
		
		@Override
		public String toString() {
			return this.getCause().toString();
		}
	}
	
	/**
	 * Base for every request task. execute refreshes the base URL first and runs only when one is
	 * configured, and doInBackground logs any throwable from run instead of passing it on.
	 */
	private static abstract class NetworkTask extends SimpleAsyncTask {

		@Override
		protected void doInBackground() throws Exception {
			try {
				run();
			} catch (Throwable t) {
				Log.e(TAG, android.ext.util.Log.getStackTraceString(t));
			}
		}

		@Override
		public void execute() {
			// The URL is re-read before every task, so a change in the API configuration applies
			// to the next call.
			PHOENIX_URL = getServerUrl();
			if (PHOENIX_URL != null) {
				super.execute();
			} else {
				Log.w(TAG, "Phoenix URL is not set");
			}
		}

		protected abstract void run() throws Exception;
	}
}
