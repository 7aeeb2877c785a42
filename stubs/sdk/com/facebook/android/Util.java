// Stand-in for the legacy Facebook Android SDK (com.facebook.android): Graph API answer parsing.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
	private Util() {
	}

	/** Parses a Graph API answer; an {"error": {...}} answer throws it as a FacebookError. */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		JSONObject error = json.optJSONObject("error");
		if (error != null) throw new FacebookError(error.optString("message"), error.optString("type"));
		return json;
	}
}
