/*
 * Records app usage as Localytics analytics: session and screen tags, one "current" event at a
 * time, and immediate one-off events. Screen callbacks build an Event with every attribute it may
 * later carry, and push() makes it the current event after committing the previous one. Later user
 * actions update that current event's attributes until the next push, an activity stop or an app
 * exit commits it. Commit-time lambdas fill durations and other late values, and the last commit
 * step tags the event. All state is static and shared, so callers must report activity start/stop
 * and resume/pause in lifecycle order for m_activity and m_count to stay correct.
 */
package com.solvarex.sportsrep.stats;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.ext.location.LocationManager;
import android.ext.preference.Preferences;
import android.ext.text.StringUtils;
import android.location.Location;
import android.util.Log;

import com.localytics.android.Localytics;
import com.solvarex.sportsrep.BaseActivity;
import com.solvarex.sportsrep.Config;
import com.solvarex.sportsrep.R;
import com.solvarex.sportsrep.accounts.Account;
import com.solvarex.sportsrep.accounts.AccountManager;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Advert;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Provider;
import com.solvarex.sportsrep.cms.Region;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.notifs.Notifications;
import com.solvarex.sportsrep.tagnav.TagNav;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public final class StatsV3
{
    private static final String TAG = "Localytics";
    private static final boolean VERBOSE = false;
    private static final boolean DEBUG = false;

    private static final String CLV_INCREMENT = "CLV Increment";
    private static final String CUSTOMER_NAME = "customer_name";
    private static final String CUSTOMER_EMAIL = "email";

    /**
     * A day in minutes (1440), the unit formatTime() works in.
     */
    private static final int DAY = 24 * 60;
    /**
     * Kept in milliseconds; onCreateApplication divides by 1000 because the session timeout is
     * given to Localytics in seconds.
     */
    private static final int SESSION_EXPIRATION = 5 * 60 * 1000; // 5 min

    /**
     * Set once the SDK is integrated; every call into Localytics in this class is guarded by it,
     * so without a key the tracking logic still runs but sends nothing.
     */
    private static boolean m_initialized = false;
    /**
     * Guards ensureCustomDimensions(): once any update has run, later calls do nothing, while
     * updateSession() keeps refreshing them.
     */
    private static boolean m_customDimensions = false;
    private static boolean m_profileAttributes = false;

    /**
     * Last screen sent to Localytics, read as "Previous Screen" or "Current Screen" by new events;
     * it stays null (recorded as "NA") while the SDK is not initialized.
     */
    private static String m_screen = null;
    private static String m_pendingScreen = null;
    /**
     * The single open event that attribute setters act on; it is replaced only through push() and
     * cleared by commit().
     */
    private static Event m_event;
    /**
     * Most recently started or resumed activity; new events capture it as their context, and null
     * means no activity is started, which parks screens and marks shares as coming from a
     * notification.
     */
    private static Activity m_activity = null;
    /**
     * Number of started but not yet stopped activities; reaching zero in onStopActivity is taken
     * as the app leaving the foreground.
     */
    private static int m_count = 0;

    private StatsV3() {}

    public static void onCreateApplication(Application context)
    {
        // Integration is skipped entirely when the production key resource is empty, leaving
        // m_initialized false.
        if(!context.getString(R.string.localytics_app_key_prod).isEmpty())
        {
            // Guards against integrating twice if the application callback runs again in the same
            // process.
            if(!m_initialized)
            {
                Localytics.integrate(context.getApplicationContext());
                Localytics.setLoggingEnabled(VERBOSE);
                Localytics.setSessionTimeoutInterval(SESSION_EXPIRATION / 1000);
                m_initialized = true;
            }
        }
    }

    public static void onTerminateApplication(Application context)
    {
    }

    public static void onResumeActivity(Activity context)
    {
        // Dimensions are sent before the session opens so the session carries them; this only
        // happens on the first call after initialization.
        ensureCustomDimensions(context);
        if(m_initialized)
        {
            Localytics.openSession();
            Localytics.upload();
        }
        // Stored after the session work so later events and screen tags use this activity as their
        // context.
        m_activity = context;
    }

    public static void onPauseActivity(Activity context)
    {
        // Pausing closes the session and uploads, so the dimensions must be set by now or that
        // upload would go out without them.
        ensureCustomDimensions(context); // make sure this is done by the time we quit since we're uploading
        if(m_initialized)
        {
            Localytics.closeSession();
            Localytics.upload();
        }
    }

    private static void updateSession(Context context)
    {
        if(m_initialized)
        {
            // The user id is read twice; when it is null no customer id is set and any id set
            // earlier is left as is.
            if(API.getUserId() != null)
                Localytics.setCustomerId(API.getUserId());
            Account account = AccountManager.getAccount(context);
            if(account != null)
            {
                // With a null first or last name the concatenation yields the text "null" in that
                // position.
                Localytics.setIdentifier(CUSTOMER_NAME, account.firstName + " " + account.lastName);
                Localytics.setIdentifier(CUSTOMER_EMAIL, account.email);
            }
            // Unlike ensureCustomDimensions(), this always resends dimensions and profile
            // attributes, so they follow account and setting changes.
            updateCustomDimensions(context);
            updateProfileAttributes(context, account);
            Location location = LocationManager.getLocation(context);
            if(location != null)
                Localytics.setLocation(location);
        }
    }

    private static void updateCustomDimensions(Context context)
    {
        // Dimension slots are fixed indices 0 to 8; the dashboard reading them depends on this
        // order, so reordering lines changes what each slot means.
        Localytics.setCustomDimension(0, (API.getRegionCode() != null) ? API.getRegionCode() : "NA");
        Localytics.setCustomDimension(1, (AccountManager.isConnected(context)) ? "Registered" : "Unregistered");
        Localytics.setCustomDimension(2, (BaseActivity.isSubscribed(context)) ? "Subscribed" : "Not Subscribed");
        Localytics.setCustomDimension(3, (isBreakingNewsEnabled(context)) ? "Enabled" : "Disabled");
        Localytics.setCustomDimension(4, (isSilentHoursEnabled(context)) ? getSilentHours() : "NA");
        // Slot 5 is left unset when validateContext() fails, for example before a user id exists
        // or with a non-BaseActivity context.
        if(validateContext(context, "getNbFavorites"))
            Localytics.setCustomDimension(5, getTopicsRange(getNbFavorites(context)));
        Localytics.setCustomDimension(6, (TagNav.isTrained(context)) ? "Trained" : "Not Trained");
        // Concatenating with "" turns the package id into text; a null would become the text
        // "null".
        Localytics.setCustomDimension(7, ""+API.getPackageId());
        Localytics.setCustomDimension(8, (!Config.isTablet(context)) ? "Smartphone" : "Tablet");

        m_customDimensions = true;
    }

    public static void ensureCustomDimensions(Context context)
    {
        if(m_initialized && !m_customDimensions)
            updateCustomDimensions(context);
    }

    private static void updateProfileAttributes(Context context, Account account)
    {
        // Favorite names are sent as an array attribute only when validateContext() allows the
        // BaseActivity cast in getFavorites().
        if(validateContext(context, "getFavorites"))
            Localytics.setProfileAttribute("Favorite Topics", getFavorites(context));
        Localytics.setProfileAttribute("Account ID", (account != null) ? account.id : "NA");
        Localytics.setProfileAttribute("Breaking News", (isBreakingNewsEnabled(context)) ? "Enabled" : "Disabled");
        // "Yes"/"No" follows the account's digest flag; without an account the value is "NA".
        Localytics.setProfileAttribute("Daily Digest", (account != null) ? ((account.digest) ? "Yes" : "No") : "NA");

        m_profileAttributes = true;
    }

    public static void ensureProfileAttributes(Context context, Account account)
    {
        if(m_initialized && !m_profileAttributes)
            updateProfileAttributes(context, account);
    }

    private static String dump(Map<String, String> map)
    {
        // Builds a readable listing with one quoted key/value pair per line, each line starting
        // with a newline and two spaces.
        StringBuffer buf = new StringBuffer();
        for(String key: map.keySet())
        {
            buf.append("\n  '" + key + "': '" + map.get(key) + "'");
        }
        return buf.toString();
    }

    /**
     * With no started activity, the screen is parked in m_pendingScreen and replayed by
     * onStartActivity(); only the last one is kept. m_screen changes only when the SDK is
     * initialized, so otherwise "Previous Screen" values end up "NA".
     */
    private static void tagScreen(String screen)
    {
        if(m_activity == null)
            m_pendingScreen = screen;
        else
        {
            Log.d(TAG, "Tagging screen '" + screen + "' " + ((screen.equals(m_screen)) ? "(skipped)" : ""));
            if(m_initialized)
            {
                m_screen = screen;
                Localytics.tagScreen(screen);
            }
        }
    }

    private static void tagEvent(String name, Map<String, String> attrs, int value)
    {
        // Called with m_activity, which may be null after the app exits; that is passed on to
        // updateCustomDimensions() only on the first call after initialization.
        ensureCustomDimensions(m_activity);
        Log.d(TAG, "Tagging event '" + name + "' (+" + value + ") " + attrs);
        if(m_initialized)
            Localytics.tagEvent(name, attrs, value);
    }

    public static void onStartActivity(Activity context)
    {
        // Set before replaying the pending screen so tagScreen() sees an activity and sends it
        // instead of parking it again.
        m_activity = context;
        m_count++;
        if(m_pendingScreen != null)
        {
            // The pending screen is replayed once and then cleared; screens tagged while no
            // activity was started earlier than this one are lost.
            tagScreen(m_pendingScreen);
            m_pendingScreen = null;
        }
    }

    public static void onStopActivity(Activity context)
    {
        if(m_event != null)
        {
            // Commits the current event only when it was created in this same activity and that
            // activity is closing, so a rotation or a stop from going to another activity keeps
            // the event open.
            if(m_event.getContext() == context && context.isFinishing())
                commit();
        }
        m_count--;
        // Zero started activities means nothing is on screen; the open event is committed and
        // m_activity cleared so later screens are parked.
        if(m_count == 0)
        {
            // app exited...
            commit();
            m_activity = null;
        }
    }

    private static void push(Event e)
    {
        // A push that Event.equals() counts as the same event (same name, context and tag) is
        // dropped, keeping the existing event with its start time and accumulated attributes; for
        // example reopening article 42 in the same activity does not restart "Time In Article".
        if(m_event == null || !m_event.equals(e))
        {
            // The previous event is committed before replacement, so its commit-time lambdas
            // measure its duration up to this moment.
            commit();
            m_event = e;
        }
    }

    private static void setScreen(String screen)
    {
        // Screens without their own event still end the current event, so its duration stops when
        // the user leaves it.
        commit();
        tagScreen(screen);
    }

    private static boolean validateKey(String key)
    {
        boolean b = true;
        // Only keys that the current event declared when it was built can be updated; calls that
        // arrive while a different event is current are logged and ignored.
        if(m_event == null)
        {
            Log.w(TAG, "Cannot update attribute '" + key + "' (no event)");
            b = false;
        }
        else if(m_event.getAttribute(key) == null)
        {
            Log.w(TAG, "Cannot update attribute '" + key + "' (wrong event '" + m_event.getName() + "')");
            b = false;
        }
        return b;
    }

    private static void setAttribute(String key, String value)
    {
        if(validateKey(key))
            m_event.setAttribute(key, value);
    }

    private static void setAttribute(String key, int value)
    {
        setAttribute(key, "" + value);
    }

    private static void setAttribute(String key, boolean value)
    {
        setAttribute(key, (value) ? "Yes" : "No");
    }

    private static void addAttribute(String key, int value)
    {
        if(validateKey(key))
        {
            // Requires the stored value to be decimal text, as set by the integer setAttribute;
            // "Number Of Pages Viewed" starting at 0 becomes 1 after one onFlowPage().
            int v = value + m_event.getIntAttribute(key);
            m_event.setAttribute(key, v);
        }
    }

    private static void commit()
    {
        // Clearing after commit means a second commit() call does nothing, so an event is tagged
        // at most once through this path.
        if(m_event != null)
        {
            m_event.commit();
            m_event = null;
        }
    }


    /*
    |*
    |*  On Session Open
    |*
    */

    public static void onOpenSession(Context context, long send, String entry)
    {
        Event e;
        boolean resume = false;
        // Runs before the launch event is built so identifiers, dimensions and location are
        // current when the session opens.
        updateSession(context);

        // A resume from the background is reported as a launcher entry with "Resume" set to "Yes".
        if(entry.equals("background"))
        {
            resume = true;
            entry = "launcher";
        }

        e = new Event("App Launch");
        // The start time is the supplied send timestamp, so durations measured from this event
        // count from that moment rather than from this call.
        e.setStartTime(send);
        e.setScreen(StringUtils.camelize(entry));
        e.setAttribute("Method", StringUtils.camelize(entry));
        // Read at commit: the next screen event tags its screen while it is being built, before
        // push() commits this launch, so the landing screen is the first screen shown after
        // launch.
        e.setAttributeOnCommit("Landing Screen", new Lambda()
        {
            @Override
            public Object getValue(Event instance) { return m_screen; }
        });
        e.setAttribute("Resume", resume);
        // The launch time is bucketed; for example 4500 ms since send gives "004".
        e.setAttribute("Time To Launch", getLaunchTimeRange((int)(System.currentTimeMillis() - send)));
        e.setAttribute("Orientation", ((Config.isLandscape(context)) ? "Landscape" : "Portrait"));

        e.setAttribute("Interstitial Ad Requested", false);
        e.setAttribute("Interstitial Ad Displayed", false);
        e.setAttribute("Interstitial Ad Network Name", null);
        // Fallback time starts at bucket "000" and is replaced only if an interstitial is reported
        // while this launch is still current.
        e.setAttribute("Interstitial Ad Fallback Time", getLaunchTimeRange(0));
        e.push();
    }

    public static void onCloseSession()
    {
        // none
    }


    /*
    |*
    |*  Fragments
    |*
    */

    public static void onOpenHome()
    {
        Event e = new Event("Home Viewed");
        // Read before setScreen() below, which would otherwise overwrite m_screen with this
        // event's own screen.
        e.setAttribute("Previous Screen", m_screen);
        e.setScreen("Home");
        // Casts m_activity to BaseActivity without the validateContext() check used elsewhere.
        e.setAttribute("Number Of Topics", getTopicsRange(getNbFavorites(m_activity)));
        e.setAttribute("Banner Ad Requested", false);
        e.setAttribute("Banner Ad Displayed", false);
        e.setAttribute("Banner Ad Network Name", null);

        // patch: interstitial ad carried over to the topic flow
        e.setAttribute("Interstitial Ad Requested", false);
        e.setAttribute("Interstitial Ad Displayed", false);
        e.setAttribute("Interstitial Ad Network Name", null);
        e.push();
    }

    public static void onOpenFlow(Tag tag, int filter)
    {
        // The tag makes each topic and filter pair a distinct event, for example "12-3", so
        // switching sort order pushes a new event while reopening the same pair does not.
        Event e = new Event("Topic Viewed", (tag.id+"-"+filter));
        e.setAttribute("Previous Screen", m_screen);
        // One special tag id is reported as the digest screen; other tags are split into RSS or
        // topic feeds by isRSS().
        e.setScreen((tag.id == -1015) ? "News Digest": ((tag.isRSS()) ? "RSS Feed": "Topic Feed"));
        e.setAttribute("Type", getTagType(tag));
        e.setAttribute("Topic", Stats.name(tag));
        e.setAttribute("Topic ID", API.getTagId(tag.id));
        e.setAttribute("Favorite", ((BaseActivity)m_activity).isFavorite(tag));
        e.setAttribute("Sort By", getFilterType(filter));
        // Duration is read when the event commits, that is when the user leaves the feed; 25 s
        // gives "020-029".
        e.setAttributeOnCommit("Time In Feed", new Lambda() // on exit...
        {
            @Override
            public Object getValue(Event instance) { return getFlowTimeRange(instance.getDuration()); }
        });
        e.setAttribute("Notification State", ((BaseActivity)m_activity).hasNotifications(tag));
        e.setAttribute("Notification Activated", false);
        // Declared as integers so addAttribute() can increment them from onFlowPage() and
        // onOpenSection().
        e.setAttribute("Number Of Pages Viewed", 0);
        e.setAttribute("Banner Ad Requested", false);
        e.setAttribute("Banner Ad Displayed", false);
        e.setAttribute("Banner Ad Network Name", null);
        e.setAttribute("Medrec Ad Requested", false);
        e.setAttribute("Medrec Ad Displayed", false);
        e.setAttribute("Medrec Ad Network Name", null);
        e.setAttribute("Interstitial Ad Requested", false);
        e.setAttribute("Interstitial Ad Displayed", false);
        e.setAttribute("Interstitial Ad Network Name", null);
        e.setAttribute("Number Of Clicks On Show More", 0);
        e.push();
    }

    public static void onOpenNews(final News news, Tag tag)
    {
        // Keyed by article id, so the same article pushed again from the same activity keeps the
        // original event.
        Event e = new Event("Article Viewed", "" + news.id);
        e.setAttribute("Previous Screen", m_screen);
        e.setScreen("Article");
        e.setAttribute("Article ID", news.id);
        e.setAttribute("Article Title", news.title);
        e.setAttribute("Content Provider", news.provName);
        e.setAttribute("Content Provider ID", news.provId);
        e.setAttribute("Type", getNewsType(news, tag));
        e.setAttributeOnCommit("Time In Article", new Lambda() // on exit...
        {
            @Override
            public Object getValue(Event instance) { return getNewsTimeRange(instance.getDuration()); }
        });
        // An article counts as read when it stayed open for at least 3 s before commit.
        e.setAttributeOnCommit("Read", new Lambda() // on exit...
        {
            @Override
            public Object getValue(Event instance) { return (instance.getDuration() >= 3*1000); }
        });
        e.setAttribute("Topic", Stats.name(tag));
        e.setAttribute("Topic ID", API.getTagId(tag.id));
        e.setAttribute("Edito Type", API.getEditoLabel(m_activity, news.editoType));
        // The cast picks the String overload of setAttribute, storing "NA" until onRateNews() sets
        // a mood.
        e.setAttribute("Mooded", (String)null);
        e.setAttribute("Shared", false);
        e.setAttribute("Saved", false);
        e.setAttribute("Font Size", getFontSize(((BaseActivity)m_activity).getFontSize()));
        e.setAttribute("Content Provider Blocked", false);
        e.setAttribute("Night Mode", ((BaseActivity)m_activity).isNightMode());
        e.setAttribute("Display Intext Links", ((BaseActivity)m_activity).hasLinks());
        e.setAttribute("Photo Zoomed", false);
        e.setAttribute("Tag Cloud Viewed", false);
        e.setAttribute("Banner Ad Requested", false);
        e.setAttribute("Banner Ad Displayed", false);
        e.setAttribute("Banner Ad Network Name", null);
        e.setAttribute("Has Video", news.isVideo());
        e.setAttribute("Read On The Web", false);
        e.setAttributeOnCommit("Survey Answered", new Lambda()
        {
            // Evaluated at commit against the activity the event was created in; news of type 1
            // always yields false, other types are answered when a positive rate exists.
            @Override
            public Object getValue(Event instance) { return (news.type != 1) ? (((BaseActivity)instance.m_context).getNewsRate(news) > 0) : false; }
        });
        // This key is not stored as an attribute; Event.commit() passes its 1 or 0 as the event's
        // value to tagEvent.
        e.setAttributeOnCommit(CLV_INCREMENT, new Lambda() // on exit...
        {
            @Override
            public Object getValue(Event instance) { return (instance.getDuration() >= 3*1000) ? 1 : 0; }
        });
        e.push();
    }

    public static void onOpenSlideShow()
    {
        setScreen("Slideshow");
    }

    public static void onOpenVideo(News news, Tag tag)
    {
        Event e = new Event("Video Viewed", "" + news.id);
        e.setAttribute("Previous Screen", m_screen);
        e.setScreen("Video");
        e.setAttribute("Article ID", news.id);
        e.setAttribute("Topic", Stats.name(tag));
        e.setAttribute("Topic ID", API.getTagId(tag.id));
        e.setAttribute("Content Provider", news.provName);
        e.setAttribute("Content Provider ID", news.provId);
        e.setAttribute("Mooded", (String)null);
        e.setAttribute("Shared", false);
        e.setAttribute("Saved", false);
        e.setAttribute("Completed", false);
        e.setAttribute("Interstitial Ad Requested", false);
        e.setAttribute("Interstitial Ad Displayed", false);
        e.setAttribute("Interstitial Ad Network Name", null);
        e.push();
    }

    public static void onOpenCloud(Tag tag, int view)
    {
        // Marks the current article event before the cloud event below replaces it; after the push
        // the key no longer exists on the current event.
        setAttribute("Tag Cloud Viewed", true);

        Event e = new Event("Tag Cloud Viewed");
        e.setAttribute("Previous Screen", m_screen);
        e.setScreen("Tag Cloud");
        e.setAttribute("Topic Selected", false);
        e.setAttribute("Cloud Type", getCloudType(view));
        e.push();
    }

    public static void onOpenProfile(boolean tagCloudVisible)
    {
        Event e = new Event("News Profile Viewed");
        e.setAttribute("Previous Screen", m_screen);
        e.setScreen("News Profile");
        e.setAttribute("Trained", TagNav.isTrained(m_activity));
        e.setAttribute("Tag Cloud Displayed", tagCloudVisible);
        e.push();
    }

    public static void onOpenSearch(boolean catalog)
    {
        Event e = new Event("Search");
        e.setAttribute("Previous Screen", m_screen);
        e.setScreen(((catalog) ? "Catalog" : "Search"));
        e.setAttribute("Search Term", (String)null);
        e.setAttribute("Topic", (String)null);
        e.setAttribute("Topic ID", (String)null);
        // Result counts start at bucket "000" until onSearchResults() updates them on this event.
        e.setAttribute("Licensed Content Results Returned", getTopicsRange(0));
        e.setAttribute("RSS Results Returned", getTopicsRange(0));
        e.setAttribute("Selection Type", (String)null);
        e.push();
    }

    public static void onOpenCatalog()
    {
        setScreen("Catalog");
    }

    public static void onOpenSettings(String to)
    {
        // Unknown destinations fall back to the general settings screen, the same as "general".
        switch(to)
        {
            case "general":
                setScreen("Settings");
                break;
            case "account":
                setScreen("Account");
                break;
            case "editions":
                setScreen("Editions");
                break;
            case "providers":
                setScreen("Content Providers");
                break;
            case "subscription":
                setScreen("Ad Free Offer");
                break;
            case "help":
                setScreen("Help");
                break;
            default:
                setScreen("Settings");
                break;
        }
    }

    public static void onOpenWizard()
    {
        Event e = new Event("Onboarding");
        e.setAttribute("Previous Screen", m_screen);
        e.setScreen("Onboarding");
        // Starts at one page because the first page is already showing when the wizard opens.
        e.setAttribute("Number Of Pages Viewed", 1);
        e.setAttribute("Number Of Topics Selected", 0);
        e.setAttribute("Skipped", false);
        e.push();
    }

    public static void onOpenSection(Tag tag, Tag parent)
    {
        // Only acts while a topic feed event is current, as that is the event declaring this
        // counter.
        addAttribute("Number Of Clicks On Show More", 1);
    }

    public static void onFlowPage(Tag tag)
    {
        addAttribute("Number Of Pages Viewed", 1);
    }

    public static void onSearchResults(String search, ArrayList<Tag> filters)
    {
        int nbLicensed = 0;
        int nbRSS = 0;
        // Null entries are skipped; every other tag counts as RSS or licensed, for example two RSS
        // tags and five others give "001-005" for each kind.
        for(Tag tag: filters)
        {
            if(tag != null)
            {
                if(tag.isRSS())
                    nbRSS++;
                else
                    nbLicensed++;
            }
        }
        // All three updates need the current event to be a search event, otherwise each is logged
        // and ignored.
        setAttribute("Search Term", search);
        setAttribute("Licensed Content Results Returned", getTopicsRange(nbLicensed));
        setAttribute("RSS Results Returned", getTopicsRange(nbRSS));
    }

    public static void onSearchSelection(Tag tag)
    {
        setAttribute("Topic", Stats.name(tag));
        setAttribute("Topic ID", API.getTagId(tag.id));
        setAttribute("Selection Type", getTagType(tag));
    }

    public static void onCloudSelection(Tag tag)
    {
        setAttribute("Topic Selected", true);
    }

    public static void onAddFavorite(Tag tag)
    {
        onSetFavorite(tag, true);
    }

    public static void onRemoveFavorite(Tag tag)
    {
        onSetFavorite(tag, false);
    }

    private static void onSetFavorite(Tag tag, boolean selected)
    {
        // Refreshes profile data first so the favorites list and count sent to Localytics include
        // this change.
        updateSession(m_activity);

        Event e = new Event("Topic Selection");
        e.setAttribute("Current Screen", m_screen);
        e.setAttribute("Topic Action", (selected) ? "Added" : "Removed");
        e.setAttribute("Type", getTagType(tag));
        e.setAttribute("Topic", Stats.name(tag));
        e.setAttribute("Topic ID", API.getTagId(tag.id));
        // Committed at once rather than pushed, so the current event stays open and keeps
        // collecting attributes.
        e.commit();
    }


    /*
    |*
    |*  News
    |*
    */

    public static void onZoomNews(News news)
    {
        setAttribute("Photo Zoomed", true);
    }

    public static void onVideoCompleted(News news)
    {
        setAttribute("Completed", true);
    }

    public static void onShareNews(News news, String name)
    {
        // Marks the current article or video event, then records the share as a separate immediate
        // event.
        setAttribute("Shared", true);

        Event e = new Event("Share");
        // Without a started activity the share is reported as coming from a notification, both for
        // screen and button location.
        e.setAttribute("Current Screen", (m_activity != null) ? m_screen : "Notification");
        e.setAttribute("Method", name);
        e.setAttribute("Button Location", (m_activity != null) ? "Header" : "Notification");
        e.setAttribute("Article ID", news.id);
        e.setAttribute("Content Provider", news.provName);
        e.setAttribute("Content Provider ID", news.provId);
        e.commit();
    }

    public static void onRateNews(News news, int rate)
    {
        // Stats.name() turns the rate into the label stored as "Mooded".
        setAttribute("Mooded", Stats.name(rate));
    }

    public static void onUnrateNews(News news, int rate)
    {
        setAttribute("Mooded", (String)null);
    }

    public static void onSaveNews(News news)
    {
        setAttribute("Saved", true);
    }

    public static void onDeleteNews(News news)
    {
        // Deleting reverses the saved flag on the current event, so only the final state is
        // reported.
        setAttribute("Saved", false);
    }

    public static void onOpenLink(News news)
    {
        // This must be sent on the 'article commit'
        setAttribute("Read On The Web", true);
    }


    /*
    |*
    |*  Notifications
    |*
    */

    public static void onActivateNotification(Tag tag)
    {
        onSetNotification(tag, true);
    }

    public static void onDesactivateNotification(Tag tag)
    {
        onSetNotification(tag, false);
    }

    private static void onSetNotification(Tag tag, boolean enabled)
    {
        updateSession(m_activity);

        // Only a current topic feed event declares this key; other events log the call and ignore
        // it.
        setAttribute("Notification Activated", enabled);
    }


    /*
    |*
    |*  Content Providers
    |*
    */

    public static void onSelectProvider(Provider provider)
    {
        onSetProvider(provider, true);
    }

    public static void onUnselectProvider(Provider provider)
    {
        onSetProvider(provider, false);
    }

    private static void onSetProvider(Provider provider, boolean selected)
    {
        updateSession(m_activity);

        // Recorded on the current article as blocked when the provider was unselected.
        setAttribute("Content Provider Blocked", !selected);
        Event e = new Event("Content Provider Selection");
        e.setAttribute("Current Screen", m_screen);
        e.setAttribute("Action", (selected) ? "Selected" : "Unselected");
        e.setAttribute("Content Provider", provider.name);
        e.setAttribute("Content Provider ID", provider.id);
        e.commit();
    }


    /*
    |*
    |*  Accounts
    |*
    */

    public static void onCreateAccount(String type)
    {
        // Updated first so the registration event is sent with the new account's identifiers and
        // attributes.
        updateSession(m_activity);

        Event e = new Event("Registration");
        e.setAttribute("Previous Screen", m_screen);
        e.setAttribute("Method", getAccountType(type));
        e.commit();
    }

    public static void onConnectAccount(String type)
    {
        updateSession(m_activity);

        Event e = new Event("Sign In");
        e.setAttribute("Previous Screen", m_screen);
        e.setAttribute("Method", getAccountType(type));
        e.commit();
    }

    public static void onChangeEdition(Region pre, Region post)
    {
        Event e = new Event("Change Edition");
        e.setAttribute("Current Screen", m_screen);
        // Both editions are read from the passed regions, so neither may be null.
        e.setAttribute("Old Edition ID", pre.id);
        e.setAttribute("Old Edition Name", pre.name);
        e.setAttribute("Edition ID", post.id);
        e.setAttribute("Edition Name", post.name);
        e.commit();
    }


    /*
    |*
    |*  Onboarding
    |*
    */

    public static void onCloseWizard(int pages, int count, boolean skip)
    {
        // Overwrites the onboarding event's initial values with the final counts just before the
        // event is normally replaced.
        setAttribute("Number Of Pages Viewed", pages);
        setAttribute("Number Of Topics Selected", count);
        setAttribute("Skipped", skip);
    }


    /*
    |*
    |*  Adverts
    |*
    */

    public static void onAdvertRequest(Advert ad, boolean displayed, String network, int duration)
    {
        switch(Advert.getType(ad.type))
        {
            case 0: // interstitial
                setAttribute("Interstitial Ad Requested", true);
                setAttribute("Interstitial Ad Displayed", displayed);
                setAttribute("Interstitial Ad Network Name", network);
                // For a launch interstitial, the launch time is recomputed from the launch event's
                // start (the send timestamp), so it includes the time spent on the ad.
                if(m_event != null && m_event.getName().equals("App Launch"))
                {
                    setAttribute("Time To Launch", getLaunchTimeRange(m_event.getDuration()));
                    // Ad durations use the launch buckets; 12 000 ms gives "012", 60 000 ms or
                    // more gives "060+".
                    setAttribute("Interstitial Ad Fallback Time", getLaunchTimeRange(duration));
                }
                break;
            case 1: // banner
                setAttribute("Banner Ad Requested", true);
                setAttribute("Banner Ad Displayed", displayed);
                setAttribute("Banner Ad Network Name", network);
                break;
            case 2: // medium rectangle
                setAttribute("Medrec Ad Requested", true);
                setAttribute("Medrec Ad Displayed", displayed);
                setAttribute("Medrec Ad Network Name", network);
                break;
        }
    }


    /*
    |*
    |*  Ad workaround
    |*
    */

    private static void _patch_push(Event e)
    {
        // merge home/flow
        if(m_event != null && m_event.getName().equals("Home Viewed") && e.getName().equals("Topic Viewed"))
        {
            e.setAttribute("Interstitial Ad Requested", m_event.getAttribute("Interstitial Ad Requested"));
            e.setAttribute("Interstitial Ad Displayed", m_event.getAttribute("Interstitial Ad Displayed"));
            e.setAttribute("Interstitial Ad Network Name", m_event.getAttribute("Interstitial Ad Network Name"));
        }
    }

    private static void _patch_commit(Event e)
    {
        // Those interstitial keys are declared on home events only so the topic feed can copy
        // them; they are removed so the home event is sent without them.
        if(e.getName().equals("Home Viewed"))
        {
            e.removeAttribute("Interstitial Ad Requested");
            e.removeAttribute("Interstitial Ad Displayed");
            e.removeAttribute("Interstitial Ad Network Name");
        }
    }

    /*
    |*
    |*  Helpers
    |*
    */

    private static boolean validateContext(Context context, String method)
    {
        boolean b = true;
        // Without a user id the favorites lookup is skipped, as the log message states, to avoid a
        // blocking call.
        if(API.getUserId() == null)
        {
            Log.w(TAG, "Skipping "+method+"() call to avoid ANR");
            b = false;
        }
        else if(!(context instanceof BaseActivity))
        {
            Log.w(TAG, "Cannot call "+method+"() on "+context);
            b = false;
        }
        return b;
    }

    private static String[] getFavorites(Context context)
    {
        // Names are copied in the list's order into an array sized to match.
        ArrayList<Tag> tags = ((BaseActivity)context).getFavorites(true);
        String[] r = new String[tags.size()];

        int index = 0;
        for(Tag tag: tags)
            r[index++] = tag.name;
        return r;
    }

    private static int getNbFavorites(Context context)
    {
        return (((BaseActivity)context).getFavorites(true).size());
    }

    private static String formatTime(int val)
    {
        // Wraps by one day at most, so inputs within one day on either side of 0 to 1439 minutes
        // map back into a day; for example -60 becomes 1380, "23:00:00".
        if(val < 0)
            val += DAY;
        else if(val >= DAY)
            val -= DAY;
        // Minutes are split into hours and minutes with zero padding, seconds always 00; 1260
        // gives "21:00:00".
        return String.format("%02d:%02d:00", val/60, val%60);
    }

    private static boolean isBreakingNewsEnabled(Context context)
    {
        // Both preference reads default to true when the key was never written.
        return Preferences.getSharedPreferences(context).getBoolean("breaking_news", true);
    }

    private static boolean isSilentHoursEnabled(Context context)
    {
        return Preferences.getSharedPreferences(context).getBoolean("notifs_silent", true);
    }

    private static String getSilentHours()
    {
        // Start and end are multiplied by 60 as hour values to get minutes for formatTime().
        int start = Notifications.getSilentHoursStart() * 60;
        int end = Notifications.getSilentHoursEnd() * 60;
        // The local zone offset is negated and turned into minutes; in a zone one hour ahead,
        // start 22 becomes 1320 - 60 = 1260, "21:00:00".
        int offset = -TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 1000);
        return formatTime(start + offset) + " - " + formatTime(end + offset);
    }

    private static String getNewsType(News news, Tag tag)
    {
        // Checks run in this order and the first match wins, so a gallery tag is reported as
        // "Image Only" even for sponsored or RSS news.
        if(tag.isGallery())
            return "Image Only";
        if(news.type != 1)
            return "Survey";
        if(news.isSponsored())
            return "Sponsored";
        if(news.isRSS())
            return "RSS";
        if(news.isSocial())
            return "Social";
        return (news.link != null) ? "Licensed With Link" : "Licensed Without Link";
    }

    private static String getTagType(Tag tag)
    {
        // RSS takes precedence over social; anything else counts as licensed.
        return (tag.isRSS()) ? "RSS" : ((tag.isSocial()) ? "Social" : "Licensed");
    }

    private static String getFilterType(int filter)
    {
        String f = null;
        switch(filter)
        {
            case 3:
                f = "Recommended";
                break;
            case 1:
                f = "Date";
                break;
            case 2:
                f = "Mood";
                break;
            // Codes 3, 1, 2 and 257 map to named sorts; any other code is reported as "Mood", the
            // same as code 2.
            case 257:
                f = "Videos";
                break;
            default:
                f = "Mood";
                break;
        }
        return f;
    }

    private static String getCloudType(int type)
    {
        String t = null;
        // Views other than 0, 1 and 2 return null, which setAttribute records as "NA".
        switch(type)
        {
            case 0:
                t = "Flat";
                break;
            case 1:
                t = "Sphere";
                break;
            case 2:
                t = "Barrel";
                break;
        }
        return t;
    }

    private static String getAccountType(String type)
    {
        // Unmatched account types pass through unchanged, as "Facebook" does explicitly.
        String t = type;
        switch(type)
        {
            case "MR":
                t = "Email";
                break;
            case "Facebook":
                t = type;
                break;
            case "Google":
                t = "Google+";
                break;
            case "Weibo":
                t = "Sina Weibo";
                break;
        }
        return t;
    }

    private static String getFontSize(int size)
    {
        String s = null;
        // Only the even sizes 14 to 22 have labels; other sizes give null and are recorded as
        // "NA".
        switch(size)
        {
            case 14:
                s = "Tiny";
                break;
            case 16:
                s = "Small";
                break;
            case 18:
                s = "Medium";
                break;
            case 20:
                s = "Large";
                break;
            case 22:
                s = "Huge";
                break;
        }
        return s;
    }

    private static String getLaunchTimeRange(int ms)
    {
        // Whole seconds padded to three digits below one minute: 4500 gives "004", 25 000 gives
        // "025", 60 000 or more gives "060+"; negative values also fall in the first branch.
        return (ms < 10000) ? "00"+ms/1000 : ((ms < 60000) ? "0"+ms/1000 : "060+");
    }

    private static String getNewsTimeRange(int ms)
    {
        // Buckets are checked in ascending order, lower bound inclusive; 2999 ms gives "001-002",
        // exactly 3000 ms gives "003-009".
        return (ms < 1000) ? "000" : ((ms < 3000) ? "001-002" : ((ms < 10000) ? "003-009" : ((ms < 30000) ? "010-029" : ((ms < 60000) ? "030-059" : ((ms < 180000) ? "060-179" : "180+")))));
    }

    private static String getFlowTimeRange(int ms)
    {
        // Buckets are 10 s wide up to one minute, then 30 s; 95 000 ms gives "090-119".
        return (ms < 1000) ? "000" : ((ms < 10000) ? "001-009" : ((ms < 20000) ? "010-019" : ((ms < 30000) ? "020-029" : ((ms < 40000) ? "030-039" : ((ms < 50000) ? "040-049" : ((ms < 60000) ? "050-059" : ((ms < 90000) ? "060-089" : ((ms < 120000) ? "090-119" : "120+"))))))));
    }

    private static String getTopicsRange(int nb)
    {
        // Upper bounds are inclusive; for example 7 gives "006-010", 100 gives "100+"; negative
        // counts fall in "001-005".
        return (nb == 0) ? "000" : ((nb <= 5) ? "001-005" : ((nb <= 10) ? "006-010" : ((nb <= 15) ? "011-015" : ((nb <= 20) ? "016-020" : ((nb <= 30) ? "021-030" : ((nb <= 40) ? "031-040" : ((nb <= 50) ? "041-050" : ((nb <= 99) ? "051-099" : "100+"))))))));
    }


    /*
    |*
    |*  Event
    |*
    */

    private interface Lambda
    {
        Object getValue(Event instance); // evaluated on commit
    }

    /**
     * Accumulates one event's text attributes plus lambdas evaluated at commit, remembering its
     * start time and the activity that was current when it was built.
     */
    private static class Event
    {
        private String m_name;
        /**
         * Extra identity used by equals(); empty for events built with only a name.
         */
        private String m_tag;
        private Map<String, String> m_attrs;
        private Map<String, Lambda> m_lambdas;
        private long m_start;
        /**
         * Captured at construction so onStopActivity() can tell whether the closing activity owns
         * this event.
         */
        private Activity m_context;

        public Event(String name)
        {
            this(name, "");
        }

        public Event(String name, String tag)
        {
            m_name = name;
            m_attrs = new HashMap<>();
            m_lambdas = new HashMap<>();
            m_start = System.currentTimeMillis();
            m_context = m_activity;
            m_tag = tag;
        }

        public String getName()
        {
            return m_name;
        }

        public Context getContext()
        {
            return m_context;
        }

        public Event setStartTime(long start)
        {
            m_start = start;
            return this;
        }

        public int getDuration()
        {
            // Elapsed milliseconds cast to int, counting from construction or from the time passed
            // to setStartTime().
            return (int)(System.currentTimeMillis() - m_start);
        }

        public Event setScreen(String screen)
        {
            tagScreen(screen);
            return this;
        }

        public Event setAttribute(String key, String value)
        {
            // Empty strings are logged and stored as "NA", the same as null, so no attribute is
            // ever sent with an empty value.
            if(value != null && value.equals(""))
            {
                Log.w(TAG, "Attribute '"+key+"' is empty");
                value = null;
            }
            m_attrs.put(key, (value != null) ? value : "NA");
            return this;
        }

        public Event setAttribute(String key, int value)
        {
            setAttribute(key, "" + value);
            return this;
        }

        public Event setAttribute(String key, boolean value)
        {
            setAttribute(key, (value) ? "Yes" : "No");
            return this;
        }

        public String getAttribute(String key)
        {
            return m_attrs.get(key);
        }

        public int getIntAttribute(String key)
        {
            // Throws NumberFormatException when the stored value is not an integer, including
            // "NA", and fails when the key is absent.
            return Integer.parseInt(getAttribute(key));
        }

        public boolean getBooleanAttribute(String key)
        {
            return (getAttribute(key).equals("Yes"));
        }

        public Event setAttributeOnCommit(String key, Lambda lambda)
        {
            // A later call with the same key replaces the earlier lambda.
            m_lambdas.put(key, lambda);
            return this;
        }

        public Event removeAttribute(String key)
        {
            m_attrs.remove(key);
            return this;
        }

        public void push()
        {
            // Runs while the previous event is still current, so the carry-over can read it before
            // push() commits it.
            _patch_push(this);

            StatsV3.push(this);
        }

        public void commit()
        {
            int value = 0;
            for(String key: m_lambdas.keySet())
            {
                // Lambdas are evaluated in HashMap order, so each must work without the others'
                // results.
                Object v = m_lambdas.get(key).getValue(this);

                if(key.equals(CLV_INCREMENT))
                {
                    // The CLV value becomes the numeric value passed to tagEvent and is never
                    // stored as an attribute.
                    value = (int)v;
                }
                else
                {
                    // Each result is stored through the typed setter, so Booleans become
                    // "Yes"/"No" and null becomes "NA".
                    if(v instanceof Integer)
                        setAttribute(key, (int)v);
                    else if(v instanceof Boolean)
                        setAttribute(key, (boolean)v);
                    else
                        setAttribute(key, (String)v);
                }
            }

            // Runs after the lambdas so attributes removed for home events stay removed.
            _patch_commit(this);

            tagEvent(m_name, m_attrs, value);
        }

        public boolean equals(Event e)
        {
            // Overloads rather than overrides Object.equals; the context is compared by identity,
            // so the same screen in another activity instance counts as a different event.
            return m_name.equals(e.m_name) && m_context == e.m_context && m_tag.equals(e.m_tag);
        }
    }
}
