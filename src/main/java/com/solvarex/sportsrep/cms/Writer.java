/*
 * Serializes the app's CMS data to UTF-8 XML: the configuration, a tag list, an article flow and
 * the provider list. Each public write method wraps the stream in a serializer, writes one root
 * element with a child per item through private element writers, then ends the document and
 * flushes. The caller keeps ownership of the stream, which is flushed but never closed here. The
 * element and attribute names written here make up the file format, so changing them changes what
 * the saved files contain.
 */
package com.solvarex.sportsrep.cms;

import android.ext.util.ArrayUtils;
import android.ext.util.IntArray;
import android.util.SparseArray;
import android.util.Xml;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import org.xmlpull.v1.XmlSerializer;

public final class Writer {

	// date format type with T
	private final static DateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
	static {
		// Dates are written in UTC with no zone suffix, e.g. 1970-01-01T00:00:00 for time 0.
		FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	private Writer() {
	}

	// xml
	private static XmlSerializer newSerializer(OutputStream out) throws IOException {
		XmlSerializer ret = Xml.newSerializer();
		// Adds buffering only when the stream lacks it; the final flush pushes the buffered bytes
		// through to out.
		if (!(out instanceof BufferedOutputStream)) {
			out = new BufferedOutputStream(out);
		}
		ret.setOutput(out, "utf-8");
		return ret;
	}

	// formatting
	private static synchronized String formatDate(long date) {
		return FORMAT.format(new Date(date));
	}

	/**
	 * Integer arrays are joined with commas and string arrays with pipes, as used by the Moods and
	 * MoodsLabels attributes.
	 */
	private static String toString(int[] array) {
		return IntArray.toString(array, ",");
	}

	private static String toString(String[] array) {
		return ArrayUtils.toString(array, "|");
	}

	// config
	private static void writeSetting(XmlSerializer serializer, String name, String value) throws IOException {
		serializer.startTag(null, "Setting");
		serializer.attribute(null, "name", name);
		serializer.attribute(null, "value", value);
		serializer.endTag(null, "Setting");
	}

	private static void writeRegion(XmlSerializer serializer, Region region) throws IOException {
		serializer.startTag(null, "Region");
		serializer.attribute(null, "RegionId", "" + region.id);
		serializer.attribute(null, "Label", region.name);
		serializer.endTag(null, "Region");
	}

	private static void writeLink(XmlSerializer serializer, Link link) throws IOException {
		serializer.startTag(null, "Link");
		serializer.attribute(null, "LinkId", "" + link.id);
		serializer.attribute(null, "Type", link.type);
		serializer.attribute(null, "Label", "" + link.title);
		serializer.attribute(null, "Description", link.desc);
		serializer.attribute(null, "Url", link.url);
		serializer.endTag(null, "Link");
	}

	private static void writeAdvert(XmlSerializer serializer, Advert advert) throws IOException {
		serializer.startTag(null, "Advert");
		serializer.attribute(null, "AdvertiserId", "" + advert.id);
		serializer.attribute(null, "Type", advert.type);
		serializer.attribute(null, "TagId", "" + advert.tagId);
		// Optional attributes are left out when null rather than written empty.
		if (advert.info1 != null)
			serializer.attribute(null, "Info1", advert.info1);
		if (advert.info2 != null)
			serializer.attribute(null, "Info2", advert.info2);
		serializer.endTag(null, "Advert");
	}

	private static void writeEvent(XmlSerializer serializer, Event event) throws IOException {
		serializer.startTag(null, "Event");
		serializer.attribute(null, "TagId", "" + event.tagId);
		serializer.attribute(null, "Name", event.name);
		if (event.mediaUrl != null)
			serializer.attribute(null, "Tile", event.mediaUrl);
		if (event.iconUrl != null)
			serializer.attribute(null, "Icon", event.iconUrl);
		if (event.headerUrl != null)
			serializer.attribute(null, "Header", event.headerUrl);
		if (event.headerInverseUrl != null)
			serializer.attribute(null, "HeaderInverse", event.headerInverseUrl);
		// Sections are nested inside their Event element.
		for (Section section : event.sections) {
			writeSection(serializer, section);
		}
		serializer.endTag(null, "Event");
	}

	private static void writeSection(XmlSerializer serializer, Section section) throws IOException {
		serializer.startTag(null, "Section");
		serializer.attribute(null, "TagId", "" + section.tagId);
		serializer.attribute(null, "Name", section.name);
		if (section.url != null)
			serializer.attribute(null, "Url", section.url);
		serializer.endTag(null, "Section");
	}

	private static void writeEdito(XmlSerializer serializer, int id, String name) throws IOException {
		serializer.startTag(null, "EditoType");
		serializer.attribute(null, "Id", "" + id);
		serializer.attribute(null, "Label", name);
		serializer.endTag(null, "EditoType");
	}

	/**
	 * Writes the sections in a fixed order: Settings, Regions, Links, Adverts, Events, then
	 * EditoTypes, with each group wrapped in its own container element even when it is empty.
	 */
	public static void writeConfig(OutputStream out, Properties settings, ArrayList<Region> regions,
			ArrayList<Link> links, ArrayList<Advert> adverts, ArrayList<Event> events,
			SparseArray<String> editos) throws IOException {
		XmlSerializer serializer = newSerializer(out);
		serializer.startDocument(null, null);
		serializer.startTag(null, "Config");
		// settings
		serializer.startTag(null, "Settings");
		for (Object key : settings.keySet()) {
			// A non-String key or value in settings makes these casts throw ClassCastException.
			String name = (String) key;
			String value = (String) settings.get(key);
			writeSetting(serializer, name, value);
		}
		serializer.endTag(null, "Settings");
		// regions
		serializer.startTag(null, "Regions");
		for (Region region : regions) {
			writeRegion(serializer, region);
		}
		serializer.endTag(null, "Regions");
		// links
		serializer.startTag(null, "Links");
		for (Link link : links) {
			writeLink(serializer, link);
		}
		serializer.endTag(null, "Links");
		// adverts
		serializer.startTag(null, "Adverts");
		for (Advert advert : adverts) {
			writeAdvert(serializer, advert);
		}
		serializer.endTag(null, "Adverts");
		// events
		serializer.startTag(null, "Events");
		for (Event event : events) {
			writeEvent(serializer, event);
		}
		serializer.endTag(null, "Events");
		// EditoTypes
		serializer.startTag(null, "EditoTypes");
		// SparseArray is walked by index, so edito types come out in ascending id order.
		for (int i = 0, j = editos.size(); i < j; i++) {
			int id = editos.keyAt(i);
			String name = editos.valueAt(i);
			writeEdito(serializer, id, name);
		}
		serializer.endTag(null, "EditoTypes");
		serializer.endTag(null, "Config");
		serializer.endDocument();
		serializer.flush();
	}

	// tags
	private static void writeNull(XmlSerializer serializer) throws IOException {
		serializer.startTag(null, "Null");
		serializer.endTag(null, "Null");
	}

	private static void writeTag(XmlSerializer serializer, Tag tag) throws IOException {
		serializer.startTag(null, "Tag");
		serializer.attribute(null, "TagId", "" + tag.id);
		serializer.attribute(null, "Text", tag.name);
		serializer.attribute(null, "Nb", "" + tag.count);
		serializer.attribute(null, "New", "" + tag.newCount);
		serializer.attribute(null, "Weight", "" + tag.weight);
		// The packed per-layout position is written under the Position2 attribute; the preview
		// flow and _position are not written.
		serializer.attribute(null, "Position2", "" + tag.position);
		serializer.attribute(null, "Width", "" + tag.width);
		serializer.attribute(null, "Height", "" + tag.height);
		serializer.attribute(null, "TopIndex", "" + tag.topIdx);
		serializer.attribute(null, "LastIndex", "" + tag.lastIdx);
		serializer.endTag(null, "Tag");
	}

	public static void writeTags(OutputStream out, ArrayList<Tag> tags) throws IOException {
		XmlSerializer serializer = newSerializer(out);
		serializer.startDocument(null, null);
		serializer.startTag(null, "Tags");
		// Nb counts every list entry, nulls included.
		serializer.attribute(null, "Nb", "" + tags.size());
		for (Tag tag : tags) {
			if (tag != null) writeTag(serializer, tag);
			else writeNull(serializer);
		}
		serializer.endTag(null, "Tags");
		serializer.endDocument();
		serializer.flush();
	}

	// flow
	private static void writeSection(XmlSerializer serializer, Tag tag) throws IOException {
		serializer.startTag(null, "Section");
		serializer.attribute(null, "TagId", "" + tag.id);
		serializer.attribute(null, "Text", tag.name);
		serializer.attribute(null, "Nb", "" + tag.count);
		serializer.endTag(null, "Section");
	}

	private static void writeMedia(XmlSerializer serializer, Media media) throws IOException {
		serializer.startTag(null, "Media");
		serializer.attribute(null, "Url", media.url);
		serializer.attribute(null, "Type", media.contentType);
		if (media.link != null) serializer.attribute(null, "Link", media.link);
		serializer.attribute(null, "Width", "" + media.width);
		serializer.attribute(null, "Height", "" + media.height);
		if (media.title != null) serializer.attribute(null, "Title", media.title);
		if (media.copyright != null) serializer.attribute(null, "Copyright", media.copyright);
		serializer.endTag(null, "Media");
	}

	private static void writeNews(XmlSerializer serializer, News news) throws IOException {
		serializer.startTag(null, "Article");
		serializer.attribute(null, "ArticleId", "" + news.id);
		serializer.attribute(null, "Type", "" + news.type);
		serializer.attribute(null, "EditoType", "" + news.editoType);
		serializer.attribute(null, "ProviderId", "" + news.provId);
		serializer.attribute(null, "ProviderName", news.provName);
		if (news.provIcon != null) serializer.attribute(null, "ProviderIcon", news.provIcon);
		serializer.attribute(null, "AdvertiserId", "" + news.advertId);
		serializer.attribute(null, "Title", news.title);
		// pubDate is rendered through the shared UTC format above.
		serializer.attribute(null, "PubDate", formatDate(news.pubDate));
		serializer.attribute(null, "Description", news.desc);
		if (news.copyright != null) serializer.attribute(null, "Copyright", news.copyright);
		serializer.attribute(null, "MoodType", "" + news.rateType);
		serializer.attribute(null, "MoodTotal", "" + news.ratings);
		serializer.attribute(null, "Moods", toString(news.rates));
		if (news.choices != null) serializer.attribute(null, "MoodsLabels", toString(news.choices));
		if (news.link != null) serializer.attribute(null, "Link", news.link);
		if (news.shareLink != null) serializer.attribute(null, "ShareLink", news.shareLink);
		if (news.trackerNews != null) serializer.attribute(null, "ArticleImpressionUrl", news.trackerNews);
		if (news.trackerFlow != null) serializer.attribute(null, "ListImpressionUrl", news.trackerFlow);
		if (news.trackerVideo != null) serializer.attribute(null, "VideoImpressionUrl", news.trackerVideo);
		// medias
		serializer.startTag(null, "Medias");
		for (Media media : news.medias) {
			writeMedia(serializer, media);
		}
		serializer.endTag(null, "Medias");
		// tags
		serializer.startTag(null, "Tags");
		// Each article's tags are written with the full Tag layout used by writeTags.
		for (Tag tag : news.tags) {
			writeTag(serializer, tag);
		}
		serializer.endTag(null, "Tags");
		serializer.endTag(null, "Article");
	}

	public static void writeFlow(OutputStream out, ArrayList<News> flow) throws IOException {
		XmlSerializer serializer = newSerializer(out);
		serializer.startDocument(null, null);
		serializer.startTag(null, "Articles");
		// Nb counts list entries, not the Section headers placed before articles.
		serializer.attribute(null, "Nb", "" + flow.size());
		for (News news : flow) {
			if (news != null) {
				// A Section element goes just before an article that has one, so a reader can link
				// the header to the article that follows.
				if (news.section != null)
					writeSection(serializer, news.section);
				writeNews(serializer, news);
			} else writeNull(serializer);
		}
		serializer.endTag(null, "Articles");
		serializer.endDocument();
		serializer.flush();
	}

	// providers
	private static void writeProvider(XmlSerializer serializer, Provider provider) throws IOException {
		serializer.startTag(null, "Provider");
		serializer.attribute(null, "ProviderId", "" + provider.id);
		serializer.attribute(null, "Name", provider.name);
		serializer.attribute(null, "Description", provider.desc);
		serializer.attribute(null, "Filter", "" + provider.filter);
		serializer.attribute(null, "TagId", "" + provider.tagId);
		serializer.endTag(null, "Provider");
	}

	/**
	 * Writes one Provider element per list entry, with the list size as Nb.
	 */
	public static void writeProviders(OutputStream out, ArrayList<Provider> providers) throws IOException {
		XmlSerializer serializer = newSerializer(out);
		serializer.startDocument(null, null);
		serializer.startTag(null, "Providers");
		serializer.attribute(null, "Nb", "" + providers.size());
		for (Provider provider : providers) {
			writeProvider(serializer, provider);
		}
		serializer.endTag(null, "Providers");
		serializer.endDocument();
		serializer.flush();
	}
}
