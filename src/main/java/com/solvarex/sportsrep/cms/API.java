/*
 * Static gateway to the app's content service. It keeps configuration in static fields, persists
 * it in the "config" shared preferences and a private config.xml file, and builds query-string
 * requests for news flows, tags, catalogs, accounts, share templates and image URLs. Nearly every
 * request first calls ensureConfig, which reloads persisted config when it still matches the
 * current service root and package id, and otherwise fetches it with getConfig and creates a user
 * with getSession. Responses must be XML; Parser turns them into objects, and fixNews/fixTag then
 * map server tag ids back onto reserved negative ids. Writes to the shared static state happen
 * under the API.class lock, and each response's Date header adjusts currentTimeMillis.
 */
package com.solvarex.sportsrep.cms;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.TypedArray;
import android.ext.app.Activity;
import android.ext.graphics.BitmapFactory;
import android.ext.net.HttpClient;
import android.ext.net.HttpConnection;
import android.ext.os.SimpleAsyncTask;
import android.ext.preference.Preferences;
import android.ext.util.ArrayMap;
import android.ext.util.IntArray;
import android.ext.util.Log;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.google.market.Tracker;
import com.intel.lovell.Lovell;
import com.solvarex.sportsrep.BaseActivity;
import com.solvarex.sportsrep.Config;
import com.solvarex.sportsrep.R;
import com.solvarex.sportsrep.accounts.Account;
import com.solvarex.sportsrep.accounts.AccountManager;
import com.solvarex.sportsrep.advert.AdvertView;
import com.solvarex.sportsrep.advert.NativeAds;
import com.solvarex.sportsrep.offline.Offline;
import com.solvarex.sportsrep.social.SocialPlugins;
import com.solvarex.sportsrep.tagnav.Database;
import com.solvarex.sportsrep.tagnav.Profile;
import com.solvarex.sportsrep.tagnav.TagNav;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

public final class API {
	// News filters
	public static final int VIDEO_ONLY = 256;
	/**
	 * Sort codes passed as the sort argument of getFlow and sent as SortBy once the VIDEO_ONLY bit
	 * (256) is masked off.
	 */
	public static final int FEATURED = 1; // featured
	public static final int MOST_POPULAR = 2; // most popular
	public static final int MAX_RATE = 16; // one mood only
	public static final int LASTEST_ADDED = 3; // latest added
	public static final int BY_INTEREST = 3; // by interest
	public static final int MAIN_TOPICS = 4; // main topics
	public static final int BY_DATE = 1; // by date (Home)
	/**
	 * Equals 257, so getFlow sends SortBy=1 together with VideoOnly=1.
	 */
	public static final int BY_VIDEO = VIDEO_ONLY + BY_DATE; // default for video (Home)
	public static final int CATALOG = 5;
	public static final int INTERNATIONAL = 6; //Sports
	public static final int STARTUP = 7; //Sports

	/**
	 * getFlow also sends this as SortBy whenever it receives a negative (single mood) sort.
	 */
	public static final int BY_RATE = 2; // by rate (Followed topics)

	// Image flags
	public static final int FLAG_FORCE = 1;
	/**
	 * Bit flags combined with | and read by getImageUrl: CROP gives a=c, FORCE without CROP gives
	 * a=f, otherwise a=a; UNCOMPRESS picks format p instead of j; CACHE only affects getImage;
	 * NO_SAMPLE skips the sample-size reduction; ANIMATE leaves .ani.gif URLs unsized.
	 */
	public static final int FLAG_CROP = 2;
	public static final int FLAG_UNCOMPRESS = 4;
	public static final int FLAG_CACHE = 8;
	public static final int FLAG_NO_SAMPLE = 16;
	public static final int FLAG_ANIMATE = 32;

	// Sharing
	public static final int SHARE_APP_BY_DEFAULT = -1;
	/**
	 * Share type codes sent as ShareType by getTemplate.
	 */
	public static final int SHARE_APP_BY_EMAIL = 1;
	public static final int SHARE_APP_BY_TWITTER = 7;
	public static final int SHARE_APP_BY_FACEBOOK = 6;
	public static final int SHARE_APP_BY_RENREN = 9;
	public static final int SHARE_APP_BY_WEIBO = 11;
	public static final int SHARE_APP_BY_WECHAT = 14;
	/**
	 * A value of -1 makes the int addParam drop the ShareType parameter from the request entirely.
	 */
	public static final int SHARE_APP_BY_GOOGLEPLUS =  -1;
	public static final int SHARE_NEWS_BY_EMAIL = 2;
	public static final int SHARE_NEWS_BY_TWITTER =  3;
	public static final int SHARE_NEWS_BY_FACEBOOK = 4;
	public static final int SHARE_NEWS_BY_RENREN = 12;
	public static final int SHARE_NEWS_BY_WEIBO = 13;
	public static final int SHARE_NEWS_BY_WECHAT = 15;
	/**
	 * getTemplate replaces this value (8) with SHARE_NEWS_BY_DEFAULT (5) before sending.
	 */
	public static final int SHARE_NEWS_BY_GOOGLEPLUS =  8;
	public static final int SHARE_NEWS_BY_DEFAULT = 5;

	/**
	 * Holds only static members and is never instantiated.
	 */
	private API() {
	}

	// Initialize API
	public static void initialize(Context context) {
		// Loads persisted config and requires a user id without touching the network, because
		// createIfNotExists is false; an IllegalStateException just means nothing has been saved
		// yet and is swallowed so startup continues, while any other failure is logged.
		try {
			ensureConfig(context, true, true, false);
		} catch (IllegalStateException e) {
			// Not ready
		} catch (Exception e) {
			Log.e(e);
		}
	}

	/**
	 * Sent as the Version parameter of every request.
	 */
	private static final int API_VERSION = 104;
	/**
	 * Fixed account and user ids used only by setData and getData in place of the session's ids.
	 */
	private static final int DATA_ACCOUNT_ID = 1190557;
	private static final String DATA_USER_ID = "DATA_USER_ID_PLACEHOLDER";

	/**
	 * Root of the config request; initConfig picks this or the preprod root based on the "preprod"
	 * preference.
	 */
	private static final String PROD_SERVICE_URL = "http://www.service.example"; // Production Service

	private static final String PREPROD_SERVICE_URL = "http://preprod.service.example"; // PreProd Service

	/**
	 * Null until getSession stores the id returned by the server; ensureConfig treats null as "no
	 * user yet".
	 */
	private static String USER_ID;
	private static String APP_VERSION;
	private static String PACKAGE_ID;
	/**
	 * Kept as a string; a null value is ensureConfig's signal that configuration has not been
	 * loaded in this process.
	 */
	private static String REGION_ID;
	private static String REGION_CODE;
	private static String REGION_LOCALE;

	public static String getAppVersion() {
		return APP_VERSION;
	}

	public static int getPackageId() {
		// Parses the stored string, so a non-numeric package id throws NumberFormatException; null
		// yields 0.
		return PACKAGE_ID != null ? Integer.parseInt(PACKAGE_ID) : 0;
	}

	public static int getRegionId() {
		return REGION_ID != null ? Integer.parseInt(REGION_ID) : 0;
	}

	public static String getRegionCode() {
		return REGION_CODE;
	}

	public static String getUserId() {
		return USER_ID;
	}

	/**
	 * Maps a reserved negative id to the server's tag id through TAGS; ids at or below -1000 with
	 * no entry become 0, and any other id passes through unchanged. Example: -1001 with no
	 * AllMyNewsTagId preference gives -53, -1002 gives 0, and 42 gives 42.
	 */
	public static int getTagId(int tagId) {
		return TAGS.get(tagId, (tagId <= -1000) ? 0 : tagId);
	}

	// Config
	private static String GLOBAL_SERVICE_URL;
	private static String USER_SERVICE_URL;
	private static String NEWS_SERVICE_URL;
	private static String CONNECT_SERVICE_URL;
	private static String IMAGE_SERVICE_URL;
	private static String BACKGROUND_SERVICE_URL;
	/**
	 * Filled either by loadConfig from config.xml or replaced wholesale by getSession with freshly
	 * parsed lists.
	 */
	private static ArrayList<Region> REGIONS = new ArrayList<Region>();
	private static ArrayList<Link> LINKS = new ArrayList<Link>();
	private static ArrayList<Advert> ADVERTS = new ArrayList<Advert>();
	private static ArrayList<Event> EVENTS = new ArrayList<Event>();
	private static SparseArray<String> EDITOS = new SparseArray<String>();
	/**
	 * Keys are reserved negative ids and values are server tag ids; fixTag uses it in reverse to
	 * rename server tags.
	 */
	private static SparseIntArray TAGS = new SparseIntArray();
	private static int[] GALLERIES = new int[0]; // ID des tags qui utilise la galery view par défaut
	private static int[] VIDEOS = new int[0]; // ID des tags d'events qui utilise la video view par défaut
	/**
	 * Named settings under short keys such as "market" or "cgu", filled by loadConfig from
	 * preferences or by getSession from the response; the three getters read them with their own
	 * defaults.
	 */
	private static Properties URLS = new Properties();

	public static String getString(String name) {
		return URLS.getProperty(name, ""); // TODO WARNING: For Chinese properties, must be saved in UTF8 ?
	}

	public static int getInt(String name) {
		// A missing key parses as 0; a stored non-numeric value throws NumberFormatException.
		return Integer.parseInt(URLS.getProperty(name, "0"));
	}

	public static String getUrl(String name) {
		return URLS.getProperty(name, "http://");
	}

	// Parsing
	private static int[] parseInts(String s) {
		// Splits a comma-separated id list such as "12,57" into an int array.
		return IntArray.parse(s, ",");
	}

	private static String toString(int[] a) {
		return IntArray.toString(a, ",");
	}

	private static SharedPreferences getSharedPreferences(Context context, String name) {
		return Preferences.getSharedPreferences(context, name);
	}

	/**
	 * The value may have been written with putInt (getSession) or as a string, so a
	 * ClassCastException falls back to parsing the string; a stored "-53" yields -53, and a
	 * non-numeric string throws NumberFormatException.
	 */
	private static int getInt(SharedPreferences prefs, String key, int defValue) {
		int value;
		try {
			value = prefs.getInt(key, defValue);
		} catch (ClassCastException e) {
			// Workaround to retrieve all config as string
			value = Integer.parseInt(prefs.getString(key, "" + defValue));
		}
		return value;
	}

	private static int[] getInts(SharedPreferences prefs, String key) {
		return parseInts(prefs.getString(key, ""));
	}

	private static int getInt(Properties p, String key, int defValue) {
		return Integer.parseInt(p.getProperty(key, "" + defValue));
	}

	private static int[] getInts(Properties p, String key) {
		return parseInts(p.getProperty(key, ""));
	}

