/*
 * Fetches web pages and turns their meta tags into card-style News items. getMetaTags downloads a
 * page, decodes it with the best charset it can find and maps each meta tag to a lowercase key and
 * an unescaped value. getTwitterCard picks name, headline, snippet, image and an optional video
 * from Twitter and Open Graph keys, and getTwitterCards does this for a list of URLs.
 */
package com.solvarex.sportsrep.social;

import android.content.Context;
import android.ext.net.HttpClient;
import android.ext.net.HttpConnection;
import android.ext.net.HttpUtils;
import android.ext.text.Html;
import android.ext.util.Log;

import com.solvarex.sportsrep.cms.Media;
import com.solvarex.sportsrep.cms.News;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

public final class MetaTags {
	private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 6.0; rv:22.0) Gecko/20100101 Firefox/22.0";

	private MetaTags() {
	}


	public static ArrayList<News> getTwitterCards(final Context context, ArrayList<String> urls) {
		final ArrayList<News> cards = new ThreadPool<String, News>() {
			@Override
			public News execute(String url) {
				News card = null;
				try {
					card = getTwitterCard(context, url);
				} catch (Exception e) {
					Log.e("Could not get card for " + url, e);
				}

				return card;
			}
		}.execute(urls);

		return cards;
	}

	public static News getTwitterCard(Context context, String url) throws Exception {
		Properties p = getMetaTags(context, url);

		String name, headline, snippet, image, video;

		// name
		name = p.getProperty("twitter:site");
		if (name == null)
			name = p.getProperty("og:site_name");
		// headline
		headline = p.getProperty("og:title");
		if (headline == null)
			headline = p.getProperty("twitter:title");
		// snippet
		snippet = p.getProperty("og:description");
		if (snippet == null)
			snippet = p.getProperty("twitter:description");
		// image
		image = p.getProperty("twitter:image");
		if (image == null)
			image = p.getProperty("og:image");

		News news = News.makeNews(0, name, headline, snippet, image, url);
		// Media is only adjusted when makeNews created one from the image URL.
		if (news.medias.size() > 0) {
			String width = p.getProperty("twitter:image:width");
			// Dimensions come from the same family as the chosen image: Twitter sizes when
			// twitter:image exists, Open Graph sizes otherwise. Both must be present, and a
			// non-numeric value makes parseInt throw out of this method.
			if (!p.containsKey("twitter:image"))
				width = p.getProperty("og:image:width");
			String height = p.getProperty("twitter:image:height");
			if (!p.containsKey("twitter:image"))
				height = p.getProperty("og:image:height");
			if (width != null && height != null) {
				Media media = news.medias.get(0);
				media.width = Integer.parseInt(width);
				media.height = Integer.parseInt(height);
			}

			video = p.getProperty("twitter:player:stream");
			if (video == null)
				video = p.getProperty("og:video");
			// A video stream turns the first media into a video item that links to the stream.
			if (video != null) {
				Media media = news.medias.get(0);
				media.contentType = "vid";
				media.link = video;
			}
		}

		return news;
	}

	public static Properties getMetaTags(Context context, String url) throws Exception {
		final Properties headers = new Properties();
		headers.setProperty("user-agent", USER_AGENT);
		Log.d("Performing GET " + url);
		HttpConnection cnx = HttpClient.doRequest(context, headers, url, null);

		try {
			String content;

			// charset prio 1
			InputStream in = cnx.getInputStream();
			String content_type = cnx.getContentType();
			// A charset in the HTTP Content-Type header wins, and the page is decoded and parsed
			// only once.
			if (content_type != null && content_type.indexOf("charset=") != -1) {
				content = HttpUtils.getContent(in, content_type);
				return parseMetas(content);
			}

			// charset prio 2
			content = HttpUtils.getContent(in, null);
			Properties p = parseMetas(content);

			// charset prio 3
			content_type = p.getProperty("content-type");
			// A meta content-type such as <meta http-equiv="Content-Type" content="text/html;
			// charset=utf-8"> triggers a second pass: the text is turned back into bytes with
			// ISO-8859-1 and decoded again with that charset before reparsing.
			if (content_type != null && content_type.indexOf("charset=") != -1) {
				in = new ByteArrayInputStream(content.getBytes("iso-8859-1"));				
				content = HttpUtils.getContent(in, content_type);
				p = parseMetas(content);
			}
			
			return p;
		} finally {
			// Runs on every path, including the early return and any exception.
			cnx.disconnect();
		}
	}


	private static Properties parseMetas(String content) {
		final Properties p = new Properties();

		// Scans tag by tag, each match running from <meta to the next >; the scan stops at the
		// first missing start or end.
		for (int pos = 0, l = content.length(); pos < l; ) {
			int i = content.indexOf("<meta", pos);
			if (i == -1)
				break;

			int j = content.indexOf(">", i + "<meta ".length());
			if (j == -1)
				break;

			pos = j + 1;

			String s = content.substring(i, pos);		// '<meta name="X" content="Y" [itemprop="Z"]>'

			// http-equiv is tried first, so a page's content-type declaration is stored under the
			// content-type key that getMetaTags reads.
			String key = parseMeta(s, "http-equiv", null);
			if (key == null)
				key = parseMeta(s, "name", null);
			if (key == null)
				key = parseMeta(s, "property", null);	// there's a significant use of property as an equivalent to name
			if (key == null)
				continue;

			// take the first only
			if (p.containsKey(key))
				continue;

			final String value = parseMeta(s, "content", null);
			if (value == null)
				continue;

			// Keys are stored lowercase, so lookups elsewhere must use lowercase names.
			p.setProperty(key.toLowerCase(), Html.unescapeHtml(value));
		}

		return p;
	}

	/**
	 * For <meta property = 'og:title' content='Hi'>, normalising gives property="og:title"
	 * content="Hi", so the key content returns Hi; an empty value or a missing key returns defVal.
	 */
	private static String parseMeta(String content, String key, String defVal) {
		content = content.replace('\'', '"');			// simpler
		content = content.replaceAll("\\s*=\\s*", "=");	// tidier

		int i = content.indexOf(key + "=\"");
		if (i != -1) {
			int j = content.indexOf("\"", i + (key + "=\"").length());
			if (j != -1) {
				String val = content.substring(i + (key + "=\"").length(), j);
				if (val.length() > 0)
					defVal = val;
			}
		}

		return defVal;
	}
}
