/*
 * Fetches a Twitter timeline through TwitterClient and turns each tweet into a News item. getFlow
 * must run on a worker thread of an Activity. When the token is invalid, login starts
 * TwitterActivity in login mode and blocks on LOCK until the result listener copies the returned
 * token and notifies. Tweets are then parsed one by one, and those with links are enriched with
 * card data fetched by MetaTags. A single TwitterClient, and so a single token, is shared by all
 * calls on one plugin.
 */
package com.solvarex.sportsrep.social;

import android.content.Context;
import android.content.Intent;
import android.ext.app.Activity;
import android.ext.text.Html;
import android.ext.util.Config;

import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.News;
import com.twitter.android.TwitterClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwitterSocialPlugin implements SocialPlugins.Impl {
    private final String CONSUMER_KEY = API.getString("twitter_key");
    private final String CONSUMER_SECRET = API.getString("twitter_secret");
    /**
     * Monitor that hands the login result from the result callback to the thread blocked in login.
     */
    private final Object LOCK = new Object();
    private TwitterClient m_client;

    public TwitterSocialPlugin() {
        m_client = new TwitterClient(CONSUMER_KEY, CONSUMER_SECRET);
    }

    /**
     * Blocks the calling thread until TwitterActivity returns. On RESULT_OK the token and secret
     * from its extras are set on m_client; on any other result the token is left untouched.
     */
    private void login(Activity activity) throws Exception {
        Activity.OnActivityResultListener listener = new Activity.OnActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    String TOKEN = data.getExtras().getString(TwitterActivity.EXTRA_TOKEN);
                    String TOKEN_SECRET = data.getExtras().getString(TwitterActivity.EXTRA_TOKEN_SECRET);
                    m_client.setToken(TOKEN, TOKEN_SECRET);
                }
                // Notifies for every result code, so a canceled login also releases the waiting
                // thread.
                synchronized (LOCK) {
                    LOCK.notifyAll();
                }
            }
        };
        activity.addOnActivityResultListener(listener);

        Intent intent = new Intent(activity, TwitterActivity.class);
        intent.setAction(TwitterActivity.ACTION_LOGIN);
        activity.startActivityForResult(intent, 0);
        synchronized (LOCK) {
            try {
                LOCK.wait();
            } catch (InterruptedException e) {
            }
        }

        // Removing the listener keeps later results for this activity from changing the token.
        activity.removeOnActivityResultListener(listener);
    }

    @Override
    public ArrayList<News> getFlow(Context context, int size) throws Exception {
        if (!(context instanceof Activity)) {
            throw new Exception("Cannot get feed from Service");
        }

        Activity activity = (Activity) context;

        // login blocks until the user leaves the login screen, so waiting here on the UI thread
        // would freeze the app.
        if (Config.isOnUiThread()) {
            throw new Exception("Cannot get feed on UI thread");
        }

        if (!m_client.isValidToken()) {
            // Cleared first, so that a canceled login leaves getToken null and the check below
            // throws.
            m_client.setToken(null, null);
            login(activity);
            if (m_client.getToken() == null) {
                throw new Exception("Login canceled");
            }
        }

        JSONArray timeline = m_client.getTimeline(size, null, null);

        return parseTimeline(context, timeline);
    }

    /**
     * Returns field name2 of the first element of entities[name1]. It looks in the tweet first,
     * then down through nested retweeted_status objects, and returns null when none has a
     * non-empty array. For example, a retweet with an empty media array yields the original
     * tweet's media field.
     */
    private static String getEntity(JSONObject tweet, String name1, String name2) throws Exception {
        do {
            JSONArray array = tweet.getJSONObject("entities").optJSONArray(name1);

            if ((array != null) && (array.length() > 0)) {
                return array.getJSONObject(0).getString(name2);
            }

        } while ((tweet = tweet.optJSONObject("retweeted_status")) != null);
        return null;
    }

    private static ArrayList<News> parseTimeline(Context context, JSONArray timeline) throws Exception {
        final ArrayList<News> flow = new ArrayList<>();
        final ArrayList<String> urls = new ArrayList<>();

        for (int i = 0, l = timeline.length(); i < l; i++) {
            JSONObject tweet = timeline.getJSONObject(i);
            News news = parseTweet(context, tweet);
            flow.add(news);

            if (news.link != null) {
                urls.add(news.link);
            }
        }

        // Cards for all linked tweets are fetched in one call. Each card is matched back to the
        // first News with an equal link.
        if (urls.size() > 0) {
            final ArrayList<News> cards = MetaTags.getTwitterCards(context, urls);
            for (News card : cards) {
                News news = null;
                for (News _news : flow) {
                    if (card.link.equals(_news.link)) {
                        news = _news;
                        break;
                    }
                }
                if (card.provName != null) {
                    // For example, card provider X and tweet provider Y give "X via Y".
                    news.provName = card.provName + " via " + news.provName;
                }
                if (card.desc != null) {
                    news.desc = "<p>" + card.desc + news.desc + "</p>";
                    news.desc = news.desc.replace("\n", "<br>");
                }
                // Runs after the description merge, so the earlier title, quoted in italics, ends
                // up before the card description, and the card title replaces it.
                if (card.title != null) {
                    news.desc = "<p><i>&quot;" + news.title + "&quot;</i></p>" + news.desc;
                    news.title = card.title;
                }
                news.medias.addAll(card.medias);
            }
        }

        return flow;
    }

    private static News parseTweet(Context context, JSONObject tweet) throws Exception {
        String tweetUser = tweet.getJSONObject("user").getString("name");
        String tweetText = Html.unescapeHtml(tweet.getString("text"));
        int tweetRetweets = tweet.getInt("retweet_count");
        String tweetDate = "";

        // The date text carries the retweet count: a count of 3 gives " • 3 retweets", and zero
        // leaves it empty.
        if (tweetRetweets > 0) {
            tweetDate = " \u2022 " + tweetRetweets + " retweets";
        }

        // The media's short url is removed from the text, then the variable is reused for the full
        // image url passed to News.
        String picUrl = getEntity(tweet, "media", "url");
        if (picUrl != null) {
            tweetText = tweetText.replace(picUrl, "").trim();
        }
        picUrl = getEntity(tweet, "media", "media_url");

        // Links work the same way: the short url is stripped from the text and the expanded url
        // becomes the News link.
        String linkUrl = getEntity(tweet, "urls", "url");
        if (linkUrl != null) {
            tweetText = tweetText.replace(linkUrl, "").trim();
        }
        linkUrl = getEntity(tweet, "urls", "expanded_url");

        News news = News.makeNews(999, tweetUser, tweetText, tweetDate, picUrl, linkUrl);

        String created_at = tweet.getString("created_at");

        // Locale.US lets the English day and month names parse under any device locale. pubDate
        // holds milliseconds since the epoch.
        news.pubDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.US).parse(created_at).getTime();

        return news;
    }
}
