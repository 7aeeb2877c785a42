/*
 * Turns CMS XML streams into app objects. A template or config becomes Properties, with config
 * also filling caller-supplied lists; other inputs become a tag catalog, tag lists, article flows,
 * provider lists or an account. Each public entry point builds a pull parser through newPullParser
 * and walks its events in a loop that acts only on START_TAG. The loop checks the depth-1 root
 * name and hands each known child element to a private helper that reads attributes through the
 * parseInteger and fixString families. Several elements attach to the object made by an earlier
 * element, so document order matters. XmlPullParserException is rethrown as ParseException, and
 * the date format and parser factory are shared static state.
 */
package com.solvarex.sportsrep.cms;

import android.ext.text.Html;
import android.ext.util.ArrayMap;
import android.ext.util.IntArray;
import android.util.Base64;
import android.util.SparseArray;

import com.solvarex.sportsrep.accounts.Account;
import com.solvarex.sportsrep.accounts.AccountException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds only static methods; the private constructor prevents instances.
 */
public final class Parser {
    private Parser() {
    }

    /*-
     * CMS XML parser.
     */

    // format used to parse news date field
    private static final DateFormat FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss", Locale.US);

	// override default time-zone
    static {
        // The pattern has no zone field, so pub dates are read as UTC; without this the device's
        // default zone would shift every parsed timestamp.
        TimeZone gmt = TimeZone.getTimeZone("UTC");
        FORMAT.setTimeZone(gmt);
    }

    // factory used to load pull parsers
    private static final XmlPullParserFactory FACTORY;

    static {
        try {
            // A factory failure makes the class unusable, so it surfaces as an unchecked error
            // while the class is initialised rather than at each parse call.
            FACTORY = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException ex) {
            throw new RuntimeException(ex);
        }
    }

    private static XmlPullParser newPullParser(InputStream in)
            throws XmlPullParserException {
        XmlPullParser xml = FACTORY.newPullParser();
        if (!(in instanceof BufferedInputStream))
            in = new BufferedInputStream(in);
        // A null encoding lets the parser take the encoding from the XML declaration or byte order
        // mark.
        xml.setInput(in, null);
        return xml;
    }

    /*-
     * Numeric parser.
     */

    // number of visible news per section
    private static final int MAX_INDEX = 2;

    /**
     * Null or empty input keeps defValue; any other text goes to the strict one-argument form.
     * Every two-argument parse and fix overload below uses this same null-or-empty test.
     */
    private static boolean parseBoolean(String value, boolean defValue)
            throws ParseException {
        return (value != null && value.length() > 0 ? parseBoolean(value)
                : defValue);
    }

    private static boolean parseBoolean(String value) throws ParseException {
        try {
            // Boolean.parseBoolean yields true only for "true" in any letter case; any other
            // string, such as "1" or "yes", yields false.
            return Boolean.parseBoolean(value);
        } catch (NumberFormatException ex) {
            throw new ParseException("Invalid boolean value: " + value, 0);
        }
    }

    private static int parseInteger(String value, int defValue)
            throws ParseException {
        return (value != null && value.length() > 0 ? parseInteger(value)
                : defValue);
    }

    private static int parseInteger(String value) throws ParseException {
        try {
            // Integer.parseInt rejects null, blank, padded and out-of-range text with
            // NumberFormatException, rethrown as ParseException, so a missing required attribute
            // fails the whole parse. Integer attributes are not trimmed, so " 5" fails.
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            throw new ParseException("Invalid integer value: " + value, 0);
        }
    }

    private static int[] parseIntegers(String value, int[] defValue)
            throws ParseException {
        return (value != null && value.length() > 0 ? parseIntegers(value)
                : defValue);
    }

    private static int[] parseIntegers(String value) throws ParseException {
        try {
            // A NumberFormatException from IntArray.parse is reported as ParseException carrying
            // the whole input text.
            return IntArray.parse(value, ",");            
        } catch (NumberFormatException ex) {
            throw new ParseException("Invalid integer array: " + value, 0);
        }
    }

    private static String[] parseStrings(String value, String[] defValue)
            throws ParseException {
        return (value != null && value.length() > 0 ? parseStrings(value)
                : defValue);
    }

    private static String[] parseStrings(String value) throws ParseException {
        // The pipe is escaped because split takes a regex. Example: "Yes|No" gives {"Yes","No"}.
        // String.split drops trailing empty items, so "a|b|" also gives two entries.
        return (value.length() > 0 ? value.split("\\|") : new String[0]);
    }

    private static long parseDate(String value, long defValue)
            throws ParseException {
        return (value != null && value.length() > 0 ? parseDate(value)
                : defValue);
    }

