/*
 * Builds News items from the user's Facebook home feed. getFlow fetches the feed, collects each
 * post's object_id, fetches those objects in one batch request and indexes them by id; parsePost
 * then turns each post into a News whose snippet is HTML built from the post text and counts, with
 * at most one media item taken from the post or, for photos, from the batched object. The JSON
 * helpers treat missing or empty fields as defaults, so sparse posts still parse.
 */
package com.solvarex.sportsrep.social;

import android.content.Context;
import android.ext.app.Activity;
import android.ext.util.Log;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.android.helpers.FbClient;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Media;
import com.solvarex.sportsrep.cms.News;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookSocialPlugin implements SocialPlugins.Impl {

	private FbClient m_client;


	public FacebookSocialPlugin() {
		m_client = new FbClient(API.getString("facebook"));
	}


	@Override
	public ArrayList<News> getFlow(Context context, int max) throws Exception {
		// The client needs an Activity for its requests, so any other context, such as a service,
		// falls through to the exception below.
		if (context instanceof Activity) {
			try {
				String source = "me/home";
				String[] permissions = {
					"read_stream", "user_photos", "user_videos", "friends_photos", "friends_videos"
				};
				final JSONArray data = m_client.request((Activity) context, source, permissions).getJSONArray("data");
				final String[] ids = object_ids(data);
				final HashMap<String, JSONObject> objects = getObjects(context, ids);
				final ArrayList<News> flow = parseFlow(context, data, objects);

				return flow;
			} catch (Throwable t) {
				// Exceptions are rethrown unchanged; Errors and other throwables are wrapped so
				// they fit the declared signature.
				if (t instanceof Exception)
					throw (Exception) t;
				throw new RuntimeException(t);
			}
		}

		throw new Exception("Cannot get feed from Service");
	}

	private HashMap<String, JSONObject> getObjects(Context context, String[] ids) throws Exception {
		Bundle params = new Bundle();
		// The batch parameter is a JSON array of GET requests, one per non-null id, sent as a
		// single POST to the root path.
		params.putString("batch", batch(ids, "GET"));

		try {
			final JSONArray data = m_client.request((Activity) context, "/", params, "POST", null).getJSONArray("data");

			return parseObjects(data);
		} catch (Throwable t) {
			if (t instanceof Exception)
				throw (Exception) t;
			throw new RuntimeException(t);
		}
	}

	private static String[] object_ids(JSONArray data) throws Exception {
		// The array stays index-aligned with the feed; a post without an object_id leaves null at
		// its index.
		final String[] ids = new String[data.length()];
		final int l = data.length();
		for (int i = 0; i < l; i++) {
			final JSONObject post = data.getJSONObject(i);
			String object_id = getString(post, "object_id", null);
			ids[i] = object_id;
		}

		return ids;
	}

	/**
	 * Null ids are skipped. Example: ids {"1", null, "2"} give [{ "method": "GET", "relative_url":
	 * "1" },{ "method": "GET", "relative_url": "2" }], and no usable ids give [].
	 */
	private static String batch(String[] ids, String batch_method) {
		StringBuffer pb = new StringBuffer();
		for (String batch_id : ids) {
			if ( batch_id != null) {
				if (pb.length() > 0)
					pb.append(',');
				pb.append("{ \"method\": \"GET\", \"relative_url\": \"" + batch_id + "\" }");
			}
		}

		return "[" + pb.toString() + "]";
	}


	private static String getString(JSONObject item, String name, String defValue) {
		// Missing fields and empty strings both yield defValue; {"name":""} with a null default
		// returns null.
		String value = item.optString(name, "");
		if (value.length() == 0)
			value = defValue;

		return value;
	}

	private static String getString(JSONObject item, String name, String child, String defValue) {
		// Reads item.name.child and returns defValue when the nested object is absent.
		JSONObject subitem = item.optJSONObject(name);
		if (subitem != null)
			defValue = getString(subitem, child, defValue);

		return defValue;
	}

	private static int getInt(JSONObject item, String name) {
		// A missing field and an actual -1 both come back as 0, so callers never see -1.
		int value = item.optInt(name, -1);
		if (value == -1)
			value = 0;

		return value;
	}

	private static int getInt(JSONObject item, String name, String child) {
		JSONObject subitem = item.optJSONObject(name);
		int value = (subitem == null ? 0 : getInt(subitem, child));

		return value;
	}

	/**
	 * Counts the entries of item.name.data; "comments": {"data": [a, b]} gives 2, and a missing
	 * level gives 0.
	 */
	private static int getSize(JSONObject item, String name) {
		int value = 0;

		JSONObject subitem = item.optJSONObject(name);
		if (subitem != null) {
			JSONArray subarr = subitem.optJSONArray("data");
			if (subarr != null)
				value = subarr.length();
		}

		return value;
	}

	private static long getTime(JSONObject item, String name) throws ParseException {
		// Defaults to the current time when the field is absent; a present but malformed value
		// throws ParseException. The Z pattern expects a numeric offset such as +0000.
		long value = System.currentTimeMillis();

		String subitem = getString(item, name, null);
		if (subitem != null) {
			value = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(subitem).getTime();
		}

		return value;
	}

	private ArrayList<News> parseFlow(Context context, JSONArray data, HashMap<String, JSONObject> objects) throws Exception {
		final ArrayList<News> flow = new ArrayList<News>();

		final int l = data.length();
		for (int i = 0; i < l; i++) {
			final JSONObject post = data.getJSONObject(i);
			News news = parsePost(post, objects);
			flow.add(news);
		}

		return flow;
	}

	private HashMap<String, JSONObject> parseObjects(JSONArray data) throws Exception {
		// Each batch response item carries its result as JSON text in body, which is parsed and
		// keyed by the object's own id so parsePost can look it up by object_id.
		final HashMap<String, JSONObject> objects = new HashMap<String, JSONObject>();

		final int l = data.length();
		for (int i = 0; i < l; i++) {
			final JSONObject item = data.getJSONObject(i);
			final String body = getString(item, "body", null);

			final JSONObject object = new JSONObject(body);
			final String id = getString(object, "id", null);

			objects.put(id, object);
		}

		return objects;
	}

	private News parsePost(JSONObject post, HashMap<String, JSONObject> objects) throws Exception {
		String source, headline, snippet, text, link;

		// Example: from.name "Club" and application.name "Tool" give the source "Club via Tool".
		source = getString(post, "from", "name", "");
		String application = getString(post, "application", "name", null);
		if (application != null) {
			source += " via " + application;
		}
		String id = getString(post, "type", "");
		String name = getString(post, "name", "");
		String story = getString(post, "story", null);
		String caption = getString(post, "caption", null);
		String message = getString(post, "message", null);
		String description = getString(post, "description", "");
		int likes = getInt(post, "likes", "count");
		int comments = getSize(post, "comments");
		int shares = getInt(post, "shares", "count");

		headline = name;
		// Parts are joined with bullet separators: caption C, description D, 3 likes, 0 comments
		// and 2 shares give "C • D • 3 likes • 2 shares"; zero counts are left out.
		if (caption != null) {
			description = caption + " \u2022 " + description;
		}
		if (likes > 0) {
			description += " \u2022 " + likes + " likes";
		}
		if (comments > 0) {
			description += " \u2022 " + comments + " comments";
		}
		if (shares > 0) {
			description += " \u2022 " + shares + " shares";
		}

		// Each part is HTML-encoded before tags are added, and newlines become <br> only
		// afterwards so the inserted breaks are not escaped. Because story and then message are
		// prepended, the quoted message comes first, the bold story second and the description
		// last.
		snippet = "<p>" + TextUtils.htmlEncode(description) + "</p>";
		if (story != null) {
			snippet = "<p><b>" + TextUtils.htmlEncode(story) + "</b></p>" + snippet;
		}
		if (message != null) {
			snippet = "<p><i>&quot;" + TextUtils.htmlEncode(message) + "&quot;</i></p>" + snippet;
		}
		snippet = snippet.replace("\n", "<br>");

		text = null;

		link = getString(post, "link", null);

		final News news = News.makeNews(999, source, headline, snippet, text, link);
		// Replaces the date with created_time, or with the current time if the post has none.
		news.pubDate = getTime(post, "created_time");


		// media

		String postImage = getString(post, "picture", null);
		String postVideo = getString(post, "source", null);

		// Without a picture the post gets no media at all, even if it has a video source.
		postImage = fixUrl(postImage);

		if (postImage != null) {

			// video posted to feed

			if (postVideo != null) {				
				// Width and height fall back to 0 when the post omits them.
				int width = getInt(post, "width");
				int height = getInt(post, "height");
				final Media video = Media.makeVideo(postImage, width, height, postVideo);
				news.medias.add(video);
			}

			// photo posted to feed
			// check object_id for a higher resolution

			else {
				String object_id = getString(post, "object_id", null);

				// use object as media

				if (object_id != null) {
					// If the batch returned no object for this id, only a warning is logged and
					// the post gets no media.
					JSONObject obj = objects.get(object_id);
					if (obj != null) {
						final Media media = parseObject(obj);
						news.medias.add(media);
					} else {
						Log.w("Could not get object " + object_id);
					}
				}

				// use post as media

				else {
					final int width = getInt(post, "width");
					final int height = getInt(post, "height");
					final Media image = Media.makeImage(postImage, width, height);
					news.medias.add(image);
				}
			}
		}

		return news;
	}

	/**
	 * Builds an image Media from a batched object, using its unwrapped source URL, its name as
	 * title, and 0 for missing dimensions.
	 */
	private Media parseObject(JSONObject object) throws Exception {
		String source, name;		// media
		int width, height;

		source = getString(object, "source", null);
		name = getString(object, "name", null);
		source = fixUrl(source);

		width = getInt(object, "width");
		height = getInt(object, "height");

		final Media media = Media.makeImage(source, width, height);
		media.title = name;

		return media;
	}

	private static final String fixUrl(String url) {
		if (url != null) {
			final Uri u = Uri.parse(url);
			String s = u.getQueryParameter("url");
			if (s == null)
				s = u.getQueryParameter("src");
			if (s != null) {
				url = Uri.decode(s);
			}
		}

		return url;
	}
}