	// Config init
	private static synchronized void initConfig(Context context) {
		// Recomputes the service root and package id from preferences and resources on every call,
		// with no network access; validateConfig and getConfig both rely on these being current.
		SharedPreferences prefs = Preferences.getSharedPreferences(context);
		boolean PREPROD = prefs.getBoolean("preprod", false);
		GLOBAL_SERVICE_URL = (PREPROD) ? PREPROD_SERVICE_URL : PROD_SERVICE_URL;
		// Phone and tablet builds use different package id resources.
		PACKAGE_ID = context.getString(Config.isTablet(context) ? R.string.package_id_tablet : R.string.package_id);
		String CustomerId = Lovell.getCustomerId(context); // Lovell
		// When the customer library reports a customer id, its numeric package id replaces the
		// resource value.
		if (CustomerId != null) {
			PACKAGE_ID = Lovell.getPackageId(context) + "";
		}
	}

	// Config validate
	private static synchronized boolean validateConfig(Context context, SharedPreferences prefs) {
		// Persisted config is accepted only when both the stored GlobalService and PackageId equal
		// the freshly computed values, so toggling preprod or changing package id forces a new
		// getConfig; a null stored value never matches.
		initConfig(context);
		boolean validated = false;
		String baseUrl = prefs.getString("GlobalService", null);
		if (GLOBAL_SERVICE_URL.equals(baseUrl)) {
			String packageId = prefs.getString("PackageId", null);
			if (PACKAGE_ID.equals(packageId)) {
				validated = true;
			}
		}
		return validated;
	}

