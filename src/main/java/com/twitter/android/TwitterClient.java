/*
 * Signs and sends requests to Twitter REST endpoints using OAuth 1.0 with HMAC-SHA1. Each public
 * call goes through http_request, which builds an authorization header with oauth_header and
 * oauth_signature. It then puts the parameters on the URL for GET or in the body otherwise, and
 * parses the reply as form-encoded or JSON according to the expected type. The user token pair is
 * instance state: authorize obtains it, setToken restores it, and the status, profile and timeline
 * calls refuse to run without both parts. The nonce counter is static and shared by all instances.
 */
package com.twitter.android;

import android.ext.net.HttpClient;
import android.ext.net.HttpConnection;
import android.ext.net.HttpUtils;
import android.net.Uri;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwitterClient {

	/**
	 * setStatus compares this limit against String.length.
	 */
	public static final int MAX_STATUS_LENGTH = 140; // symbols

	// Twitter REST API
	private static final String ACCESS_TOKEN_URL = "https://api.twitter.com/oauth/access_token";
	private static final String VERIFY_CRENDENTIALS_URL = "https://api.twitter.com/1.1/account/verify_credentials.json";
	private static final String HOME_TIMELINE_URL = "https://api.twitter.com/1.1/statuses/home_timeline.json";
	private static final String UPDATE_STATUS_URL = "https://api.twitter.com/1.1/statuses/update.json";

	/**
	 * The consumer pair is set once in the constructor. TOKEN and TOKEN_SECRET start null and are
	 * filled by authorize or setToken.
	 */
	private String CONSUMER_KEY; // application
	private String CONSUMER_SECRET; // application
	private String TOKEN; // user
	private String TOKEN_SECRET; // user

	// a nonce should be generated anew for every request so that an identical
	// request can be distinguished from earlier requests
	private static int NONCE = 0;

	public TwitterClient(final String consumer_key, final String consumer_secret) {
		this.CONSUMER_KEY = consumer_key;
		this.CONSUMER_SECRET = consumer_secret;
	}

	// create HMAC-SHA1 signature
	private static String hmac_sha1(final String key, final String msg) {
		// The MAC is Base64-encoded without line breaks so it can sit inside a header. Any crypto
		// or encoding failure becomes an unchecked RuntimeException.
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
			return Base64.encodeToString(mac.doFinal(msg.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String encode(final String s) {
		// Uri.encode leaves ! ' ( ) * as they are, but OAuth percent encoding escapes them, so
		// they are replaced afterwards; for example "a(b)" becomes "a%28b%29".
		return Uri.encode(s).replace("!", "%21").replace("'", "%27").replace("(", "%28").replace(")", "%29").replace("*", "%2A");
	}

	// save oauth_signature value as part of the request
	private String oauth_signature(final String method, final String url, final Properties args) {

		// a collection of all request parameters
		StringBuffer buf = new StringBuffer();
		// The TreeSet sorts parameter names, because the signature base string needs its
		// parameters in sorted order.
		for (Object name : new TreeSet<Object>(args.keySet())) {
			String key = (String) name;
			String value = args.getProperty(key);

			if (buf.length() > 0) {
				buf.append('&');
			}
			buf.append(key).append('=').append(encode(value)); // parameter name and
			// value
		}

		// the signing key is simply the consumer_secret + '&'
		// signing key may contain the token_secret value
		String key = encode(CONSUMER_SECRET) + "&";
		// Before a user token exists the key is "consumersecret&"; after authorization it becomes
		// "consumersecret&tokensecret".
		if (TOKEN_SECRET != null) {
			key += encode(TOKEN_SECRET);
		}

		// HTTP method should be uppercase
		// don't forget the encode
		String msg = method + "&" + encode(url) + "&" + encode(buf.toString());

		// The base string is METHOD&url&params, each part encoded, so parameter values are encoded
		// twice: a space becomes %20 in buf and then %2520 here.
		return hmac_sha1(key, msg);
	}

	// OAuth authorization header
	private String oauth_header(final String method, final String url, final Properties form) {

		Properties args = new Properties();
		// These are the oauth_ parameters; oauth_token is added only once a user token exists.
		args.setProperty("oauth_version", "1.0");
		args.setProperty("oauth_signature_method", "HMAC-SHA1");
		args.setProperty("oauth_consumer_key", CONSUMER_KEY);
		if (TOKEN != null) {
			args.setProperty("oauth_token", TOKEN);
		}
		// The timestamp is in whole seconds, and each header takes the next value of the static
		// nonce counter.
		args.setProperty("oauth_timestamp", "" + (System.currentTimeMillis() / 1000));
		args.setProperty("oauth_nonce", "" + (NONCE++));

		StringBuffer buf = new StringBuffer("OAuth ");

		// The header lists only the oauth_ parameters, each followed by ", ", so the signature can
		// be appended last.
		for (Enumeration<?> e = args.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			String value = args.getProperty(key);

			buf.append(key).append("=\"").append(encode(value)).append("\", ");
		}

		// query parameters as it is
		if (form != null) {
			// Form parameters are merged after the header text is built, so they are signed but do
			// not appear in the header.
			args.putAll(form);
		}

		String sig = oauth_signature(method, url, args);

		buf.append("oauth_signature").append("=\"").append(encode(sig)).append("\"");

		return buf.toString();
	}

	// parse form encoded query string into properties values
	private Properties read_form(final InputStream in) throws IOException {
		// Splits key=value pairs on '&' one byte at a time, turning each byte into one char with
		// no percent-decoding.
		Properties form = new Properties();
		String key = "";
		String value = "";

		boolean parseKey = true;
		for (;;) {
			char c;

			int b = in.read();
			if (b == -1) {
				break;
			}

			c = (char) b;

			// Until '=' every char joins the key; after it every char up to '&' joins the value,
			// so an '=' inside a value is kept.
			if (parseKey) {
				switch (c) {
				case '=':
					parseKey = false;

					break;

				default:
					key += c;
					break;
				}

				continue;
			}

			switch (c) {
			case '&':
				parseKey = true;

				form.setProperty(key, value);

				key = value = "";
				break;

			default:
				value += c;
				break;
			}
		}

		// last parameter
		form.setProperty(key, value);

		// The last pair has no trailing '&', so it is stored after the loop ends.
		return form;
	}

	private Object read_json_object(final InputStream in, final String contentType) throws IOException {
		try {
			// A body starting with "[" becomes a JSONArray and anything else a JSONObject; any
			// read or parse failure becomes an IOException.
			String response = HttpUtils.getContent(in, contentType);

			// array or object?
			if (response.startsWith("[")) {
				return new JSONArray(response);
			}
			return new JSONObject(response);
		} catch (Exception e) {
			throw new IOException("Invalid JSON response");
		}
	}

	// generic http request handler
	private Object http_request(final String method, final String url_str, Properties form, final String contentType) throws IOException {
		Object o = null;

		// OAuth authorization header
		Properties headers = new Properties();
		// The header is built from the original form before GET moves it onto the URL, so query
		// parameters are still signed.
		headers.setProperty("authorization", oauth_header(method, url_str, form));

		// GET sends its parameters over the query string,
		// other methods send them via the content body
		String url = url_str;
		if (method.equals("GET") && (form != null)) {

			// append to the query string
			url += "?" + HttpUtils.getForm(form);

			// Cleared so that doRequest sends no body for GET.
			form = null;
		}

		HttpConnection cnx = HttpClient.doRequest(null, headers, url, form);

		// A null contentType means the reply is not read, and the connection is closed at once.
		if (contentType == null) {
			cnx.disconnect();
		} else {
			try {
				InputStream in = cnx.getInputStream();

				// parse server response by content-type
				if (contentType.equals("application/x-www-form-urlencoded")) {
					o = read_form(in);
				} else if (contentType.equals("application/json")) {
					o = read_json_object(in, cnx.getContentType());
				} else {
					throw new IOException("Unknown content-type: " + contentType);
				}
			} finally {
				// Disconnects even when parsing throws.
				cnx.disconnect();
			}
		}

		return o;
	}

	/** authorization */
	public void authorize(final String username, final String password) throws IOException {
		// The old token is cleared first, so the access-token request is signed with the consumer
		// secret alone.
		this.TOKEN = null;
		this.TOKEN_SECRET = null;

		// xAuth - client authorization over a secure connection
		Properties form = new Properties();
		form.setProperty("x_auth_mode", "client_auth");
		form.setProperty("x_auth_username", username);
		form.setProperty("x_auth_password", password);

		// this token should be stored
		Properties resp = (Properties) http_request("POST", ACCESS_TOKEN_URL, form, "application/x-www-form-urlencoded");
		// getProperty yields null for a missing key, which leaves the client without a usable
		// token.
		this.TOKEN = resp.getProperty("oauth_token");
		this.TOKEN_SECRET = resp.getProperty("oauth_token_secret");
	}

	/** reuse existing token */
	public void setToken(final String token, final String token_secret) {
		this.TOKEN = token;
		this.TOKEN_SECRET = token_secret;
	}

	/** every user has its own token */
	public String[] getToken() {
		// Returns null unless both parts are present.
		if ((TOKEN != null) && (TOKEN_SECRET != null)) {
			return new String[] { TOKEN, TOKEN_SECRET };
		}
		return null;
	}

	public boolean isValidToken() {
		if ((TOKEN == null) || (TOKEN_SECRET == null)) {
			return false;
		}

		try {
			// Any IOException, including a connection failure, counts as an invalid token; the
			// reply body is not read.
			http_request("GET", VERIFY_CRENDENTIALS_URL, null, null);
		} catch (IOException e) {
			return false;
		}

		return true;
	}

	public void setStatus(final String status) throws IOException {
		if ((TOKEN == null) || (TOKEN_SECRET == null)) {
			throw new IOException("Login failed");
		}

		// A status over 140 chars is rejected before any request is made.
		if (status.length() > MAX_STATUS_LENGTH) {
			throw new IOException("Message is too long");
		}

		Properties form = new Properties();
		form.setProperty("status", status);

		// The reply is not read.
		http_request("POST", UPDATE_STATUS_URL, form, null);
	}

	public JSONObject getProfile() throws IOException {
		if ((TOKEN == null) || (TOKEN_SECRET == null)) {
			throw new IOException("Login failed");
		}

		return (JSONObject) http_request("GET", VERIFY_CRENDENTIALS_URL, null, "application/json");
	}

	public JSONArray getTimeline(final int count, final String since_id, final String max_id) throws IOException {
		if ((TOKEN == null) || (TOKEN_SECRET == null)) {
			throw new IOException("Login failed");
		}

		Properties form = new Properties();
		// count is always sent, while since_id and max_id are sent only when non-null; because
		// this is a GET, they all go on the query string.
		form.setProperty("count", "" + count);
		if (since_id != null) {
			form.setProperty("since_id", since_id);
		}
		if (max_id != null) {
			form.setProperty("max_id", max_id);
		}

		return (JSONArray) http_request("GET", HOME_TIMELINE_URL, form, "application/json");
	}

}