    /**
     * Synchronized because the shared SimpleDateFormat must not be used by two threads at once;
     * the lock is the Parser class, so all date parsing is serialised.
     */
    private static synchronized long parseDate(String value)
            throws ParseException {
        try {
            // The text must start in the seconds-precision form of the pattern. DateFormat.parse
            // may stop before the end of the text, so trailing characters are not rejected. The
            // result is epoch milliseconds.
            return FORMAT.parse(value).getTime();
        } catch (ParseException ex) {
            throw new ParseException("Invalid date format: " + value, 0);
        }
    }

    private static byte[] parseByteArray(String value, byte[] defValue)
            throws ParseException {
    	return (value != null && value.length() > 0 ? parseByteArray(value)
	            : defValue);
	}

    private static byte[] parseByteArray(String value) throws ParseException {
        try {
            // NO_WRAP decoding; Android's Base64 signals bad input with IllegalArgumentException,
            // which is reported here as ParseException.
            return Base64.decode(value, Base64.NO_WRAP);
        } catch (IllegalArgumentException ex) {
            throw new ParseException("Invalid encoded data: " + value, 0);
        }
    }

    private static String fixString(String value, String defValue) {
        // Only non-empty values reach trim, so a value made only of spaces becomes an empty
        // string, not defValue.
        return (value != null && value.length() > 0 ? value.trim() : defValue);
    }

    private static String fixString(String value) {
        // Callers use this form only for attributes that must be present: a missing or empty value
        // makes toString run on the null default and throw NullPointerException, which the public
        // parsers do not turn into ParseException.
        return fixString(value, null).toString();
    }

    private static String fixHtml(String value, String defValue) {
        return (value != null && value.length() > 0 ? fixHtml(value) : defValue);
    }

    private static String fixHtml(String value) {
        return Html.stripHtml(value);
    }

    
    /*-
     * Template XML parser.
     */