	// Config load
	private static synchronized void loadConfig(Context context, SharedPreferences prefs) {
		// Copies persisted values into the statics without any network call; ensureConfig calls it
		// only after validateConfig succeeds.
		USER_SERVICE_URL = prefs.getString("UserService", null);
		NEWS_SERVICE_URL = prefs.getString("NewsService", null);
		CONNECT_SERVICE_URL = prefs.getString("ConnectService", null);
		IMAGE_SERVICE_URL = prefs.getString("ImageService", null);
		BACKGROUND_SERVICE_URL = prefs.getString("BackgroundService", null);

		APP_VERSION = prefs.getString("CurrentVersion", null);
		REGION_ID = prefs.getString("RegionId", null);
		REGION_CODE = prefs.getString("RegionCode", null);
		REGION_LOCALE = prefs.getString("Locale", null);
		USER_ID = prefs.getString("UserId", null);

		// Clearing first means a missing or unreadable config.xml leaves empty lists instead of
		// stale ones.
		REGIONS.clear();
		LINKS.clear();
		ADVERTS.clear();
		EVENTS.clear();
		EDITOS.clear();
		try {
			// config.xml is written by getSession; before the first session it does not exist and
			// the lists stay empty.
			FileInputStream in = context.openFileInput("config.xml");
			try {
				Parser.parseConfig(in, REGIONS, LINKS, ADVERTS, EVENTS, EDITOS);
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			// Not yet created
		} catch (Exception e) {
			Log.e(e);
		}

		// Social events are appended after the file is read (and in getSession after it is
		// written), so they are never persisted and must be added again on each load.
		if (SocialPlugins.isEnabled(context))
			addSocialTags(context, EVENTS);

		TAGS.clear();
		// Default server ids (-53, -105, -104, otherwise 0) match those used by getSession, so a
		// missing preference gives the same mapping either way.
		TAGS.put(-1000, getInt(prefs, "LatestNewsTagId", 0));
		TAGS.put(-1001, getInt(prefs, "AllMyNewsTagId", -53));
		TAGS.put(-1003, getInt(prefs, "BreakingNewsTagId", 0));
		TAGS.put(-1005, getInt(prefs, "EditorialNewsTagId", 0));
		TAGS.put(-1006, getInt(prefs, "MostMoodedNewsTagId", 0));
		TAGS.put(-1008, getInt(prefs, "GalleryNewsTagId", 0));
		TAGS.put(-1009, getInt(prefs, "VideoNewsTagId", 0));
		TAGS.put(-1010, getInt(prefs, "AddTagId", 0));
		TAGS.put(-1014, getInt(prefs, "OneFeedNewsTagId", -105));
		TAGS.put(-1016, getInt(prefs, "ProfileNewsTagId", -104));
		if (SocialPlugins.isEnabled(context)) {
			// Social ids map to themselves so getTagId keeps them; without these entries -1011
			// would fall into the "at or below -1000" rule and become 0.
			TAGS.put(-1011, -1011);
			TAGS.put(-1012, -1012);
			TAGS.put(-1013, -1013);
		}

		// Both lists are replaced from their comma-separated preferences, which setGalleryTagId,
		// setVideosTagId and getSession keep up to date.
		GALLERIES = getInts(prefs, "GalleryTagIds");
		VIDEOS = getInts(prefs, "VideoTagIds");

		URLS.clear();
		URLS.setProperty("featured", prefs.getString("AddTagMessage", ""));
		URLS.setProperty("market", prefs.getString("DownloadUrl", "http://"));
		URLS.setProperty("promo", prefs.getString("PromotionEndDate", "1970-01-01"));
		URLS.setProperty("feedback", prefs.getString("FeedbackUrl", "http://"));
		URLS.setProperty("contact", prefs.getString("ContactEmail", "mailto:"));
		URLS.setProperty("contact2", prefs.getString("ContactEmailTech", "mailto:"));
		URLS.setProperty("cgu", prefs.getString("CguUrl", "http://"));
		URLS.setProperty("facebook", prefs.getString("FacebookAppId", ""));
		URLS.setProperty("comments", prefs.getString("FacebookCommentsUrl", "http://"));
		URLS.setProperty("twitter_key", prefs.getString("TwitterConsumerKey", ""));
		URLS.setProperty("twitter_secret", prefs.getString("TwitterConsumerSecret", ""));
		URLS.setProperty("wechat", prefs.getString("WeChatAppKey", ""));
		URLS.setProperty("weibo", prefs.getString("WeiboAppKey", ""));
		URLS.setProperty("interstitial", prefs.getString("SkipInterstitial", "0"));
		URLS.setProperty("preroll", prefs.getString("SkipPreroll", "0"));
		URLS.setProperty("capping", prefs.getString("MaxInterstitial_46", "0"));
		URLS.setProperty("phoenix", prefs.getString("PhoenixUrl", "http://"));
		URLS.setProperty("rss", prefs.getString("RSSEnabled", "0"));

		// Emptying the provider cache makes the next getProviders fetch the list for the loaded
		// config.
		PROVIDERS.clear();
	}

	/**
	 * Two independent steps: with check, load or fetch config when REGION_ID is null; with ensure,
	 * create a user when USER_ID is null. With createIfNotExists false both steps throw
	 * IllegalStateException instead of calling the network; the lock is held during any network
	 * call, so concurrent callers wait rather than fetching twice.
	 */
	private static synchronized void ensureConfig(Context context, boolean check, boolean ensure, boolean createIfNotExists) throws Exception {
		// Get/validate config
		if (check && REGION_ID == null) {
			SharedPreferences prefs = getSharedPreferences(context, "config");
			if (validateConfig(context, prefs)) {
				loadConfig(context, prefs);
			} else if (createIfNotExists) {
				// -1 asks the server to choose the region, and getConfig then stores the RegionId
				// from the response.
				getConfig(context, -1);
			} else {
				throw new IllegalStateException("Missing configuration. Call getConfig() first");
			}
		}
		// Create user
		if (ensure && USER_ID == null) {
			if (createIfNotExists) {
				// The "recover" value is sent as the Source parameter of the session request.
				getSession(context, "recover");
			} else {
				throw new IllegalStateException("Missing user ID. Call getSession() first");
			}
		}
	}

	/**
	 * Used by almost every request; on a fresh install it can make two network calls (getConfig
	 * then getSession) before returning.
	 */
	private static synchronized void ensureConfig(Context context) throws Exception {
		ensureConfig(context, true, true, true);
	}

	// GetConfig API
	private static StringBuffer getUrl(String root, String path) {
		// Returns root + path + "?", and the addParam methods rely on that trailing '?' to know
		// whether to prepend '&'.
		String s = path + "?";
		return new StringBuffer(root + s);
	}

	private static String getKey(String key) {
		return key; // TODO check keys casing
	}

	/**
	 * -1 is a sentinel meaning "omit this parameter". Example: "x?" plus Version=104 gives
	 * "x?Version=104", a later PackageId adds "&PackageId=..", and RegionId=-1 adds nothing.
	 */
	private static void addParam(StringBuffer url, String key, int value) {
		if (value != -1) {
			if (url.charAt(url.length() - 1) != '?') {
				url.append('&');
			}
			url.append(getKey(key)).append('=').append(value);
		}
	}

	private static void addParam(StringBuffer url, String key, String value) {
		// Null or empty values are skipped; values are percent-encoded with Uri.encode but keys
		// are appended as given.
		if ((value != null) && (value.length() > 0)) {
			if (url.charAt(url.length() - 1) != '?') {
				url.append('&');
			}
			url.append(getKey(key)).append('=').append(Uri.encode(value));
		}
	}

	/**
	 * Body parameters for POST requests follow the same skip rule and are stored unencoded.
	 */
	private static void addParam(Properties params, String key, String value) {
		if ((value != null) && (value.length() > 0)) {
			params.setProperty(getKey(key), value);
		}
	}

	private static final String TEXT_PLAIN = "text/plain";
	private static final String TEXT_HTML = "text/html";
	private static final String TEXT_XML = "text/xml";

	/**
	 * Prefix matching accepts values such as "text/xml; charset=utf-8"; a null content type
	 * becomes "null" and fails. It disconnects before throwing because callers run it before their
	 * try/finally that would otherwise close the connection.
	 */
	private static void ensureContentType(HttpConnection cnx, String contentType) throws Exception {
		String cnxContentType = cnx.getContentType() + "";
		if (!cnxContentType.startsWith(contentType)) {
			cnx.disconnect();
			throw new IOException("Invalid server response");
		}
	}

	/**
	 * Difference between server time and device time in milliseconds.
	 */
	private static long m_delta = 0;

	private static void setCurrentTimeMillis(long date) {
		// A date of 0 resets the offset. Example: server time 1,000,000 and device time 999,000
		// give a delta of 1,000.
		m_delta = (date != 0) ? date - System.currentTimeMillis() : 0;
	}

	/**
	 * Device time shifted by the last server offset seen in any response.
	 */
	public static long currentTimeMillis() {
		return System.currentTimeMillis() + m_delta;
	}

	/**
	 * Get the list of app configurations
	 */
	public static void getConfig(Context context, int regionId) throws Exception {
		// Fetches the service URLs for this package; regionId -1 is first setup, any other value
		// is a region switch that also sends the old region, user and account so the server can
		// carry them over. It sets REGION_ID but not USER_ID, so ensureConfig still calls
		// getSession afterwards.
		initConfig(context);
		StringBuffer url = getUrl(GLOBAL_SERVICE_URL, "/Config/GetConfig");
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", regionId);
		addParam(url, "Language", Locale.getDefault().getLanguage());
		addParam(url, "Country", manager.getSimCountryIso());
		if (regionId != -1) {
			addParam(url, "OldRegionId", REGION_ID);
			addParam(url, "OldUserId", USER_ID);
			addParam(url, "AccountId", AccountManager.getAccountId(context));
		}
		HttpConnection cnx = HttpClient.doGet(context, url.toString());
		ensureContentType(cnx, TEXT_XML);
		setCurrentTimeMillis(cnx.getDate());
		try {
			// Null lists tell the parser that only the properties are wanted.
			Properties p = Parser.parseConfig(cnx.getInputStream(), null, null, null, null, null);
			// Lock taken so preferences and statics change together with respect to ensureConfig
			// and the other writers.
			synchronized (API.class) {
				SharedPreferences.Editor editor = getSharedPreferences(context, "config").edit();
				editor.putString("GlobalService", GLOBAL_SERVICE_URL);
				USER_SERVICE_URL = p.getProperty("UserService");
				editor.putString("UserService", USER_SERVICE_URL);
				NEWS_SERVICE_URL = p.getProperty("NewsService");
				editor.putString("NewsService", NEWS_SERVICE_URL);
				CONNECT_SERVICE_URL = p.getProperty("ConnectService");
				editor.putString("ConnectService", CONNECT_SERVICE_URL);
				// The response key is ImageServiceCDN but it is stored under ImageService, which
				// is what loadConfig reads back.
				IMAGE_SERVICE_URL = p.getProperty("ImageServiceCDN");
				editor.putString("ImageService", IMAGE_SERVICE_URL);
				BACKGROUND_SERVICE_URL = p.getProperty("BackgroundService");
				editor.putString("BackgroundService", BACKGROUND_SERVICE_URL);
				if (regionId != -1) {
					// Region changed: drop region-specific data
					Cache.clear(context);
					BaseActivity.clearFavorites(context);
					BaseActivity.clearSavedNews(context);
					BaseActivity.clearNewsFlags(context);
					BaseActivity.clearFilter(context);
				}
				editor.putString("PackageId", PACKAGE_ID);
				// With -1 the server's RegionId is taken; otherwise the requested id is stored as
				// a string.
				REGION_ID = regionId != -1 ? "" + regionId : p.getProperty("RegionId");
				editor.putString("RegionId", REGION_ID);
				// TODO Save other config here...
				editor.apply();
			}
		} finally {
			// Connection is closed whether parsing succeeds or throws.
			cnx.disconnect();
		}
	}

	private static String getReferer(Context context) {
		return Tracker.getReferer(context, null);
	}

	private static PackageInfo getPackageInfo(Context context) {
		return Activity.getPackageInfo(context);
	}

	/**
	 * Get download url
	 */
	private static String getDownloadUrl(Context context, String urlDownload) {
		// When a store app is installed, a market URI for this package replaces the server's
		// download URL.
		if (BaseActivity.isMarketInstalled(context)) {
			String packageName = context.getPackageName();
			return "market://details?id=" + packageName;
		}
		return urlDownload;
	}

	/**
	 * Get user session
	 */
	public static void getSession(Context context) throws Exception {
		getSession(context, null);
	}

	/**
	 * Asks only for config (ensure false), because ensureConfig's user step itself calls
	 * getSession and would otherwise loop.
	 */
	public static void getSession(Context context, String source) throws Exception {
		ensureConfig(context, true, false, true);
		StringBuffer url = getUrl(USER_SERVICE_URL, "/Config/GetSession");
		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		// A new user sends device model, language, SIM country and referrer; an existing user
		// sends its user and account ids instead.
		if (USER_ID == null) {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			addParam(url, "HandsetName", Build.MODEL);
			addParam(url, "Language", Locale.getDefault().getLanguage());
			addParam(url, "Country", manager.getSimCountryIso());
			addParam(url, "Referer", getReferer(context));
		} else {
			addParam(url, "UserId", USER_ID);
			addParam(url, "AccountId", AccountManager.getAccountId(context));
		}
		addParam(url, "OSVersion", "Android/" + Build.VERSION.RELEASE);
		addParam(url, "AppVersion", getPackageInfo(context).versionName);
		addParam(url, "Source", source);
		HttpConnection cnx = HttpClient.doGet(context, url.toString());
		ensureContentType(cnx, TEXT_XML);
		setCurrentTimeMillis(cnx.getDate());
		try {
			// TODO check user creation case
			ArrayList<Region> regions = new ArrayList<Region>();
			ArrayList<Link> links = new ArrayList<Link>();
			ArrayList<Advert> adverts = new ArrayList<Advert>();
			ArrayList<Event> events = new ArrayList<Event>();
			SparseArray<String> editos = new SparseArray<String>();
			InputStream in = cnx.getInputStream();
			Properties p = Parser.parseConfig(in, regions, links, adverts, events, editos);
			synchronized (API.class) {
				SharedPreferences.Editor editor = getSharedPreferences(context, "config").edit();
				// Each URL read with the current value as default, so a key missing from the
				// response keeps the existing URL.
				USER_SERVICE_URL = p.getProperty("UserService", USER_SERVICE_URL);
				editor.putString("UserService", USER_SERVICE_URL);
				NEWS_SERVICE_URL = p.getProperty("NewsService", NEWS_SERVICE_URL);
				editor.putString("NewsService", NEWS_SERVICE_URL);
				CONNECT_SERVICE_URL = p.getProperty("ConnectService", CONNECT_SERVICE_URL);
				editor.putString("ConnectService", CONNECT_SERVICE_URL);
				IMAGE_SERVICE_URL = p.getProperty("ImageServiceCDN", IMAGE_SERVICE_URL);
				editor.putString("ImageService", IMAGE_SERVICE_URL);
				BACKGROUND_SERVICE_URL = p.getProperty("BackgroundService", BACKGROUND_SERVICE_URL);
				editor.putString("BackgroundService", BACKGROUND_SERVICE_URL);
				// Tablet detection here uses the package name, and picks the tablet version and
				// tablet download keys.
				boolean isTablet = context.getPackageName().contains("tablet");
				APP_VERSION = p.getProperty(isTablet ? "CurrentTabletVersion" : "CurrentVersion", null);
				editor.putString("CurrentVersion", APP_VERSION);
				REGION_CODE = p.getProperty("RegionCode");
				editor.putString("RegionCode", REGION_CODE);
				REGION_LOCALE = p.getProperty("Locale");
				editor.putString("Locale", REGION_LOCALE);
				// The server's UserId is taken only once; an existing id is kept even if the
				// response carries another.
				if (USER_ID == null) {
					USER_ID = p.getProperty("UserId");
					editor.putString("UserId", USER_ID);
				}
				REGIONS = regions;
				LINKS = links;
				ADVERTS = adverts;
				EVENTS = events;
				EDITOS = editos;
				// Failing to write config.xml is logged and does not stop preferences and statics
				// from updating.
				try {
					FileOutputStream out = context.openFileOutput("config.xml", Context.MODE_PRIVATE);
					try {
						Writer.writeConfig(out, new Properties(), REGIONS, LINKS, ADVERTS, EVENTS, EDITOS);
					} finally {
						out.close();
					}
				} catch (Exception e) {
					Log.e(e);
				}

				if (SocialPlugins.isEnabled(context))
					addSocialTags(context, EVENTS);

				// Each reserved id is put in TAGS and also saved with putInt under the key
				// loadConfig reads, so both paths yield the same mapping.
				TAGS.clear();
				TAGS.put(-1000, getInt(p, "LatestNewsTagId", 0));
				editor.putInt("LatestNewsTagId", TAGS.get(-1000));
				TAGS.put(-1001, getInt(p, "AllMyNewsTagId", -53));
				editor.putInt("AllMyNewsTagId", TAGS.get(-1001));
				TAGS.put(-1003, getInt(p, "BreakingNewsTagId", 0));
				editor.putInt("BreakingNewsTagId", TAGS.get(-1003));
				TAGS.put(-1005, getInt(p, "EditorialNewsTagId", 0));
				editor.putInt("EditorialNewsTagId", TAGS.get(-1005));
				TAGS.put(-1006, getInt(p, "MostMoodedNewsTagId", 0));
				editor.putInt("MostMoodedNewsTagId", TAGS.get(-1006));
				TAGS.put(-1008, getInt(p, "GalleryNewsTagId", 0));
				editor.putInt("GalleryNewsTagId", TAGS.get(-1008));
				TAGS.put(-1009, getInt(p, "VideoNewsTagId", 0));
				editor.putInt("VideoNewsTagId", TAGS.get(-1009));
				TAGS.put(-1010, getInt(p, "AddTagId", 0));
				editor.putInt("AddTagId", TAGS.get(-1010));
				TAGS.put(-1014, getInt(p, "OneFeedNewsTagId", -105));
				editor.putInt("OneFeedNewsTagId", TAGS.get(-1014));
				TAGS.put(-1016, getInt(p, "ProfileNewsTagId", -104));
				editor.putInt("ProfileNewsTagId", TAGS.get(-1016));
				if (SocialPlugins.isEnabled(context)) {
					TAGS.put(-1011, -1011);
					TAGS.put(-1012, -1012);
					TAGS.put(-1013, -1013);
				}
				// Server ids are combined with the existing local list through IntArray.merge
				// rather than replacing it, then saved as a comma string.
				GALLERIES = IntArray.merge(GALLERIES, getInts(p, "GalleryTagIds"));
				editor.putString("GalleryTagIds", toString(GALLERIES));
				VIDEOS = IntArray.merge(VIDEOS, getInts(p, "VideoTagIds"));
				editor.putString("VideoTagIds", toString(VIDEOS));

				URLS.clear();
				URLS.setProperty("featured", p.getProperty("AddTagMessage", ""));
				editor.putString("AddTagMessage", URLS.getProperty("featured"));
				URLS.setProperty("market", getDownloadUrl(context, p.getProperty(isTablet ? "UrlDownloadTabletAPK" : "UrlDownloadAPK", "http://")));
				editor.putString("DownloadUrl", URLS.getProperty("market"));
				URLS.setProperty("promo", p.getProperty("PromotionEndDate2", "1970-01-01"));
				editor.putString("PromotionEndDate", URLS.getProperty("promo"));
				URLS.setProperty("feedback", p.getProperty("UrlFeedback", "http://"));
				editor.putString("FeedbackUrl", URLS.getProperty("feedback"));
				// Stored with the "mailto:" prefix; an absent address gives just "mailto:", the
				// same value loadConfig uses as default.
				URLS.setProperty("contact", "mailto:" + p.getProperty("ContactEmail", ""));
				editor.putString("ContactEmail", URLS.getProperty("contact"));
				URLS.setProperty("contact2", "mailto:" + p.getProperty("ContactEmailTech", ""));
				editor.putString("ContactEmailTech", URLS.getProperty("contact2"));
				URLS.setProperty("cgu", p.getProperty("UrlCGU", "http://"));
				editor.putString("CguUrl", URLS.getProperty("cgu"));
				URLS.setProperty("facebook", p.getProperty("FacebookAppId", ""));
				editor.putString("FacebookAppId", URLS.getProperty("facebook"));
				URLS.setProperty("comments", p.getProperty("FacebookCommentsUrl", "http://"));
				editor.putString("FacebookCommentsUrl", URLS.getProperty("comments"));
				URLS.setProperty("twitter_key", p.getProperty("OAuthConsumerKey", ""));
				editor.putString("TwitterConsumerKey", URLS.getProperty("twitter_key"));
				URLS.setProperty("twitter_secret", p.getProperty("OAuthConsumerSecret", ""));
				editor.putString("TwitterConsumerSecret", URLS.getProperty("twitter_secret"));
				URLS.setProperty("wechat", p.getProperty("WeChatAppKey", ""));
				editor.putString("WeChatAppKey", URLS.getProperty("wechat"));
				URLS.setProperty("weibo", p.getProperty("WeiboAppKey", ""));
				editor.putString("WeiboAppKey", URLS.getProperty("weibo"));
				URLS.setProperty("interstitial", p.getProperty("SkipInterstitial", "0"));
				editor.putString("SkipInterstitial", URLS.getProperty("interstitial"));
				URLS.setProperty("preroll", p.getProperty("SkipPreroll", "0"));
				editor.putString("SkipPreroll", URLS.getProperty("preroll"));
				URLS.setProperty("capping", p.getProperty("MaxInterstitial_46", "0"));
				editor.putString("MaxInterstitial_46", URLS.getProperty("capping"));
				URLS.setProperty("phoenix", p.getProperty("PhoenixUrl", "http://"));
				editor.putString("PhoenixUrl", URLS.getProperty("phoenix"));
				URLS.setProperty("rss", p.getProperty("RSSEnabled", "0"));
				editor.putString("RSSEnabled", URLS.getProperty("rss"));

				// These interstitial values go only to preferences, not to URLS.
				editor.putString("GearInterstitialImageUrl320x320", p.getProperty("GearInterstitialImageUrl320x320", null));
				editor.putString("GearInterstitialImageUrl360x480", p.getProperty("GearInterstitialImageUrl360x480", null));
				editor.putString("GearInterstitialClickUrl320x320", p.getProperty("GearInterstitialClickUrl320x320", null));
				editor.putString("GearInterstitialClickUrl360x480", p.getProperty("GearInterstitialClickUrl360x480", null));
				editor.putString("GearInterstitialDisplayRate", p.getProperty("GearInterstitialDisplayRate", null));

				// Provider cache emptied for the new session; the cache clean and favorites/filter
				// refresh run only when called from an activity, not from a background service.
				PROVIDERS.clear();
				if (context instanceof BaseActivity) { // Update if not called
					// by service

					Cache.clean(context);

					((BaseActivity) context).getFavorites(); // Force refresh
					((BaseActivity) context).getFilter();
				}

				// apply writes the preferences asynchronously after the statics are already
				// updated.
				editor.apply();
			}
		} finally {
			cnx.disconnect();
		}
	}

	// Tag flow utils

	private static void addTags(StringBuffer url, String key, ArrayList<Tag> tags, boolean lastIdx, boolean scan) {
		if (tags == null) {
			return;
		}
		StringBuffer buf = new StringBuffer();
		for (Tag tag : tags) {
			if (scan ? !tag.isAggregable() : tag.isSocial()) {
				continue;
			}
			if (buf.length() > 0) {
				buf.append(',');
			}
			buf.append(getTagId(tag.id));
			if (lastIdx) {
				buf.append("_" + tag.lastIdx);
			}
		}
		if (buf.length() == 0) {
			buf.append(0);
		}
		addParam(url, key, buf.toString());
	}

	/**
	 * Sends the ids of providers whose filter flag is set; if none are set the empty string makes
	 * addParam omit Filter, and a null list also omits it.
	 */
	private static void addFilter(StringBuffer url, String key, ArrayList<Provider> filter) {
		if (filter != null) {
			StringBuffer buf = new StringBuffer();
			for (Provider provider : filter) {
				if (provider.filter) {
					if (buf.length() > 0) {
						buf.append(',');
					}
					buf.append(provider.id);
				}
			}
			addParam(url, key, buf.toString());
		}
	}

	/**
	 * Serializes the reading profile into memory with Database.save and stores it as a Base64 body
	 * parameter.
	 */
	private static void addProfile(Properties params, String key, Profile p, int nbRead) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Database.save(out, p, nbRead, 0, 0);
		addData(params, key, out.toByteArray());
	}

