/*
 * Publishes a feed post through the Facebook dialog as soon as it is created, taking name, link,
 * caption, description and picture from the launching intent's extras. It closes itself when the
 * dialog completes or is cancelled, and shows an error message when the dialog fails.
 */
package com.solvarex.sportsrep.social;

import android.content.Intent;
import android.ext.app.Activity;
import android.ext.util.Log;
import android.os.Bundle;

import com.facebook.android.helpers.FbClient;
import com.solvarex.sportsrep.R;
import com.solvarex.sportsrep.cms.API;

public class FacebookActivity extends Activity {

	/**
	 * The first two keys reuse the standard subject and text extras, so a plain share intent
	 * already supplies the name and link.
	 */
	public static final String EXTRA_NAME = Intent.EXTRA_SUBJECT;		// String
	public static final String EXTRA_LINK = Intent.EXTRA_TEXT;			// String
	public static final String EXTRA_MEDIA = "social.intent.extra.MEDIA";	// String
	public static final String EXTRA_CAPTION = "social.intent.extra.CAPTION";	// String
	public static final String EXTRA_DESCRIPTION = "social.intent.extra.DESCRIPTION";	// String


	private FbClient m_client;

	@Override
	protected void onCreate(Bundle istate, Object[] ids) {
		m_client = new FbClient(API.getString("facebook"));

		Intent intent = getIntent();
		// Expects the launching intent to carry an extras bundle.
		stream_publish(intent.getExtras());
	}


	private void addParam(Bundle params, String name, String value) {
		// Absent extras are left out of the dialog parameters rather than sent as empty values.
		if (value != null) {
			params.putString(name, value);
		}
	}

	private void stream_publish(Bundle extras) {
		Bundle params = new Bundle();
		addParam(params, "name", extras.getString(EXTRA_NAME));
		addParam(params, "link", extras.getString(EXTRA_LINK));
		addParam(params, "caption", extras.getString(EXTRA_CAPTION));
		addParam(params, "description", extras.getString(EXTRA_DESCRIPTION));
		addParam(params, "picture", extras.getString(EXTRA_MEDIA));

		m_client.dialog(this, "feed", params, new String[0], new FbClient.DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				// The toast appears only when the result holds a post_id; the activity finishes in
				// both cases.
				if (values.containsKey("post_id")) {
					makeToast(getString(R.string.fb_published));
				}

				finish();
			}

			@Override
			public void onError(Throwable error) {
				error(error);
			}

			@Override
			public void onCancel() {
				finish();
			}
		});
	}

	private void error(Throwable error) {
		android.ext.util.Log.e(error);

		showErrorMessage(error.getMessage(), true);
	}
}