    public static Properties parseTemplate(InputStream in) throws IOException,
            ParseException {
        // Every element below the root becomes a property named after the element, holding the
        // first text that follows its start tag.
        try {
            XmlPullParser xml = newPullParser(in);
            Properties config = new Properties();

            /*-
             {@code
            <Template>
                <name>value</name>
                ...
            </Template>
            }
             */

            int type = xml.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                // Only START_TAG events are handled; text, end tags and other events fall through
                // to the next() at the bottom of the loop.
                switch (type) {
                case XmlPullParser.START_TAG:
                    // Depth 1 is the root element; any other root name aborts the whole parse.
                    if (xml.getDepth() == 1) {
                        if (!xml.getName().equals("Template"))
                            throw new ParseException(
                                    "Unexpected tag: " + xml.getName(), 0);
                    } else {
                        String name = xml.getName();
                        // Advancing here consumes the element's text, so the loop's own next()
                        // below moves past it.
                        type = xml.next();
                        // element without text: handle the new event as is
                        if (type != XmlPullParser.TEXT)
                            continue;
                        String value = xml.getText();
                        // The text is stored untrimmed; a repeated element name overwrites the
                        // earlier value, so the last one wins.
                        config.setProperty(name, value);
                    }
                    break;
                }
                type = xml.next();
            }

            return config;
        } catch (XmlPullParserException ex) {
            // The pull parser's message is kept in the text; every ParseException thrown in this
            // class uses offset 0.
            throw new ParseException("Could not parse template ("
                    + ex.getMessage() + ")", 0);
        }
    }

    /*-
     * Config XML parser.
     */

    private static Region parseRegion(XmlPullParser xml) throws ParseException {
        Region reg = new Region();
        // RegionId is required and fails the parse when missing or not numeric; a missing Label
        // gives an empty name.
        int id = parseInteger(xml.getAttributeValue(null, "RegionId"));
        String name = fixString(xml.getAttributeValue(null, "Label"), "");
        reg.id = id;
        reg.name = name;
        return reg;
    }

    private static Link parseLink(XmlPullParser xml) throws ParseException {
        Link link = new Link();
        // LinkId and Url are required; Type, Label and Description default to empty strings.
        int id = parseInteger(xml.getAttributeValue(null, "LinkId"));
        String type = fixString(xml.getAttributeValue(null, "Type"), "");
        String title = fixString(xml.getAttributeValue(null, "Label"), "");
        String desc = fixString(xml.getAttributeValue(null, "Description"), "");
        String url = fixString(xml.getAttributeValue(null, "Url"));
        link.id = id;
        link.type = type;
        link.title = title;
        link.desc = desc;
        link.url = url;
        return link;
    }

    private static Advert parseAdvert(XmlPullParser xml) throws ParseException {
        Advert advert = new Advert();
        // Every attribute is optional: AdvertiserId defaults to 1, Type to "Bottom", TagId to 0
        // and both info fields to null.
        int id = parseInteger(xml.getAttributeValue(null, "AdvertiserId"), 1);
        String type = fixString(xml.getAttributeValue(null, "Type"), "Bottom");
        int tagId = parseInteger(xml.getAttributeValue(null, "TagId"), 0);
        String info1 = fixString(xml.getAttributeValue(null, "Info1"), null);
        String info2 = fixString(xml.getAttributeValue(null, "Info2"), null);
        advert.id = id;
        advert.type = type;
        advert.tagId = tagId;
        advert.info1 = info1;
        advert.info2 = info2;
        // provId starts at 0; parseFlow overwrites it with the provider of the article that
        // contains the advert.
        advert.provId = 0;
        return advert;
    }

    private static Event parseEvent(XmlPullParser xml) throws ParseException {
        Event event = new Event();
        int id = parseInteger(xml.getAttributeValue(null, "TagId"));
        String name = fixString(xml.getAttributeValue(null, "Name"), "");
        String mediaUrl = fixString(xml.getAttributeValue(null, "Tile"), null);
        String iconUrl = fixString(xml.getAttributeValue(null, "Icon"), null);
        String headerUrl = fixString(xml.getAttributeValue(null, "Header"), null);
        // HeaderInverse falls back to Header, so it is null only when Header is absent too.
        String headerInverseUrl = fixString(
                xml.getAttributeValue(null, "HeaderInverse"), headerUrl);
        // The list starts empty; parseConfig appends the Section elements that follow this event.
        ArrayList<Section> sections = new ArrayList<Section>();
        event.tagId = id;
        event.name = name;
        event.mediaUrl = mediaUrl;
        event.iconUrl = iconUrl;
        event.headerUrl = headerUrl;
        event.headerInverseUrl = headerInverseUrl;
        event.sections = sections;
        return event;
    }

    private static Section parseSection(XmlPullParser xml, String defaultName)
            throws ParseException {
        Section section = new Section();
        int tagId = parseInteger(xml.getAttributeValue(null, "TagId"), 0);
        // A Section without Name takes the name the caller passes, which parseConfig sets to the
        // current event's name.
        String name = fixString(xml.getAttributeValue(null, "Name"),
                defaultName);
        String url = fixString(xml.getAttributeValue(null, "Url"), null);
        section.tagId = tagId;
        section.name = name;
        section.url = url;
        return section;
    }

    private static Event parseTagIcon(XmlPullParser xml) throws ParseException {
        // Builds an Event from a Tag element using TagId, TagName and IconUrl; media and header
        // URLs stay null.
        Event icon = new Event();
        int id = parseInteger(xml.getAttributeValue(null, "TagId"));
        String name = fixString(xml.getAttributeValue(null, "TagName"), "");
        String iconUrl = fixString(xml.getAttributeValue(null, "IconUrl"), null);
        ArrayList<Section> sections = new ArrayList<Section>();
        icon.tagId = id;
        icon.name = name;
        icon.mediaUrl = null;
        icon.iconUrl = iconUrl;
        icon.headerUrl = null;
        icon.headerInverseUrl = null;
        icon.sections = sections;
        return icon;
    }

    //@formatter:off
    public static Properties parseConfig(InputStream in,
            ArrayList<Region> regions, ArrayList<Link> links,
            ArrayList<Advert> adverts, ArrayList<Event> events,
            SparseArray<String> editos) throws IOException, ParseException {
        // @formatter:on
        try {
            // Fills the caller's collections while reading. Any collection may be null to discard
            // that kind of element, but those elements are still parsed and validated, so a bad
            // one still fails the call.
            XmlPullParser xml = newPullParser(in);
            Properties config = new Properties();

            /*-
             {@code
            <Config>
                <Setting name="name" value="value" />
                ...
                <Region RegionId="id" Label="name" />
                ...
                <Link LinkId="id" Type="type" Label="title" Description="desc" Url="url" />
                ...
                <Advert AdvertiserId="id" Type="type" TagId="tagId" Info1="info1" Info2="info2" />
                ...
                <Event TagId="id" Name="name" />
                <Tag TagId="id" TagName="name" />
                <Section TagId="id" Name="name" />
                ...
            </Config>
            }
             */

            int type = xml.getEventType();
            // Holds the latest Event or Tag; Section elements attach to it, so a Section must come
            // after one of them or event.name throws NullPointerException.
            Event event = null;
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                case XmlPullParser.START_TAG:
                    if (xml.getDepth() == 1) {
                        if (!xml.getName().equals("Config"))
                            throw new ParseException("Unexpected tag: "
                                    + xml.getName(), 0);
                    } else if (xml.getName().equals("Setting")) {
                        // Setting name is required; value defaults to an empty string, and a
                        // repeated name overwrites the earlier value.
                        String name = fixString(xml
                                .getAttributeValue(null, "name"));
                        String value = fixString(
                                xml.getAttributeValue(null, "value"), "");
                        config.setProperty(name, value);
                    } else if (xml.getName().equals("Region")) {
                        Region region = parseRegion(xml);
                        if (regions != null)
                            regions.add(region);
                    } else if (xml.getName().equals("Link")) {
                        Link link = parseLink(xml);
                        if (links != null)
                            links.add(link);
                    } else if (xml.getName().equals("Advert")) {
                        Advert advert = parseAdvert(xml);
                        if (adverts != null)
                            adverts.add(advert);
                    } else if (xml.getName().equals("Event")) {
                        // event is updated even when events is null, so later Sections still
                        // attach to the right object.
                        event = parseEvent(xml);
                        if (events != null)
                            events.add(event);
                    } else if (xml.getName().equals("Tag")) {
                        event = parseTagIcon(xml);
                        if (events != null)
                            events.add(event);
                    } else if (xml.getName().equals("Section")) {
                        // The section list belongs to the Event object already added to events, so
                        // sections appended here appear in the caller's list.
                        Section section = parseSection(xml, event.name);
                        event.sections.add(section);
                    } else if (xml.getName().equals("EditoType")) {
                        // Id is required; the label is stored under that id, and a later duplicate
                        // id replaces the earlier label.
                        int id = parseInteger(xml.getAttributeValue(null, "Id"));
                        String label = fixString(
                                xml.getAttributeValue(null, "Label"), "");
                        if (editos != null)
                            editos.put(id, label);
                    }
                    break;
                }
                type = xml.next();
            }

            return config;
        } catch (XmlPullParserException ex) {
            throw new ParseException("Could not parse config ("
                    + ex.getMessage() + ")", 0);
        }
    }

    /*-
     * Tags XML parser.
     */

    private static void parseSize(XmlPullParser xml, int[] pSize)
            throws ParseException {
        // pSize is an out parameter with at least one slot; slot 0 receives Nb, or 0 when Nb is
        // absent.
        int size = parseInteger(xml.getAttributeValue(null, "Nb"), 0);
        pSize[0] = size;
    }

    private static String parseCategory(XmlPullParser xml)
            throws ParseException {
        String category = fixString(xml.getAttributeValue(null, "Text"), "");
        return category;
    }

    private static Tag parseTag(XmlPullParser xml) throws ParseException {
        Tag tag = new Tag();
        // Only TagId is required. Nb, New and Weight default to 0, while Position2, Width and
        // Height default to -1 to mark them absent.
        int id = parseInteger(xml.getAttributeValue(null, "TagId"));
        String name = fixString(xml.getAttributeValue(null, "Text"), "");
        int count = parseInteger(xml.getAttributeValue(null, "Nb"), 0);
        int newCount = parseInteger(xml.getAttributeValue(null, "New"), 0);
        int weight = parseInteger(xml.getAttributeValue(null, "Weight"), 0);
        int pos = parseInteger(xml.getAttributeValue(null, "Position2"), -1);
        int width = parseInteger(xml.getAttributeValue(null, "Width"), -1);
        int height = parseInteger(xml.getAttributeValue(null, "Height"), -1);
        ArrayList<News> flow = new ArrayList<News>();
        String url = fixString(xml.getAttributeValue(null, "Url"), null);
        // A Url attribute seeds the flow with one entry built from it. In parseTags, Article
        // entries are appended after it, and a Media element before the first Article attaches to
        // it.
        if (url != null) {
            News news = News.makeNews(0, "", "", "", url, null);
            flow.add(news);
        }
        // TopIndex and LastIndex are read as given, with 0 when absent.
        int topIdx = parseInteger(xml.getAttributeValue(null, "TopIndex"), 0);
        int lastIdx = parseInteger(xml.getAttributeValue(null, "LastIndex"), 0);
        tag.id = id;
        tag.name = name;
        tag.count = count;
        tag.newCount = newCount;
        tag.weight = weight;
        tag.position = pos;
        tag.width = width;
        tag.height = height;
        tag.flow = flow;
        tag.topIdx = topIdx;
        tag.lastIdx = lastIdx;
        return tag;
    }

    public static ArrayMap<String, ArrayList<Tag>> parseCatalog(InputStream in)
            throws IOException, ParseException {
        // Groups tags by the Category element that precedes them and returns a map from category
        // text to its tag list.
        try {
            XmlPullParser xml = newPullParser(in);
            ArrayMap<String, ArrayList<Tag>> catalog = new ArrayMap<String, ArrayList<Tag>>();

            /*-
             {@code
            <Tags>
                <Category Text="name">
                    <Tag TagId="id" Text="name" Nb="count" New="newCount" Weight="weight" />
                        ...
                    </Tag>
                </Category>
                ...
            </Tags>
            }
             */

            String category = null;
            ArrayList<Tag> tags = null;
            int type = xml.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                case XmlPullParser.START_TAG:
                    if (xml.getDepth() == 1) {
                        if (!xml.getName().equals("Tags"))
                            throw new ParseException("Unexpected tag: "
                                    + xml.getName(), 0);
                    } else if (xml.getName().equals("Category")) {
                        category = parseCategory(xml);
                        // The list is put in the map before its tags arrive, so Tag elements
                        // appended to it later show up in the returned catalog.
                        tags = new ArrayList<Tag>();
                        catalog.put(category, tags);
                    } else if (xml.getName().equals("Tag"))
                        try {
                            // A malformed Tag, for example one with a missing or non-numeric
                            // TagId, is dropped and parsing goes on. A Tag before any Category
                            // reaches tags.add with a null list; that is not a ParseException, so
                            // it is not swallowed.
                            Tag tag = parseTag(xml);
                            tags.add(tag);
                        } catch (ParseException ex) {
                            // ignore malformed tag
                        }
                    break;
                }
                type = xml.next();
            }

            return catalog;
        } catch (XmlPullParserException ex) {
            throw new ParseException("Could not parse catalog ("
                    + ex.getMessage() + ")", 0);
        }
    }

    public static ArrayList<Tag> parseTags(InputStream in, int[] pSize)
            throws IOException, ParseException {
        try {
            // Returns tags in document order, each with its Article entries and their media in its
            // flow.
            XmlPullParser xml = newPullParser(in);
            ArrayList<Tag> tags = new ArrayList<Tag>();

            /*-
		     {@code
            <Tags>
                <Tag TagId="id" Text="name" Nb="count" New="newCount" Weight="weight" Url="url">
                    <Article>
                        <Media Url="url" Type="type" Link="link" Width="width" Height="height" Title="title" />
                        ...
                    </Article>
                    ...
                </Tag>
                ...
            </Tags>
            }
             */

            Tag tag = null;
            News news = null;
            int type = xml.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                case XmlPullParser.START_TAG:
                    if (xml.getDepth() == 1) {
                        if (!xml.getName().equals("Tags"))
                            throw new ParseException("Unexpected tag: "
                                    + xml.getName(), 0);
                        // The root's Nb attribute is reported through pSize when the caller
                        // supplies one.
                        if (pSize != null)
                            parseSize(xml, pSize);
                    } else if (xml.getName().equals("Tag")) {
                        tag = parseTag(xml);
                        tags.add(tag);
                    } else if (xml.getName().equals("Article")) {
                        news = parseNews(xml);
                        // An Article belongs to the latest Tag, so it must come after a Tag
                        // element; otherwise tag is null.
                        tag.flow.add(news);
                    } else if (xml.getName().equals("Media")) {
                        Media media = parseMedia(xml);
                        // Media attaches to the last flow entry of the current tag. That entry is
                        // the latest Article, or the Url seed entry when no Article has followed
                        // yet; with an empty flow, get(-1) throws IndexOutOfBoundsException.
                        News last = tag.flow.get(tag.flow.size() - 1);
                        last.medias.add(media);
                    } else if (xml.getName().equals("Null"))
                        tags.add(null);
                    break;
                }
                type = xml.next();
            }

            return tags;
        } catch (XmlPullParserException ex) {
            throw new ParseException("Could not parse tags (" + ex.getMessage()
                    + ")", 0);
        }
    }

    /*-
     * Flow XML parser.
     */

    private static Media parseMedia(XmlPullParser xml) throws ParseException {
        Media media = new Media();
        // Url is required; Type defaults to "img", and Width and Height default to 0.
        String url = fixString(xml.getAttributeValue(null, "Url"));
        String contentType = fixString(xml.getAttributeValue(null, "Type"),
                "img");
        String link = fixString(xml.getAttributeValue(null, "Link"), null);
        int width = parseInteger(xml.getAttributeValue(null, "Width"), 0);
        int height = parseInteger(xml.getAttributeValue(null, "Height"), 0);
        String title = fixHtml(xml.getAttributeValue(null, "Title"), null);
        String author = fixString(xml.getAttributeValue(null, "Author"), null);
        String copyright = fixString(xml.getAttributeValue(null, "Copyright"),
                null);
        if (author != null) {
            if (copyright != null)
                copyright += "/";
            else
                copyright = "";
            copyright += author;
        }
        media.url = url;
        media.contentType = contentType;
        media.link = link;
        media.width = width;
        media.height = height;
        media.title = title;
        media.copyright = copyright;
        return media;
    }

    private static News parseNews(XmlPullParser xml) throws ParseException {
        News news = new News();
        // ArticleId, ProviderId and PubDate must be present. The other attributes have defaults,
        // such as Type 1, EditoType 0, AdvertiserId 0 and MoodType 1.
        int id = parseInteger(xml.getAttributeValue(null, "ArticleId"));
        int type = parseInteger(xml.getAttributeValue(null, "Type"), 1);
        int typeEditorial = parseInteger(xml.getAttributeValue(null, "EditoType"), 0);
        int provId = parseInteger(xml.getAttributeValue(null, "ProviderId"));
        String provName = fixString(
                xml.getAttributeValue(null, "ProviderName"), "");
        String provIcon = fixString(
                xml.getAttributeValue(null, "ProviderIcon"), null);
        int advertId = parseInteger(
                xml.getAttributeValue(null, "AdvertiserId"), 0);
        String title = fixHtml(xml.getAttributeValue(null, "Title"), "");
        long pubDate = parseDate(xml.getAttributeValue(null, "PubDate"));
        String desc = fixString(xml.getAttributeValue(null, "Description"), "");
        String copyright = fixString(
                xml.getAttributeValue(null, "Copyright"), null);
        ArrayList<Media> medias = new ArrayList<Media>();
        ArrayList<Tag> tags = new ArrayList<Tag>();
        ArrayList<Advert> adverts = new ArrayList<Advert>();
        int rateType = parseInteger(
                xml.getAttributeValue(null, "MoodType"), 1);
        int[] rates = parseIntegers(
                xml.getAttributeValue(null, "Moods"), null);
        // Without Moods, sixteen zero counts are used, so rates is never null and ratings is 0.
        if (rates == null)
            rates = new int[16];
        int ratings = 0;
        // ratings is the sum of all mood counts; for example, Moods "3,0,5" gives 8.
        for (int rate : rates)
            ratings += rate;
        // choices stays null when MoodsLabels is absent, and its length is not matched against
        // rates.
        String[] choices = parseStrings(
                xml.getAttributeValue(null, "MoodsLabels"), null);
        // The comment count is not part of this XML; -1 is stored.
        int comments = -1;
        String link = fixString(xml.getAttributeValue(null, "Link"), null);
        String shareLink = fixString(
                xml.getAttributeValue(null, "ShareLink"), link);
        String linkLabel = fixString(
                xml.getAttributeValue(null, "LinkLabel"), null);
        if (linkLabel != null)
            link = "<a href=\"" + link + "\">" + linkLabel + "</a>";
        String trackerFlow = fixString(xml.getAttributeValue(null, "ListImpressionUrl"), null);
        String trackerNews = fixString(xml.getAttributeValue(null, "ArticleImpressionUrl"), null);
        String trackerVideo = fixString(xml.getAttributeValue(null, "VideoImpressionUrl"), null);

        news.type = type;
        news.id = id;
        news.provId = provId;
        news.provName = provName;
        news.provIcon = provIcon;
        news.advertId = advertId;
        news.title = title;
        news.pubDate = pubDate;
        news.desc = desc;
        news.copyright = copyright;
        news.medias = medias;
        news.tags = tags;
        news.adverts = adverts;
        news.rateType = rateType;
        news.rates = rates;
        news.ratings = ratings;
        news.choices = choices;
        news.comments = comments;
        // section and visible are defaults; parseFlow replaces both for each Article it reads.
        news.section = null;
        news.visible = true;
        news.link = link;
        news.shareLink = shareLink;
        news.editoType = typeEditorial;
        news.trackerFlow = trackerFlow;
        news.trackerNews = trackerNews;
        news.trackerVideo = trackerVideo;
        return news;
    }

    public static ArrayList<News> parseFlow(InputStream in, int[] pSize)
            throws IOException, ParseException {
        try {
            // Builds one flat list of articles in document order. Each article records its section
            // and whether it is among the first visible ones of that section.
            XmlPullParser xml = newPullParser(in);
            ArrayList<News> flow = new ArrayList<News>();

            /*-
             {@code
            <Articles Nb="count">
                <Article ArticleId="id" Type="type" ProviderId="provId" ProviderName="provName" 
                		ProviderIcon="provIcon" AdvertiserId="advertId" EditoType="typeEdito" Title="title" 
                		PubDate="date" Description="desc" Copyright="copyright" MoodType="type" Moods="m1,..." 
                		Link="link" ShareLink="shareLink" LinkLabel="linkLabel">
                    <Media Url="url" Type="type" Link="link" Width="width" Height="height" Title="title"/>
                        ...
                    </Media>
                    <Tag TagId="id" Text="name" Nb="count" New="newCount" Weight="weight"/>
                        ...
                    <Advert AdvertiserId="id" Name="name" Type="type"/>
                        ..
                    </Advert>
                </Article>
                ...
            </Articles>
            <Sections Nb="count">
      	        <Section TagId="id" Text="name" Nb="count" New="newCount" Weight="weight">
                    <Article ArticleId="id" ... />
                    ...
                </Section>
                ...
            </Sections>
            }
             */

            News news = null;
            // Hold the current section and the article position inside it. Both persist across
            // Article elements until a Section that is not equal to the current one resets idx.
            Tag section = null;
            int idx = 0;
            int type = xml.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                case XmlPullParser.START_TAG:
                    if (xml.getDepth() == 1) {
                        if (!xml.getName().equals("Articles")
                                && !xml.getName().equals("Sections"))
                            throw new ParseException("Unexpected tag: "
                                    + xml.getName(), 0);
                        if (pSize != null)
                            parseSize(xml, pSize);
                    } else if (xml.getName().equals("Section")) {
                        Tag s = parseTag(xml);
                        // A Section equal by Tag.equals to the current one keeps the count
                        // running, so a repeated section header does not restart visibility.
                        if (!s.equals(section)) {
                            section = s;
                            idx = 0;
                        }
                    } else if (xml.getName().equals("Article")) {
                        news = parseNews(xml);
                        // Articles that come before any Section get a null section.
                        news.section = section;
                        // Post-increment means the first MAX_INDEX (2) articles of a section are
                        // visible: idx 0 and 1 pass, idx 2 and later are hidden. Without any
                        // Section, the count runs over the whole list.
                        news.visible = (idx++ < MAX_INDEX);
                        flow.add(news);
                    } else if (xml.getName().equals("Media")) {
                        Media media = parseMedia(xml);
                        // Media, Tag and Advert attach to the latest Article, so they must follow
                        // one; otherwise news is null.
                        news.medias.add(media);
                    } else if (xml.getName().equals("Tag")) {
                        Tag tag = parseTag(xml);
                        // Tags nested in an article go through the same parseTag, so a Url
                        // attribute there also seeds that tag's own flow.
                        news.tags.add(tag);
                    } else if (xml.getName().equals("Advert")) {
                        Advert advert = parseAdvert(xml);
                        // The advert takes the article's provider id, replacing the 0 set by
                        // parseAdvert.
                        advert.provId = news.provId;
                        news.adverts.add(advert);
                    } else if (xml.getName().equals("Null"))
                        flow.add(null);
                    break;
                }
                type = xml.next();
            }

            return flow;
        } catch (XmlPullParserException ex) {
            throw new ParseException("Could not parse flow (" + ex.getMessage()
                    + ")", 0);
        }
    }

    /*-
     * Providers XML parser.
     */

    private static Provider parseCategory(XmlPullParser xml, boolean defValue)
            throws ParseException {
        Provider provider = new Provider();
        // Category ids are stored negated in the shared provider list; for example, CategoryId 4
        // becomes -4. CategoryId is required.
        int id = -parseInteger(xml.getAttributeValue(null, "CategoryId"));
        String name = fixString(xml.getAttributeValue(null, "Name"), "");
        provider.id = id;
        provider.name = name;
        provider.category = null;
        provider.desc = null;
        provider.new_ = false;
        // Categories take the filter flag from the caller, and parseProviders passes false; new_
        // is always false and desc null.
        provider.filter = defValue;
        provider.tagId = 0;
        return provider;
    }

    private static Provider parseProvider(XmlPullParser xml, boolean defValue)
            throws ParseException {
        Provider provider = new Provider();
        int id = parseInteger(xml.getAttributeValue(null, "ProviderId"));
        String name = fixString(xml.getAttributeValue(null, "Name"), "");
        String desc = fixString(xml.getAttributeValue(null, "Description"), "");
        // New is numeric: any non-zero value marks the provider as new.
        boolean new_ = (parseInteger(xml.getAttributeValue(null, "New"), 0) != 0);
        // Filter goes through parseBoolean, so only "true" in any letter case enables it; when
        // Filter is absent, defValue applies.
        boolean filter = parseBoolean(
                xml.getAttributeValue(null, "Filter"), defValue);
        provider.id = id;
        provider.name = name;
        provider.category = null;
        provider.desc = desc;
        provider.new_ = new_;
        provider.filter = filter;
        provider.tagId = 0;
        return provider;
    }

    public static ArrayList<Provider> parseProviders(InputStream in,
            boolean defValue) throws IOException, ParseException {
        try {
            // Returns categories and providers together in one flat list in document order.
            XmlPullParser xml = newPullParser(in);
            ArrayList<Provider> providers = new ArrayList<Provider>();

            /*-
		     {@code
            <Providers>
                <Category CategoryId="id" Name="name" />
                    ...
                </Category>
                <Provider ProviderId="id" Name="name" Description="desc" New="n" />
                    ...
                </Provider>
                ...
            </Providers>
            }
             */

            Provider category = null;
            int type = xml.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                case XmlPullParser.START_TAG:
                    if (xml.getDepth() == 1) {
                        if (!xml.getName().equals("Providers")
                                && !xml.getName().equals("Categories"))
                            throw new ParseException("Unexpected tag: "
                                    + xml.getName(), 0);
                    } else if (xml.getName().equals("Category")) {
                        // Each Category is kept in the list itself and becomes the group for the
                        // Provider elements that follow it until the next Category.
                        category = parseCategory(xml, false);
                        providers.add(category);
                    } else if (xml.getName().equals("Provider")) {
                        Provider provider = parseProvider(xml, defValue);
                        // Providers before the first Category keep a null category.
                        if (category != null)
                            provider.category = category.name;
                        providers.add(provider);
                    }
                    break;
                }
                type = xml.next();
            }

            return providers;
        } catch (XmlPullParserException ex) {
            throw new ParseException("Could not parse providers ("
                    + ex.getMessage() + ")", 0);
        }
    }

    /*-
     * Account XML parser.
     */

    private static Account parseAccount(XmlPullParser xml, boolean connect)
            throws ParseException, AccountException {
        // Status is required and decides success before any other field is read.
        int status = parseInteger(xml.getAttributeValue(null, "Status"));
        String message = fixString(xml.getAttributeValue(null, "Message"), null);
        boolean OK;
        // In connect mode only statuses 3 and 5 count as success; in other calls only status 1
        // does. Example: status 1 with connect true throws AccountException.
        if (connect)
            switch (status) {
            case 3:
            case 5:
                OK = true;
                break;
            default:
                OK = false;
            }
        else
            OK = (status == 1);
        // When Message is absent, connect mode takes AccountException's default text for the
        // status even on success, so errorMessage is filled for a successful login too. Other
        // calls use "OK" or "Unknown error".
        if (message == null)
            if (connect)
                message = AccountException.getDefaultErrorMessage(status);
            else if (OK)
                message = "OK";
            else
                message = "Unknown error";
        // Failure throws before the account fields are read, so the required fields below are
        // checked only on success.
        if (!OK)
            throw new AccountException(status, message);

        Account account = new Account();
        // AccountId, FirstName, LastName, Email, EmailOptin and DailyDigest must be present; the
        // OAuth fields, password, tags, filter and reading profile are optional.
        String id = fixString(xml.getAttributeValue(null, "AccountId"));
        String provider = fixString(
                xml.getAttributeValue(null, "OAuthProvider"), null);
        String uid = fixString(xml.getAttributeValue(null, "OAuthUID"), null);
        String firstName = fixString(xml.getAttributeValue(null, "FirstName"));
        String lastName = fixString(xml.getAttributeValue(null, "LastName"));
        String email = fixString(xml.getAttributeValue(null, "Email"));
        String password = fixString(
                xml.getAttributeValue(null, "Password"), null);
        // EmailOptin and DailyDigest are numeric flags: any non-zero value means true.
        boolean newsletter = (parseInteger(
                xml.getAttributeValue(null, "EmailOptin")) != 0);
        boolean digest = (parseInteger(
                xml.getAttributeValue(null, "DailyDigest")) != 0);
        int[] tags = parseIntegers(
                xml.getAttributeValue(null, "Tags"), null);
        int[] filter = parseIntegers(
                xml.getAttributeValue(null, "Filter"), null);
        // ReadingProfile is Base64 without line breaks; when it is absent, profileData stays null.
        byte[] profileData = parseByteArray(xml.getAttributeValue(null,
                "ReadingProfile"), null);
        int nbRead = parseInteger(xml.getAttributeValue(null, "Views"), 0);
        int nbRate = parseInteger(xml.getAttributeValue(null, "Moods"), 0);
        int nbShare = parseInteger(xml.getAttributeValue(null, "Shares"), 0);

        account.status = status;
        account.errorMessage = message;
        account.id = id;
        account.provider = provider;
        account.uid = uid;
        account.firstName = firstName;
        account.lastName = lastName;
        account.email = email;
        account.password = password;
        account.newsletter = newsletter;
        account.digest = digest;
        account.tags = tags;
        account.filter = filter;
        account.profileData = profileData;
        account.nbRead = nbRead;
        account.nbRate = nbRate;
        account.nbShare = nbShare;
        return account;
    }

    public static Account parseAccount(InputStream in, boolean connect)
            throws IOException, ParseException, AccountException {
        try {
            // Only the root element is read: it must be Account, and its attributes make up the
            // whole result, while child elements are ignored.
            XmlPullParser xml = newPullParser(in);
            Account account = null;

            /*-
		     {@code
            <Account AccountId="id" FirstName="value" LastName="value" Email="value"/>
            }
             */

            int type = xml.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                case XmlPullParser.START_TAG:
                    if ((xml.getDepth() == 1)) {
                        if (!xml.getName().equals("Account"))
                            throw new ParseException("Unexpected tag: "
                                    + xml.getName(), 0);
                        account = parseAccount(xml, connect);
                    }
                    break;
                }
                type = xml.next();
            }

            // account is null only when no root START_TAG was seen; otherwise the root check or
            // the private parseAccount either fills it or throws.
            return account;
        } catch (XmlPullParserException ex) {
            throw new ParseException("Could not parse account ("
                    + ex.getMessage() + ")", 0);
        }
    }

}