	private static void addData(Properties params, String key, byte[] data) throws IOException {
		// NO_WRAP keeps the encoded value on one line without newline characters.
		params.setProperty(key, Base64.encodeToString(data, Base64.NO_WRAP));
	}

	/**
	 * An activity supplies its own favorites list; other contexts such as services load them from
	 * the database.
	 */
	private static ArrayList<Tag> getFavorites(Context context) {
		return (context instanceof BaseActivity) //
				? ((BaseActivity) context).getFavorites() //
				: com.solvarex.sportsrep.db.Database.loadFavorites(context);
	}

	/**
	 * An aggregate tag stands for all favorites; any other tag is sent alone.
	 */
	private static ArrayList<Tag> getTags(Context context, Tag tag) {
		ArrayList<Tag> tags;
		if (tag.isAggregate()) {
			tags = getFavorites(context);
		} else {
			tags = new ArrayList<Tag>();
			tags.add(tag);
		}
		return tags;
	}

	private static ArrayList<Provider> getFilter(Context context) {
		return (context instanceof BaseActivity) //
				? ((BaseActivity) context).getFilter() //
				: com.solvarex.sportsrep.db.Database.loadFilter(context);
	}

	/**
	 * Matches requested tags against results with indexOf (so Tag.equals decides); a matched tag
	 * whose lastIdx is 0 has its result's new count cleared and lastIdx set to topIdx, and a tag
	 * absent from results gets a placeholder appended so the caller still sees every requested
	 * tag. With null tags every result is reset.
	 */
	private static ArrayList<Tag> updateTags(Context context, ArrayList<Tag> tags, ArrayList<Tag> results) {
		if (tags != null) {
			for (Tag tag : tags) {
				int idx = results.indexOf(tag);
				if (idx != -1) {
					Tag result = results.get(idx);
					if (tag.lastIdx == 0) {
						result.newCount = 0;
						result.lastIdx = result.topIdx;
					}
				} else {
					Tag result = Tag.makeTag(context, tag.id, tag.name, null);
					results.add(result);
				}
			}
		} else {
			for (Tag result : results) {
				result.newCount = 0;
				result.lastIdx = result.topIdx;
			}
		}
		return results;
	}

	/**
	 * Get highlighted news for users followed events
	 */
	public static ArrayList<Tag> getHome(Context context, ArrayList<Tag> tags, int nbNews, boolean counters) throws Exception {
		return getHome(context, tags, nbNews, counters, null);
	}

	/**
	 * An empty list returns at once with no network; null tags send no Tags parameter. Offline it
	 * falls back to the cache, and a Service context uses the background service root.
	 */
	public static ArrayList<Tag> getHome(Context context, ArrayList<Tag> tags, int nbNews, boolean counters, String source) throws Exception {
		
		if (tags != null && tags.size()==0) {
			return new ArrayList<Tag>();
		}
		ensureConfig(context);
		if (!HttpClient.isConnected(context)) {
			return Cache.getHome(context, tags);						
		}		
		StringBuffer url = getUrl(context instanceof Service ? BACKGROUND_SERVICE_URL : NEWS_SERVICE_URL, "/Flow/GetHome");
		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addTags(url, "Tags", tags, true, false);
		addFilter(url, "Filter", getFilter(context));
		addParam(url, "NbItems", nbNews);
		// NbArticles is 1 only when counters are requested.
		addParam(url, "NbArticles", counters ? 1 : 0);
		addParam(url, "Source", source);
		HttpConnection cnx = HttpClient.doGet(context, url.toString()); // TODO post me
		ensureContentType(cnx, TEXT_XML);
		setCurrentTimeMillis(cnx.getDate());		
		try {
			InputStream in = cnx.getInputStream();
			return updateTags(context, tags, parseTags(context, in));
		} finally {
			cnx.disconnect();
		}
	}

	// News flow utils

	private static ArrayList<News> parseFlow(Context context, InputStream in, int[] pSize, int size) throws Exception {
		// pSize[0] receives the total count reported by the parser; the list itself is trimmed to
		// size.
		return fixFlow(context, Parser.parseFlow(in, pSize), size);
	}

	private static ArrayList<News> fixFlow(Context context, ArrayList<News> flow, int size) {
		for (News news : flow) {
			fixNews(context, news);
		}
		// Drops items from the end; 25 parsed items with size 20 lose the last 5.
		while (flow.size() > size) {
			flow.remove(flow.size() - 1);
		}
		return flow;
	}

	/**
	 * Returns the fixed-up item whose id equals newsId, or null if the response lacks it.
	 */
	private static News parseNews(Context context, InputStream in, int newsId) throws Exception {
		ArrayList<News> flow = Parser.parseFlow(in, null);
		News news = null;
		for (News item : flow) {
			if (item.id == newsId) {
				news = fixNews(context, item);
				break;
			}
		}
		return news;
	}

	private static News fixNews(Context context, News news) {
		// Fix medias
		int i = 0;
		for (Media media : news.medias) {
			String url = "media://" + i++;
			news.desc = news.desc.replace(media.url, url);
		}
		// Fix tags
		if (news.section != null) {
			fixTag(context, news.section);
		}
		// Fix survey items
		addSurveyData(context, news);
		return news;
	}

	/**
	 * Get top events articles
	 * <p>
	 * Optional sort type or range filter
	 */
	public static ArrayList<News> getFlow(Context context, Tag tag, int sort, int startId, int size, boolean edito) throws Exception {
		return getFlow(context, tag, sort, startId, size, edito, null);
	}

