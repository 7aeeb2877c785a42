/*
 * Builds the notification settings screen from XML, fills a multi-select list with the user's
 * favourite tags sorted by name, and pins some special tags at its top. A shared-preference
 * listener, registered in onCreate and removed in onDestroy, recomputes the titles, summaries and
 * enabled states after every change. onCreate also calls it once directly. Toggling a notification
 * checkbox or a tag reports the change to Stats, and choosing a sound plays a preview. A
 * debug-only test entry fetches one article in the background and sends a push intent to
 * NotificationService. Finishing the screen starts notifications through SplashActivity and sends
 * a poll intent to the same service.
 */
package com.solvarex.sportsrep;

import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.os.AsyncTask;
import android.ext.preference.MultiSelectListPreference;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.db.Database;
import com.solvarex.sportsrep.notifs.NotificationService;
import com.solvarex.sportsrep.notifs.Notifications;
import com.solvarex.sportsrep.stats.Stats;

import java.util.ArrayList;
import java.util.Collections;

//------------------------------------------------------------------------------------------------//

public class NotificationsActivity extends PreferenceActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener,
    MultiSelectListPreference.OnPreferenceChangeListener,
    Preference.OnPreferenceChangeListener,
    Preference.OnPreferenceClickListener
{
    //--------------------------------------------------------------------------------------------//
    // State
    //--------------------------------------------------------------------------------------------//

    @Override
    protected void onCreate(Bundle inState)
    {
        super.onCreate(inState);

        addPreferencesFromResource(R.xml.notifs);

        SharedPreferences prefs = getSharedPreferences();
        prefs.registerOnSharedPreferenceChangeListener(this);

        // Favourites are sorted by name before the special tags are removed or inserted at the
        // front.
        ArrayList<Tag> tags = Database.loadFavorites(this);
        Collections.sort(tags, Tag.ORDER_BY_NAME);

        // Special tags are moved to the top of the list
        int order = 0;

        // Tag -1015 is removed from the list and never re-added, because the digest checkbox
        // handles it.
        removeTag(-1015, tags);

        // addTag returns the next insertion index, so the tags that pass its check end up first,
        // in call order: -1005, -1000, -1008, then -1009.
        order = addTag(-1005, order, tags);
        order = addTag(-1000, order, tags);
        order = addTag(-1008, order, tags);
        addTag(-1009, order, tags);

        // Tag -1003 is likewise dropped from the list, since the breaking_news checkbox handles
        // it.
        removeTag(-1003, tags);

        CheckBoxPreference digest = (CheckBoxPreference)findPreference("digest");
        digest.setOnPreferenceChangeListener(this);

        CheckBoxPreference breaking = (CheckBoxPreference)findPreference("breaking_news");
        breaking.setOnPreferenceChangeListener(this);

        MultiSelectListPreference custom = (MultiSelectListPreference)findPreference("custom_news");
        custom.setEntries(getTagEntries(tags));
        custom.setEntryValues(getTagEntryValues(tags));
        custom.setOnPreferenceChangeListener((MultiSelectListPreference.OnPreferenceChangeListener)this);

        ListPreference sound = (ListPreference)findPreference("notifs_sound_");
        int index = sound.findIndexOfValue("custom");
        // The "custom" sound entry's label is a format string; its placeholder is filled with the
        // app name, in place in the entries array.
        sound.getEntries()[index] = getString(sound.getEntries()[index], getString(R.string.app_name));
        sound.setOnPreferenceChangeListener(this);

        boolean DEBUG = prefs.getBoolean("debug", false);
        // The test entry is wired only in debug mode and is otherwise removed from the screen.
        if (DEBUG)
        {
            Preference test = findPreference("test");
            test.setOnPreferenceClickListener(this);
        }
        else
        {
            removePreference("test");
        }

        // A null key triggers the listener's full refresh, which fills the initial summaries and
        // enabled states.
        onSharedPreferenceChanged(prefs, null);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Stats.onOpenSettings("notifications");
    }

    @Override
    protected void onDestroy()
    {
        SharedPreferences prefs = getSharedPreferences();
        prefs.unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }

    //--------------------------------------------------------------------------------------------//

    private int addTag(int id, int order, ArrayList<Tag> tags)
    {
        // -1015 and -1003 always pass; other ids pass only when API.getTagId maps them to a
        // non-zero id. Any existing copy is removed first so that the tag is not listed twice.
        if (id==-1015 || API.getTagId(id)!=0 || id==-1003)
        {
            removeTag(id, tags);

            tags.add(order++, Tag.makeTag(this, id, null, null));
        }

        return order;
    }

    private void removeTag(int id, ArrayList<Tag> tags)
    {
        Tag tag = Tag.makeTag(this, API.getTagId(id), null, null);
        // Removal goes through ArrayList.remove, which uses equals, so a tag is removed only if
        // Tag's equality matches the freshly built instance.
        tags.remove(tag);
    }

    /**
     * Names and id strings are built in parallel, so index i in both arrays refers to the same
     * tag; the multi-select change handler relies on this.
     */
    private String[] getTagEntries(ArrayList<Tag> tags)
    {
        String[] entries = new String[tags.size()];

        for (int i=0; i<entries.length; i++)
        {
            Tag tag = tags.get(i);
            entries[i] = tag.name;
        }

        return entries;
    }

    private String[] getTagEntryValues(ArrayList<Tag> tags)
    {
        String[] entryValues = new String[tags.size()];

        for (int i=0; i<entryValues.length; i++)
        {
            Tag tag = tags.get(i);
            entryValues[i] = ""+tag.id;
        }

        return entryValues;
    }

    private String getString(CharSequence resourceString, Object value)
    {
        return String.format(resourceString.toString(), value);
    }

    /**
     * Counts the entry values present among the selected values, with break so that duplicates in
     * values count once. Example: with 5 entries of which 2 are selected, the count is 2, so
     * resource resourceIdString+2 is formatted with 2.
     */
    private String getQuantityString(int resourceIdString, CharSequence[] entryValues, String[] values)
    {
        int count = 0;
        if (entryValues!=null&&values!=null)
        {
            for (CharSequence entryValue : entryValues)
            {
                for (String value : values)
                {
                    if (entryValue.equals(value))
                    {
                        count++;
                        break;
                    }
                }
            }
        }

        // The zero, one and many forms are consecutive string resources
        String quantityString;

        switch (count)
        {
            case 0:
                quantityString = getString(resourceIdString);
                break;

            case 1:
                quantityString = getString(resourceIdString+1, count);
                break;

            default:
                quantityString = getString(resourceIdString+2, count);
                break;
        }

        return quantityString;
    }

    //--------------------------------------------------------------------------------------------//

    private boolean hasNotifications(SharedPreferences prefs)
    {
        // Breaking news counts as on when it was never set, and custom news as on when any
        // selection string is stored.
        return prefs.getBoolean("breaking_news", true)||prefs.getString("custom_news", "").length()>0;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        CheckBoxPreference digest = (CheckBoxPreference)findPreference("digest");
        digest.setTitle(getString(R.string.notifs_digest_title, getString(R.string.tag_digest)));
        digest.setSummary(getString(R.string.notifs_digest_summary, getString(R.string.tag_digest)));

        CheckBoxPreference breaking = (CheckBoxPreference)findPreference("breaking_news");
        breaking.setTitle(getString(R.string.notifs_breaking_news_title, getString(R.string.tag_breaking_news)));
        breaking.setSummary(getString(R.string.notifs_breaking_news_summary, getString(R.string.tag_breaking_news)));

        MultiSelectListPreference custom = (MultiSelectListPreference)findPreference("custom_news");
        custom.setSummary(getQuantityString(R.string.notifs_custom_news_summary, custom.getEntryValues(), custom.getValues()));

        boolean hasNotifs = hasNotifications(prefs);

        ListPreference delay = (ListPreference)findPreference("notifs_delay");
        delay.setEnabled(hasNotifs);
        delay.setSummary(getString(R.string.notifs_delay_summary, delay.getEntry()));

        CheckBoxPreference silent = (CheckBoxPreference)findPreference("notifs_silent");
        silent.setEnabled(hasNotifs);

        ListPreference sound = (ListPreference)findPreference("notifs_sound_");
        sound.setEnabled(hasNotifs);
        sound.setSummary(getString(R.string.notifs_sound_summary, sound.getEntry()));

        CheckBoxPreference once = (CheckBoxPreference)findPreference("notifs_once");
        // The once option also needs a sound, so it is disabled when the sound value is the string
        // "null".
        once.setEnabled(hasNotifs&&!sound.getValue().equals("null"));
    }

    //--------------------------------------------------------------------------------------------//
    // Preferences listeners
    //--------------------------------------------------------------------------------------------//

    private void test()
    {
        // The fetch for tag -1003 runs in doInBackground, and the intent is built in
        // onProgressUpdate from the published tag.
        new AsyncTask<Tag>(this)
        {
            @Override
            protected void doInBackground()
                    throws Exception
            {
                Tag tag = Tag.makeTag(NotificationsActivity.this, -1003, null, null);
                tag.flow = API.getFlow(NotificationsActivity.this, tag, 1, 0, 1, false, "test");

                publishProgress(tag);
            }


            @Override
            protected void onProgressUpdate(Tag tag)
            {
                ArrayList<News> items = tag.flow;

                News item = null;
                if (items.size()>0)
                {
                    item = items.get(0);
                }

                Bundle extras = new Bundle();
                extras.putString("tagId", ""+tag.id);
                extras.putString("tagName", tag.name);
                // "0" is sent as the article id when the fetched flow is empty.
                extras.putString("articleId", (item!=null) ? ""+item.id : "0");

                Intent intent = new Intent(NotificationsActivity.this, NotificationService.class);
                intent.setAction("notifs.intent.action.PUSH");
                intent.putExtras(extras);
                startService(intent);
            }
        }.execute();
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        String key = preference.getKey();
        switch (key)
        {
            case "test":	test();		break;

            default:												break;
        }

        // Clicks are always reported as handled, including unknown keys.
        return true;
    }

    //--------------------------------------------------------------------------------------------//

    private void setNotification(int id, String name, boolean enabled)
    {
        Tag tag = Tag.makeTag(this, id, name, null);

        if (enabled)
        {
            Stats.onActivateNotification(tag, "settings");
        }
        else
        {
            Stats.onDesactivateNotification(tag, "settings");
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        String key = preference.getKey();
        switch (key)
        {
            // The two checkboxes map to tags -1015 and -1003 for the activation statistics.
            case "digest":		setNotification(-1015, null, (boolean)(Boolean)newValue);			break;
            case "breaking_news":		setNotification(-1003, null, (boolean)(Boolean)newValue);		break;

            // A preview plays unless "null" was chosen; "default" plays the default sound and any
            // other value plays "notif". The change is accepted in every case.
            case "notifs_sound_":	if (!newValue.equals("null"))
                Notifications.playNotification(this, newValue.equals("default") ? "default" : "notif");								break;

            default:											break;
        }

        return true;
    }

    @Override
    public boolean onPreferenceChange(MultiSelectListPreference preference, int value, Object newValue)
    {
        String key = preference.getKey();
        switch (key)
        {
            case "custom_news":
                // value is the toggled index into the parallel entry arrays, so the id string
                // parses back to the tag id built in getTagEntryValues.
                int id = Integer.parseInt(preference.getEntryValues()[value].toString());
                String name = preference.getEntries()[value].toString();

                setNotification(id, name, (boolean)(Boolean)newValue);
                break;

            default:														break;
        }

        return true;
    }

    //--------------------------------------------------------------------------------------------//
    // Polling
    //--------------------------------------------------------------------------------------------//

    private void poll()
    {
        Intent intent = new Intent(this, NotificationService.class);
        intent.setAction("notifs.intent.action.POLL");
        startService(intent);
    }

    @Override
    public void finish()
    {
        // Starts notifications, then requests a poll, each time the screen closes.
        SplashActivity.startNotifications(this);

        poll();

        super.finish();
    }

    //--------------------------------------------------------------------------------------------//
}

//------------------------------------------------------------------------------------------------//