	/**
	 * Special cases run in order: tag 0 returns empty with count 0 before any config or network,
	 * -1015 goes to the digest, then offline cache, then social plugins, and the profile feed
	 * -1016 is forced to interest sort.
	 */
	public static ArrayList<News> getFlow(Context context, Tag tag, int sort, int startId, int size, boolean edito, String source) throws Exception {
		if (tag.id == 0) {
			tag.count = 0;
			return new ArrayList<News>();
		}
		if (tag.id == -1015) {
			return getDigest(context, tag, size, source);
		}
		
		ensureConfig(context);
		
		if (!HttpClient.isConnected(context)) {
			return Cache.getFlow(context, tag, sort, startId, size, edito);
		}
		if (tag.isSocial()) {
			return SocialPlugins.getFlow(context, tag, size);
		}
		if (tag.id==-1016) { // Profile feed
			sort = BY_INTEREST;
		}
		StringBuffer url = getUrl(context instanceof Service ? BACKGROUND_SERVICE_URL : NEWS_SERVICE_URL, "/Flow/GetArticles");
		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addTags(url, "Tags", getTags(context, tag), false, tag.isAggregate());
		addFilter(url, "Filter", getFilter(context));
		// Example: sort -259 gives -sort 259, Mood 259 & ~256 = 3, VideoOnly 1 and SortBy 2; a
		// positive 257 gives SortBy 1 and VideoOnly 1.
		if (sort < 0) {
			// Negative sort selects a single mood
			addParam(url, "SortBy", BY_RATE);
			addParam(url, "Mood", -sort & ~VIDEO_ONLY);
			addParam(url, "VideoOnly", ((-sort & VIDEO_ONLY) != 0) ? 1 : 0);
		} else {
			addParam(url, "SortBy", sort & ~VIDEO_ONLY);
			addParam(url, "VideoOnly", ((sort & VIDEO_ONLY) != 0) ? 1 : 0);
		}
		Properties params = null;
		// Only a sort exactly equal to BY_INTEREST (3) carries the reading profile in the body;
		// otherwise params stays null.
		if (sort == BY_INTEREST) {
			params = new Properties();
			addProfile(params, "ReadingProfile", TagNav.getProfile(context), TagNav.getNbRead(context));
		}
		// A startId of -1 omits BottomArticleId through the int sentinel.
		addParam(url, "BottomArticleId", startId);
		addParam(url, "PageSize", size);
		addParam(url, "Edito", edito ? 1 : 0);
		addParam(url, "OneFeed", tag.id==-1014 ? 1 : 0);
		addParam(url, "Source", source);
		
		HttpConnection cnx = HttpClient.doPost(context, url.toString(), params);
		ensureContentType(cnx, TEXT_XML);
		setCurrentTimeMillis(cnx.getDate());
		try {
			InputStream in = cnx.getInputStream();
			int[] pSize = new int[1];
			ArrayList<News> flow = parseFlow(context, in, pSize, size);
			// count becomes the server's total, not the length of the returned page.
			tag.count = pSize[0];
			return flow;
		} finally {
			cnx.disconnect();
		}
	}

	private static ArrayList<News> getDigest(Context context, Tag tag, int size) throws Exception {
		return getDigest(context, tag, size, null);
	}

	/**
	 * Rejects any tag other than -1015. Sends only aggregable favorites, adds the reading profile
	 * only when TagNav is enabled and trained, and sets count to the trimmed list size; the user
	 * argument is sent as Source.
	 */
	private static ArrayList<News> getDigest(Context context, Tag tag, int size, String user) throws Exception {
		if (tag.id != -1015)
			throw new IllegalArgumentException();
		
		ensureConfig(context);
		
		if (!HttpClient.isConnected(context)) {
			return Cache.getFlow(context, tag, 0, 0, -1, false);
		}		
		StringBuffer url = getUrl(context instanceof Service ? BACKGROUND_SERVICE_URL : NEWS_SERVICE_URL, "/Flow/GetDigest");
		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		ArrayList<Tag> favorites = getFavorites(context);
		addTags(url, "Tags", favorites, false, true);
		addFilter(url, "Filter", getFilter(context));
		Properties params = null;
		if (TagNav.isEnabled(context) && TagNav.isTrained(context)) {
			params = new Properties();
			addProfile(params, "ReadingProfile", TagNav.getProfile(context), TagNav.getNbRead(context));
		}
		addParam(url, "Source", user);
		HttpConnection cnx = HttpClient.doPost(context, url.toString(), params);
		ensureContentType(cnx, TEXT_XML);
		setCurrentTimeMillis(cnx.getDate());
		try {
			InputStream in = cnx.getInputStream();
			ArrayList<News> flow = parseFlow(context, in, null, size);
			tag.count = flow.size();
			return flow;
		} finally {
			cnx.disconnect();
		}
	}

	/**
	 * Get top event article details
	 */
	public static News getNews(Context context, Tag tag, int newsId) throws Exception {
		return getNews(context, tag, newsId, null);
	}

	/**
	 * A zero tag id or news id returns null without any request; there is no offline fallback
	 * here.
	 */
	public static News getNews(Context context, Tag tag, int newsId, String source) throws Exception {
		News news;
		if (tag.id == 0 || newsId == 0) {
			news = null;
		} else {
			ensureConfig(context);		
			StringBuffer url = getUrl(context instanceof Service ? BACKGROUND_SERVICE_URL : NEWS_SERVICE_URL, "/Flow/GetArticles");
			addParam(url, "Version", API_VERSION);
			addParam(url, "PackageId", PACKAGE_ID);
			addParam(url, "RegionId", REGION_ID);
			// Tags is sent as a string so a mapped id of -1 is not dropped by the int sentinel.
			addParam(url, "Tags", "" + getTagId(tag.id));
			addParam(url, "ArticleId", newsId);
			addParam(url, "Edito", 1);
			addParam(url, "Source", source);
			
			HttpConnection cnx =HttpClient.doGet(context, url.toString());
			
	
			ensureContentType(cnx, TEXT_XML);
			setCurrentTimeMillis(cnx.getDate());		
			try {
				InputStream in = cnx.getInputStream();
				news = parseNews(context, in, newsId);
			} finally {
				cnx.disconnect();
			}
		}		
		return news;
		
	}

	// 	Tag flow utils

	private static ArrayList<Tag> parseTags(Context context, InputStream in) throws Exception {
		// Parses a tag list and rewrites each tag through fixTag.
		return fixTags(context, Parser.parseTags(in, null));
	}

	private static ArrayList<Tag> fixTags(Context context, ArrayList<Tag> tags) {
		for (Tag tag : tags) {
			fixTag(context, tag);
		}
		return tags;
	}

	/**
	 * Trims an embedded flow to 100 items, then looks the server id up among TAGS values; on a hit
	 * the tag takes the reserved key (except -1003 and -1010) and its static name (except -1010).
	 * indexOfValue returns the lowest key holding the value, so when several reserved ids share
	 * one server id the most negative key wins. Example: id -53 with default prefs becomes -1001.
	 */
	private static Tag fixTag(Context context, Tag tag) {
		if (tag.flow.size() > 0) {
			fixFlow(context, tag.flow, 100);
		}
		int idx = TAGS.indexOfValue(tag.id);
		if (idx != -1) {
			int tagId = TAGS.keyAt(idx);
			if (tagId != -1003 && tagId != -1010) {
				tag.id = tagId; // Use reserved id, except for Breaking tag and Add tag
			}
			if (tagId != -1010) {
				tag.name = Tag.makeTag(context, tagId, null, null).name; // Use
				// static
				// name
			}
		}
		return tag;
	}

	/**
	 * Get list of top events with number of newly published articles since last read
	 */
	public static ArrayList<Tag> getTags(Context context, Tag tag, int size) throws Exception {
		if (tag.id == 0) {
			return new ArrayList<Tag>();
		}
		ensureConfig(context);
		StringBuffer url = getUrl(NEWS_SERVICE_URL, "/Flow/GetTags");
		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addTags(url, "Tags", getTags(context, tag), false, tag.isAggregate());
		addFilter(url, "Filter", getFilter(context));
		addParam(url, "PageIndex", 0);
		addParam(url, "PageSize", size);
		HttpConnection cnx = HttpClient.doGet(context, url.toString());
		ensureContentType(cnx, TEXT_XML);
		setCurrentTimeMillis(cnx.getDate());		
		try {
			InputStream in = cnx.getInputStream();
			
			return parseTags(context, in);
		} finally {
			cnx.disconnect();
		}
	}

	/**
	 * Copies only names from matching results; unmatched tags keep their current names.
	 */
	private static void updateTags(ArrayList<Tag> tags, ArrayList<Tag> results) {
		for (Tag tag : tags) {
			int idx = results.indexOf(tag);
			if (idx != -1) {
				Tag result = results.get(idx);
				tag.name = result.name;
			}
		}
	}

	/**
	 * An empty list returns without any request; social tags are left out of the Tags parameter.
	 */
	public static void getTagNames(Context context, ArrayList<Tag> tags) throws Exception {
		if (tags.size() == 0) {
			return;
		}
		ensureConfig(context);
		StringBuffer url = getUrl(NEWS_SERVICE_URL, "/Flow/GetTagsNames");
		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addTags(url, "Tags", tags, false, false);
		HttpConnection cnx = HttpClient.doGet(context, url.toString());
		ensureContentType(cnx, TEXT_XML);
		setCurrentTimeMillis(cnx.getDate());		
		try {
			InputStream in = cnx.getInputStream();
			updateTags(tags, parseTags(context, in));
		} finally {
			cnx.disconnect();
		}
	}

	private static ArrayMap<String, ArrayList<Tag>> parseCatalog(Context context, InputStream in) throws Exception {
		return fixCatalog(context, Parser.parseCatalog(in));
	}

	/**
	 * Fixes every category's tags, then inserts the social category at position 2 when social
	 * plugins are enabled.
	 */
	private static ArrayMap<String, ArrayList<Tag>> fixCatalog(Context context, ArrayMap<String, ArrayList<Tag>> catalog) {
		for (ArrayList<Tag> tags : catalog.values()) {
			fixTags(context, tags);
		}
		if (SocialPlugins.isEnabled(context)) {
			addSocialCategory(context, catalog);
		}
		return catalog;
	}

	/**
	 * Get list of popular tags
	 */
	public static ArrayList<Tag> getTopTags(Context context, int type, boolean preview) throws Exception {
		ensureConfig(context);
		StringBuffer url = getUrl(NEWS_SERVICE_URL, "/Search/GetTopTags");
		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "TopType", type);
		addParam(url, "Source", "win8");
		HttpConnection cnx = HttpClient.doGet(context, url.toString());
		ensureContentType(cnx, TEXT_XML);
		setCurrentTimeMillis(cnx.getDate());		
		try {
			InputStream in = cnx.getInputStream();
			return parseTags(context, in);
		} finally {
			cnx.disconnect();
		}
	}

	/**
	 * Get catalog of popular tags
	 */
	public static ArrayMap<String, ArrayList<Tag>> getCatalog(Context context) throws Exception {
		ensureConfig(context);
		StringBuffer url = getUrl(NEWS_SERVICE_URL, "/Search/GetTopTags");
		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "TopType", CATALOG);
		addParam(url, "Source", "win8");
		HttpConnection cnx = HttpClient.doGet(context, url.toString());
		ensureContentType(cnx, TEXT_XML);
		setCurrentTimeMillis(cnx.getDate());		
		try {
			InputStream in = cnx.getInputStream();
			return parseCatalog(context, in);
		} finally {
			cnx.disconnect();
		}
	}

	/**
	 * Search tags related to give name
	 */
	public static ArrayList<Tag> searchTags(Context context, String text, int size, boolean preview, boolean rss) throws Exception {
		ensureConfig(context);
		StringBuffer url = getUrl(NEWS_SERVICE_URL, "/Search/GetTags");
		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "TextSearch", text);
		addParam(url, "PageIndex", 0);
		addParam(url, "PageSize", size);
		addParam(url, "TypeSearch", rss ? "rss" : null);
		addParam(url, "Source", "win8");
		HttpConnection cnx = HttpClient.doGet(context, url.toString());
		ensureContentType(cnx, TEXT_XML);
		setCurrentTimeMillis(cnx.getDate());		
		try {
			InputStream in = cnx.getInputStream();
			return parseTags(context, in);
		} finally {
			cnx.disconnect();
		}
	}

	/**
	 * Add a tag to user favorite list
	 */
	public static void addTag(final Context context, final Tag tag) {
		// Runs on a background task and does nothing until a user id exists.
		new SimpleAsyncTask() {
			@Override
			protected void doInBackground() throws Exception {
				if (USER_ID != null) {
					addOrRemoveTag(context, "/Flow/SaveTag", tag);
				}
			}
		}.execute();
	}

	/**
	 * Remove a tag from user favorite list
	 */
	public static void removeTag(final Context context, final Tag tag) {
		new SimpleAsyncTask() {
			@Override
			protected void doInBackground() throws Exception {
				if (USER_ID != null) {
					addOrRemoveTag(context, "/Flow/RemoveTag", tag);
				}
			}
		}.execute();
	}

	/**
	 * The context must be a BaseActivity, since its favorites are cast from it. Offset is the raw
	 * zone offset in minutes, excluding daylight saving: UTC+1 gives 3,600,000 / 60,000 = 60. Only
	 * the connection is opened and closed; the response is not read.
	 */
	private static void addOrRemoveTag(Context context, String path, Tag tag) throws Exception {
		ensureConfig(context);
		StringBuffer url = getUrl(USER_SERVICE_URL, path);
		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "UserId", USER_ID);
		addParam(url, "TagId", "" + getTagId(tag.id));
		addParam(url, "AccountId", AccountManager.getAccountId(context));
		addParam(url, "Sync", 1);
		addTags(url, "Tags", ((BaseActivity) context).getFavorites(true), false, false); // TODO Why sync favorites ? + fix offset
		addParam(url, "Offset", TimeZone.getDefault().getRawOffset() / 60000); // GMT offset in minutes
		HttpClient.doGet(context, url.toString()).disconnect();
	}

	/**
	 * Update filter for user custom providers
	 */
	public static void updateFilter(final Context context, final ArrayList<Provider> filter) {
		new SimpleAsyncTask() {
			@Override
			protected void doInBackground() throws Exception {
				if (USER_ID != null) {
					doUpdateFilter(context, filter);
				}
			}
		}.execute();
	}

	/**
	 * An empty filter omits the Filter parameter, so the server gets no provider ids.
	 */
	private static void doUpdateFilter(Context context, ArrayList<Provider> filter) throws Exception {
		ensureConfig(context);
		StringBuffer url = getUrl(USER_SERVICE_URL, "/Flow/UpdateProviders");
		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "UserId", USER_ID);
		addParam(url, "AccountId", AccountManager.getAccountId(context));
		addParam(url, "Sync", 1);
		addFilter(url, "Filter", filter);
		addParam(url, "Offset", TimeZone.getDefault().getRawOffset() / 60000); // GMT offset in minutes
		HttpClient.doGet(context, url.toString()).disconnect();
	}

	/**
	 * Like an article
	 */
	public static void rateNews(final Context context, final News news, final int rate) {
		new SimpleAsyncTask() {
			@Override
			protected void doInBackground() throws Exception {
				if (USER_ID != null) {
					rateOrUnrateNews(context, news, rate);
				}
			}
		}.execute();
	}

	/**
	 * Unlike an article
	 */
	public static void unrateNews(final Context context, final News news, final int rate) {
		// Sends the negated rate, so unrating mood 3 sends Mood "-3".
		new SimpleAsyncTask() {
			@Override
			protected void doInBackground() throws Exception {
				if (USER_ID != null) {
					rateOrUnrateNews(context, news, -rate);
				}
			}
		}.execute();
	}

	private static void rateOrUnrateNews(Context context, News news, int rate) throws Exception {
		ensureConfig(context);
		StringBuffer url = getUrl(NEWS_SERVICE_URL, "/Flow/SetArticleRate");
		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "UserId", USER_ID);
		addParam(url, "ArticleId", news.id);
		// Mood goes through the string addParam, so a value of -1 is still sent rather than
		// dropped as the int sentinel.
		addParam(url, "Mood", "" + rate);
		addParam(url, "AccountId", AccountManager.getAccountId(context));
		addParam(url, "Sync", 1);
		HttpClient.doGet(context, url.toString()).disconnect();
	}

	// Configuration by region

	/**
	 * Get the list of regions
	 */
	public static ArrayList<Region> getRegions(Context context) throws Exception {
		// Returns a copy, so callers can change the list without affecting REGIONS.
		ensureConfig(context);
		ArrayList<Region> regions = new ArrayList<Region>();
		regions.addAll(REGIONS);
		return regions;
	}

	/**
	 * Reads the cached list without ensureConfig and returns null for an unknown id.
	 */
	public static Region getRegion(int regionId) {
		for (Region region : REGIONS) {
			if (region.id == regionId)
				return region;
		}
		return null;
	}

	private static Locale m_locale = null;

	/**
	 * Rebuilds the cached Locale only when REGION_LOCALE differs from its toString; "fr_FR"
	 * becomes Locale("fr","FR"), whose toString "fr_FR" then matches on later calls, and a value
	 * without '_' is treated as a language only.
	 */
	public static Locale getLocale() {
		if (REGION_LOCALE == null) {
			return Locale.getDefault();
		}
		if (!REGION_LOCALE.equals(m_locale + "")) {
			int p = REGION_LOCALE.indexOf("_");
			if (p != -1) {
				String language = REGION_LOCALE.substring(0, p);
				String country = REGION_LOCALE.substring(p + 1);
				m_locale = new Locale(language, country);
			} else {
				m_locale = new Locale(REGION_LOCALE);
			}
		}
		return m_locale;
	}

	// Configuration by user

	private static Link formatLink(Context context, Link link, Tag tag) {
		// Returns a new Link in which "##SEARCH_TERM##" becomes the tag name (URL-encoded in the
		// url) and "##USER_ID##" in the url becomes the current user id; the shared link is not
		// modified.
		Link result = new Link();
		result.id = link.id;
		result.type = link.type;
		result.title = replace(link.title, "SEARCH_TERM", tag.name);
		result.desc = link.desc != null ? replace(link.desc, "SEARCH_TERM", tag.name) : null;
		result.url = replace(replace(link.url, "SEARCH_TERM", Uri.encode(tag.name)), "USER_ID", USER_ID);
		return result;
	}

	private static String replace(String s, String key, String value) {
		return s.replace("##" + key + "##", value);
	}

	/**
	 * Without a tag the shared LINKS list itself is returned, so callers must not modify it.
	 */
	public static ArrayList<Link> getLinks(Context context, Tag tag) {
		ArrayList<Link> links;
		if (tag == null) {
			links = LINKS;
		} else {
			links = new ArrayList<Link>();
			for (Link link : LINKS) {
				Link result = formatLink(context, link, tag);
				links.add(result);
			}
		}
		return links;
	}

	/**
	 * Builds an advert whose info1 and info2 are the first two default parameters for its type;
	 * "NativeAd" (any case) uses the native ad defaults.
	 */
	private static Advert createTestAdvert(int id, String type) {
		boolean nativeAds = type.equalsIgnoreCase("NativeAd");
		String params[];
		if (!nativeAds) {
			params = AdvertView.getDefaultParams(id, Advert.getType(type));
		} else {
			params = NativeAds.getDefaultParams();
		}
		Advert advert = new Advert();
		advert.id = id;
		advert.type = type;
		advert.info1 = params[0];
		advert.info2 = params[1];
		return advert;
	}

	private static final int TEST_AFFILIATION_ID = 0;
	private static final int TEST_BANNER_ID = 0;
	private static final int TEST_INTERSTITIAL_ID = 0;
	private static final int TEST_RECTANGLE_ID = 0;
	private static final int TEST_NATIVE_ID = 0;

	private static final int TEST_PREROLL_ID = 0;

	public static ArrayList<Advert> getAdverts(Context context, String type) {
		return getAdverts(context, type, null);
	}

	public static ArrayList<Advert> getAdverts(Context context, String type, Tag tag) {
		return filterAdverts(context, ADVERTS, type, tag);
	}

	public static ArrayList<Advert> filterAdverts(Context context, ArrayList<Advert> adverts, String type) {
		return filterAdverts(context, adverts, type, null);
	}

	/**
	 * Type matches ignoring case; a null tag or an advert tagId of 0 matches any tag, otherwise
	 * the advert's tagId must equal getTagId(tag.id). Example: advert tagId 57 matches only a tag
	 * whose mapped id is 57.
	 */
	public static ArrayList<Advert> filterAdverts(Context context, ArrayList<Advert> adverts, String type, Tag tag) {
		ArrayList<Advert> results = new ArrayList<Advert>();
		if (results.size() == 0) {
			for (Advert advert : adverts) {
				if (type.equalsIgnoreCase(advert.type)) {
					if (tag == null || advert.tagId == 0 || getTagId(tag.id) == advert.tagId) {
						results.add(advert);
					}
				}
			}
		}
		return results;
	}

	// Configuration by event specific partnerships

	public static ArrayList<Event> getEvents(Context context) throws Exception {
		ensureConfig(context);
		ArrayList<Event> events = new ArrayList<Event>();
		events.addAll(EVENTS);
		return events;
	}

	// Return the event of a tag or of one of its sections
	public static Event getEvent(Tag tag) {
		for (Event event : EVENTS) {
			if (event.tagId == tag.id)
				return event;
			for (Section section : event.sections) {
				if (section.tagId == tag.id) {
					return event;
				}
			}
		}
		return null;
	}

	/**
	 * Matches only an event's own tag, not its sections.
	 */
	public static String getTagIconUrl(Tag tag) {
		for (Event event : EVENTS) {
			if (event.tagId == tag.id)
				return event.iconUrl;
		}
		return null;
	}

	/**
	 * Labels sent by the server in EDITOS take precedence; otherwise type 0 gives null, known
	 * types use string resources, and any other type gives "EDITO_TYPE_<n>". Non-null results are
	 * uppercased with the default locale.
	 */
	public static String getEditoLabel(Context context, int editoType) {
		String editoLabel = EDITOS.get(editoType);
		if (editoLabel == null) {
			switch (editoType) {
			case 0:
				editoLabel = null;
				break;
			case 2:
				editoLabel = context.getString(R.string.edito_manual_selection);
				break;
			case 3:
				editoLabel = context.getString(R.string.edito_breaking_news);
				break;
			case 4:
				editoLabel = context.getString(R.string.edito_most_mooded);
				break;
			case 5:
				editoLabel = context.getString(R.string.edito_top_story);
				break;
			case 6:
				editoLabel = context.getString(R.string.edito_best_photo);
				break;
			case 8:
				editoLabel = context.getString(R.string.edito_survey);
				break;
			default:
				editoLabel = "EDITO_TYPE_" + editoType; // For debug
			}
		}
		return editoLabel != null ? editoLabel.toUpperCase() : null;
	}

	// Utils

	public static void setGalleryTagId(Context context, int tagId, boolean enabled) {
		// Updates memory and preferences under the lock so getSession's merge sees the user's
		// change.
		synchronized (API.class) {
			SharedPreferences.Editor editor = getSharedPreferences(context, "config").edit();
			GALLERIES = enabled ? IntArray.add(GALLERIES, tagId) : IntArray.remove(GALLERIES, tagId);
			editor.putString("GalleryTagIds", toString(GALLERIES));
			editor.apply();
		}
	}

	public static int[] getGalleryTagIds() {
		return GALLERIES;
	}

	public static void setVideosTagId(Context context, int tagId, boolean enabled) {
		synchronized (API.class) {
			SharedPreferences.Editor editor = getSharedPreferences(context, "config").edit();
			VIDEOS = enabled ? IntArray.add(VIDEOS, tagId) : IntArray.remove(VIDEOS, tagId);
			editor.putString("VideoTagIds", toString(VIDEOS));
			editor.apply();
		}
	}

	public static int[] getVideosTagIds() {
		return VIDEOS;
	}

	private static ArrayList<Provider> PROVIDERS = new ArrayList<Provider>();

	/**
	 * PROVIDERS doubles as a cache; an empty list, whether from a reset or an empty response,
	 * triggers a fetch on every call. The shared list itself is returned.
	 */
	private static ArrayList<Provider> getProviders(Context context) throws Exception {
		ensureConfig(context);
		ArrayList<Provider> providers;
		if (PROVIDERS.size() > 0) {
			providers = PROVIDERS;
		} else {
			StringBuffer url = getUrl(NEWS_SERVICE_URL, "/Flow/GetProviders2");
			addParam(url, "Version", API_VERSION);
			addParam(url, "PackageId", PACKAGE_ID);
			addParam(url, "RegionId", REGION_ID);
			HttpConnection cnx = HttpClient.doGet(context, url.toString());
			ensureContentType(cnx, TEXT_XML);
			setCurrentTimeMillis(cnx.getDate());			
			try {
				InputStream in = cnx.getInputStream();
				PROVIDERS = Parser.parseProviders(in, false); // Update local
				// cache
				providers = PROVIDERS;
			} finally {
				cnx.disconnect();
			}
		}
		return providers;
	}

	/**
	 * Without categories a filtered copy is returned; with them the shared cached list comes back
	 * as is.
	 */
	public static ArrayList<Provider> getProviders(Context context, boolean categories) throws Exception {
		ArrayList<Provider> providers = getProviders(context);
		if (!categories) {
			ArrayList<Provider> list = new ArrayList<Provider>();
			for (Provider provider : providers) {
				if (!provider.isCategory()) {
					list.add(provider);
				}
			}
			providers = list;
		}
		return providers;
	}

	/**
	 * Searches only the cache, so it returns null until getProviders has run.
	 */
	public static Provider getProvider(int provId) {
		for (Provider provider : PROVIDERS) {
			if (provider.id == provId)
				return provider;
		}
		return null;
	}

	// Moods

	private static ArrayList<Mood> MOODS = null;
	private static Locale LOCALE = null; // Localized moods
	private static Mood DEFAULT_MOOD = null;

	/**
	 * The list is rebuilt when the default locale changes; mood i gets rate i+1, and the id and
	 * icon arrays are indexed by the names' length, with each icon drawable cast to
	 * BitmapDrawable.
	 */
	public static ArrayList<Mood> getMoods(Context context) {
		if (!Locale.getDefault().equals(LOCALE)) {
			MOODS = null;
			LOCALE = Locale.getDefault();
		}
		if (MOODS == null) {
			MOODS = new ArrayList<Mood>();
			final String[] IDS = context.getResources().getStringArray(R.array.mood_ids);
			final String[] NAMES = context.getResources().getStringArray(R.array.mood_names);
			TypedArray ICONS = context.getResources().obtainTypedArray(R.array.mood_icons);

			for (int i = 0; i < NAMES.length; i++) {
				Mood mood = new Mood();
				mood.id = IDS[i];
				mood.rate = i + 1;
				mood.name = NAMES[i];
				mood.icon = ((BitmapDrawable) ICONS.getDrawable(i)).getBitmap();
				MOODS.add(mood);
			}
			// TypedArray must be recycled after use.
			ICONS.recycle();
		}
		return MOODS;
	}

	/**
	 * A positive rate indexes rate-1, so a rate above the mood count throws
	 * IndexOutOfBoundsException; zero or negative returns a lazily built default mood.
	 */
	public static Mood getMood(Context context, int rate) {
		if (rate > 0) {
			return getMoods(context).get(rate - 1);
		}
		if (DEFAULT_MOOD == null) {
			final Drawable ICON = context.getResources().getDrawable(R.drawable.mood0);
			Mood mood = new Mood();
			mood.id = "default"; // TODO check me
			mood.rate = 0;
			mood.name = "Default";
			mood.icon = ((BitmapDrawable) ICON).getBitmap();
			DEFAULT_MOOD = mood;
		}
		return DEFAULT_MOOD;
	}

	// Account states

	private static Account parseAccount(Context context, InputStream in, boolean connect) throws Exception {
		return fixTags(context, Parser.parseAccount(in, connect));
	}

	/**
	 * Rewrites each account tag id through fixTag so the account uses the same reserved ids as the
	 * rest of the app.
	 */
	private static Account fixTags(Context context, Account account) {
		if (account != null && account.tags != null) {
			for (int i = 0; i < account.tags.length; i++) {
				Tag tag = Tag.makeTag(context, account.tags[i], null, null);
				fixTag(context, tag);
				account.tags[i] = tag.id;
			}
		}
		return account;
	}

	/**
	 * ConnectionType 0 creates an account (connectAccount uses 1). The context must be a
	 * BaseActivity; the password and reading profile travel in the POST body, and the provider,
	 * uid and password from the input are copied onto the parsed result.
	 */
	public static Account createAccount(Context context, Account account) throws Exception {
		ensureConfig(context);
		StringBuffer url = getUrl(CONNECT_SERVICE_URL, "/Account/Connect");
		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "UserId", USER_ID);
		addParam(url, "ConnectionType", 0);
		addParam(url, "OAuthProvider", account.provider);
		addParam(url, "OAuthUID", account.uid);
		addParam(url, "FirstName", account.firstName);
		addParam(url, "LastName", account.lastName);
		addParam(url, "Email", account.email);
		Properties params = new Properties();
		addParam(params, "Password", account.password); // Create Account, in the body
		addParam(url, "EmailOptin", account.newsletter ? 1 : 0);
		addParam(url, "DailyDigest", account.digest ? 1 : 0);
		addParam(url, "Sync", 1);
		addTags(url, "Tags", ((BaseActivity) context).getFavorites(true), false, false);
		addFilter(url, "Filter", ((BaseActivity) context).getFilter());
		addParam(url, "Offset", TimeZone.getDefault().getRawOffset() / 60000);
		addProfile(params, "ReadingProfile", TagNav.getProfile(context), TagNav.getNbRead(context));
		addParam(url, "Views", TagNav.getNbRead(context));
		addParam(url, "Moods", TagNav.getNbRate(context));
		addParam(url, "Shares", TagNav.getNbShare(context));
		HttpConnection cnx = HttpClient.doPost(context, url.toString(), params);
		ensureContentType(cnx, TEXT_XML);
		setCurrentTimeMillis(cnx.getDate());		
		try {
			InputStream in = cnx.getInputStream();
			Account result = parseAccount(context, in, true);
			result.provider = account.provider;
			result.uid = account.uid;
			result.password = account.password;
			return result;
		} finally {
			cnx.disconnect();
		}
	}

	/**
	 * Same endpoint as createAccount with ConnectionType 1; favorites and filter are sent so the
	 * server can sync them.
	 */
	public static Account connectAccount(Context context, String provider, String uid, String email, String password) throws Exception {
		ensureConfig(context);
		StringBuffer url = getUrl(CONNECT_SERVICE_URL, "/Account/Connect");
		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "UserId", USER_ID);
		addParam(url, "ConnectionType", 1);
		addParam(url, "OAuthProvider", provider);
		addParam(url, "OAuthUID", uid);
		addParam(url, "Email", email);
		Properties params = new Properties();
		addParam(params, "Password", password); // Connect Existing Account, in the body
		addParam(url, "Sync", 1);
		addTags(url, "Tags", ((BaseActivity) context).getFavorites(true), false, false);
		addFilter(url, "Filter", ((BaseActivity) context).getFilter());
		addParam(url, "Offset", TimeZone.getDefault().getRawOffset() / 60000);
		HttpConnection cnx = HttpClient.doPost(context, url.toString(), params);
		ensureContentType(cnx, TEXT_XML);
		setCurrentTimeMillis(cnx.getDate());
		try {
			InputStream in = cnx.getInputStream();
			Account result = parseAccount(context, in, true);
			result.provider = provider;
			result.uid = uid;
			result.password = password;
			return result;
		} finally {
			cnx.disconnect();
		}
	}

	/**
	 * The response is parsed but its result is discarded.
	 */
	public static void updateAccount(Context context, Account account) throws Exception {
		ensureConfig(context);
		StringBuffer url = getUrl(CONNECT_SERVICE_URL, "/Account/UpdateAccount");
		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "UserId", USER_ID);
		addParam(url, "AccountId", account.id);
		addParam(url, "FirstName", account.firstName);
		addParam(url, "LastName", account.lastName);
		addParam(url, "Email", account.email);
		Properties params = new Properties();
		addParam(params, "Password", account.password);
		addParam(url, "EmailOptin", account.newsletter ? 1 : 0);
		addParam(url, "DailyDigest", account.digest ? 1 : 0);
		addParam(url, "Sync", 1);
		addTags(url, "Tags", ((BaseActivity) context).getFavorites(true), false, false);
		addFilter(url, "Filter", ((BaseActivity) context).getFilter());
		addParam(url, "Offset", TimeZone.getDefault().getRawOffset() / 60000);
		HttpConnection cnx = HttpClient.doPost(context, url.toString(), params);
		ensureContentType(cnx, TEXT_XML);
		setCurrentTimeMillis(cnx.getDate());		
		try {
			InputStream in = cnx.getInputStream();
			parseAccount(context, in, false);
		} finally {
			cnx.disconnect();
		}
	}

	/**
	 * Reads account status with a GET and copies the credentials from the input onto the parsed
	 * result.
	 */
	public static Account syncAccount(Context context, Account account) throws Exception {
		ensureConfig(context);
		StringBuffer url = getUrl(CONNECT_SERVICE_URL, "/Account/GetStatus");
		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "UserId", USER_ID);
		addParam(url, "AccountId", account.id);
		addParam(url, "Sync", 1);
		addTags(url, "Tags", ((BaseActivity) context).getFavorites(true), false, false);
		addFilter(url, "Filter", ((BaseActivity) context).getFilter());
		addParam(url, "Offset", TimeZone.getDefault().getRawOffset() / 60000);
		HttpConnection cnx = HttpClient.doGet(context, url.toString());
		ensureContentType(cnx, TEXT_XML);
		setCurrentTimeMillis(cnx.getDate());		
		try {
			InputStream in = cnx.getInputStream();
			Account result = parseAccount(context, in, false);
			result.provider = account.provider;
			result.uid = account.uid;
			result.password = account.password;
			return result;
		} finally {
			cnx.disconnect();
		}
	}

	/**
	 * Only opens and closes the request; the response body is not read.
	 */
	public static void disconnectAccount(Context context, Account account) throws Exception {
		ensureConfig(context);
		StringBuffer url = getUrl(CONNECT_SERVICE_URL, "/Account/Disconnect");
		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "UserId", USER_ID);
		addParam(url, "AccountId", account.id);
		HttpClient.doGet(context, url.toString()).disconnect();
	}

	public static void resetPassword(Context context, String email) throws Exception {
		ensureConfig(context);
		StringBuffer url = getUrl(CONNECT_SERVICE_URL, "/Account/ForgotPassword");
		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "UserId", USER_ID);
		addParam(url, "Email", email);
		HttpClient.doGet(context, url.toString()).disconnect();
	}

	public static void updateProfile(final Context context) {
		new SimpleAsyncTask() {
			@Override
			protected void doInBackground() throws Exception {
				if (USER_ID != null) {
					doUpdateProfile(context);
				}
			}
		}.execute();
	}

	/**
	 * Uses the UpdateAccount endpoint to send just the reading profile and view count, with the
	 * locally stored account id.
	 */
	private static void doUpdateProfile(Context context) throws Exception {
		ensureConfig(context);
		StringBuffer url = getUrl(CONNECT_SERVICE_URL, "/Account/UpdateAccount");
		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "UserId", USER_ID);
		addParam(url, "AccountId", AccountManager.getAccountId(context));
		addParam(url, "Sync", 1);
		Properties params = new Properties();
		addProfile(params, "ReadingProfile", TagNav.getProfile(context), TagNav.getNbRead(context));
		addParam(url, "Views", TagNav.getNbRead(context));
		HttpConnection cnx = HttpClient.doPost(context, url.toString(), params);
		ensureContentType(cnx, TEXT_XML);
		setCurrentTimeMillis(cnx.getDate());		
		try {
			InputStream in = cnx.getInputStream();
			parseAccount(context, in, false);
		} finally {
			cnx.disconnect();
		}
	}

	/**
	 * nbRead from the last getData; setData sends DATA_VERSION + 1 as Views.
	 */
	private static int DATA_VERSION = 0;

	/**
	 * Uses the fixed data ids and package/region 1 instead of the session values, and sends the
	 * raw bytes Base64-encoded as ReadingProfile.
	 */
	public static void setData(Context context, byte[] data) throws Exception {
		ensureConfig(context);
		StringBuffer url = getUrl(CONNECT_SERVICE_URL, "/Account/UpdateAccount");
		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", 1);
		addParam(url, "RegionId", 1);
		addParam(url, "UserId", DATA_USER_ID);
		addParam(url, "AccountId", DATA_ACCOUNT_ID);
		Properties params = new Properties();
		addData(params, "ReadingProfile", data);
		addParam(url, "Views", DATA_VERSION + 1);
		HttpConnection cnx = HttpClient.doRequest(context, null, url.toString(), params);
		ensureContentType(cnx, TEXT_XML);
		setCurrentTimeMillis(cnx.getDate());		
		try {
			InputStream in = cnx.getInputStream();
			Parser.parseAccount(in, false); // TODO No returns
		} finally {
			cnx.disconnect();
		}
	}

	/**
	 * Fetches the stored bytes through GetStatus and remembers the returned nbRead as
	 * DATA_VERSION.
	 */
	public static byte[] getData(Context context) throws Exception {
		ensureConfig(context);
		StringBuffer url = getUrl(CONNECT_SERVICE_URL, "/Account/GetStatus");
		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", 1);
		addParam(url, "RegionId", 1);
		addParam(url, "UserId", DATA_USER_ID);
		addParam(url, "AccountId", DATA_ACCOUNT_ID);
		HttpConnection cnx = HttpClient.doRequest(context, null, url.toString(), null);
		ensureContentType(cnx, TEXT_XML);
		setCurrentTimeMillis(cnx.getDate());		
		try {
			InputStream in = cnx.getInputStream();
			Account account = Parser.parseAccount(in, false);
			DATA_VERSION = account.nbRead;
			return account.profileData;
		} finally {
			cnx.disconnect();
		}
	}

	// Sharing utils

	/**
	 * Gets a share template
	 */
	public static Properties getTemplate(Context context, int type, News news) throws Exception {
		// Without a news item ArticleId is -1 and so is omitted from the request.
		ensureConfig(context);
		StringBuffer url = getUrl(NEWS_SERVICE_URL, "/Share/GetTemplate");
		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", PACKAGE_ID);
		addParam(url, "RegionId", REGION_ID);
		addParam(url, "ShareType", type == SHARE_NEWS_BY_GOOGLEPLUS ? SHARE_NEWS_BY_DEFAULT : type);
		addParam(url, "ArticleId", news != null ? news.id : -1);
		addParam(url, "AccountId", AccountManager.getAccountId(context));
		addParam(url, "Sync", 1);
		HttpConnection cnx = HttpClient.doGet(context, url.toString());
		ensureContentType(cnx, TEXT_XML);
		setCurrentTimeMillis(cnx.getDate());		
		try {
			InputStream in = cnx.getInputStream();
			return Parser.parseTemplate(in);
		} finally {
			cnx.disconnect();
		}
	}

	// Provider icons utils

	public static String getProviderIconUrl(Context context, News news, int size) {
		return getProviderIconUrl(context, news.provIcon, news.provId, news.advertId, size);
	}

	public static String getProviderIconUrl(Context context, int provId, int size) {
		return getProviderIconUrl(context, null, provId, 0, size);
	}

	/**
	 * Config failures are ignored so a URL can still be built. Size is converted from dp to pixels
	 * with rounding: 32 at density 1.33 gives 42.56 + 0.5, truncated to 43. Social providers use
	 * the plugin image; an explicit icon URL goes through the image service; otherwise icon.img is
	 * used, keyed by advertiser id when non-zero, else by provider id.
	 */
	private static String getProviderIconUrl(Context context, String provIconUrl, int providerId, int advertId, int size) {
		try {
			ensureConfig(context);
		} catch (Exception e) {
		}
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		size = (int) (size * metrics.density + 0.5f);
		if(SocialPlugins.isProvider(providerId)) {
			provIconUrl = SocialPlugins.getDefaultImage(-1);
		}
		if (provIconUrl != null) {
			return getImageUrl(context, provIconUrl, size, size, FLAG_NO_SAMPLE | FLAG_UNCOMPRESS | FLAG_FORCE);
		}
		StringBuffer url = getUrl(IMAGE_SERVICE_URL, "/icon.img");
		if (advertId != 0) {
			addParam(url, "t", "advertiser");
			addParam(url, "id", advertId);
		} else {
			addParam(url, "t", "provider");
			addParam(url, "id", providerId);
		}
		addParam(url, "w", size);
		addParam(url, "h", size);
		return url.toString();
	}

	public static Bitmap getProviderIcon(Context context, News news, int size) {
		return getProviderIcon(context, news.provIcon, news.provId, news.advertId, size);
	}

	public static Bitmap getProviderIcon(Context context, int provId, int size) {
		return getProviderIcon(context, null, provId, 0, size);
	}

	/**
	 * Passes -1 sizes so getImage does not rewrite the already built URL, and sets FLAG_CACHE so
	 * icons are cached.
	 */
	private static Bitmap getProviderIcon(Context context, String provIconUrl, int providerId, int advertId, int size) {
		String url = getProviderIconUrl(context, provIconUrl, providerId, advertId, size);
		return getImage(context, url, -1, -1, FLAG_CACHE); // Cached icons
	}

	// Image loading utils

	public static String getImageUrl(Context context, String imageUrl, int width, int height, int flags) {
		try {
			ensureConfig(context);
		} catch (Exception e) {
		}		
		if (imageUrl == null) {
			return null;
		}
		if (!HttpClient.isConnected(context)) {
			width = height = Offline.getPreferredImageSize(context);
			flags = 0;
		}
		if ((flags & FLAG_NO_SAMPLE) == 0) {
			SharedPreferences prefs = Preferences.getSharedPreferences(context);
			final int SizeReduction = Integer.parseInt(prefs.getString("sample_size", "0"));

			int inSampleSize = (SizeReduction == 0) ? BitmapFactory.getSampleSize(context) : SizeReduction;
			if (inSampleSize > 1) {
				width /= inSampleSize;
				height /= inSampleSize;
			}
		}
		if (imageUrl.startsWith("https://")) { // Transform https images to
			// http images
			imageUrl = "http://" + imageUrl.substring(8);
		}
		StringBuffer url = getUrl(IMAGE_SERVICE_URL, "/i.img");
		addParam(url, "u", imageUrl);
		if ((flags & FLAG_ANIMATE) == 0 || !imageUrl.endsWith(".ani.gif")) {
			addParam(url, "w", width);
			addParam(url, "h", height);
			addParam(url, "f", (flags & FLAG_UNCOMPRESS) != 0 ? "p" : "j");
			addParam(url, "a", (flags & FLAG_CROP) != 0 ? "c" : ((flags & FLAG_FORCE) != 0 ? "f" : "a"));
		}
		return url.toString();
	}

	/**
	 * When both sizes are -1 the URL is decoded as given; otherwise it is first routed through the
	 * image service.
	 */
	public static Bitmap getImage(Context context, String imageUrl, int width, int height, int flags) {
		if (width != -1 || height != -1) {
			imageUrl = getImageUrl(context, imageUrl, width, height, flags);
		}
		return BitmapFactory.decodeUrl(context, imageUrl, true, (flags & FLAG_CACHE) != 0);
	}

	// Post-fix utils

	private static void addSurveyData(Context context, News news) {
		if (news.type == 3 && news.desc.startsWith("<a href=")) {
			news.link = news.desc;
			news.desc = context.getResources().getString(R.string.survey_question);
		}
		if (news.rateType == 2 && news.choices == null) {
			news.choices = context.getResources().getStringArray(R.array.survey_choices);
		}
		if (news.rateType == 3 && news.choices == null) {
			news.choices = context.getResources().getStringArray(R.array.survey_ratings);
		}
	}

	/**
	 * Each social tag becomes an event with the plugin's default image and an empty section list,
	 * so getEvent and getTagIconUrl can iterate over it.
	 */
	private static void addSocialTags(Context context, ArrayList<Event> events) {
		for (Tag tag : SocialPlugins.getTags(context)) {
			Event event = new Event();
			event.tagId = tag.id;
			event.name = tag.name;
			// TODO move to cms
			event.mediaUrl = SocialPlugins.getDefaultImage(tag.id);
			event.sections = new ArrayList<Section>();
			events.add(event);
		}
	}

	private static void addSocialCategory(Context context, ArrayMap<String, ArrayList<Tag>> catalog) {
		ArrayList<Tag> socialTags = SocialPlugins.getTags(context);
		// Inserted at position 2 so the social category appears third.
		catalog.add(2, SOCIAL_CATEGORY_NAME, socialTags);
	}

	/**
	 * Used as a literal key and not localized.
	 */
	private static final String SOCIAL_CATEGORY_NAME = "Social";
}
