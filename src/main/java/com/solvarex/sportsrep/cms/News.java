/*
 * Carries one content item from a provider, with its medias, tags, adverts, rating counts and
 * tracking strings, and moves it between Android components through Parcel. Instances come either
 * from the package-private constructor filled by CREATOR or from makeNews for locally built items.
 * The is* predicates combine type, editoType, tag and the id checks in RSS and SocialPlugins to
 * decide which actions apply. The comparators sort lists by highest id, newest date or most rated
 * first, with nulls last.
 */
package com.solvarex.sportsrep.cms;

import android.os.Parcel;
import android.os.Parcelable;

import com.solvarex.sportsrep.social.RSS;
import com.solvarex.sportsrep.social.SocialPlugins;

import java.util.ArrayList;
import java.util.Comparator;

public class News implements Parcelable {
    // news.type
    public static final int NORMAL = 1;

    // news.editoType
    public static final int NONE            = 0;
    public static final int SPONSORED       = 9;

    public static final int MANUAL_SELECTION = 2;
    public static final int PHOTO_OF_THE_DAY = 1;
    public static final int BREAKING_NEWS    = 3;
    public static final int TOP_STORY        = 5;
    public static final int BEST_PHOTO       = 6;

    public static final int RATINGS = 3;

    /**
     * isRateable tests rateType against MOODS; several of these names share one value, such as
     * CHOICES and SURVEY at 2, so they cannot be told apart once stored.
     */
    public static final int MOODS         = 1;
    public static final int CHOICES       = 2;
    public static final int SURVEY        = 2;
    public static final int STARS         = 4;
    public static final int MOST_MOODED   = 4;
    public static final int RATING        = 3;
    public static final int SURVEY_       = 8;
    public static final int HIGHLY_MOODED = 7;

    public static final int MAX_TAGS = 3;

    public int               id;
    public int               type;          // news type: normal
    public int               editoType;
    public int               provId;
    public String            provName;      // "Provider Name"
    public String            provIcon;
    public int               advertId;
    public String            title;         // "News Title"
    public long              pubDate;       // in ms
    public String            desc;          // "News Description"
    public String            copyright;     // null = none
    public ArrayList<Media>  medias;
    public ArrayList<Tag>    tags;
    public ArrayList<Advert> adverts;
    public int               rateType;      // MOODS = rateable
    public int               ratings;       // total ratings
    public int[]             rates;
    public String[]          choices;
    public int               comments;      // total comments
    public Tag               section;
    public boolean           visible;
    public String            link;
    public String            shareLink;     // share link or null
    public String            trackerFlow;
    public String            trackerNews;
    public String            trackerVideo;
    public Object            tag;           // native ad, null otherwise

    public static final Comparator<News> ORDER_BY_ID;
    public static final Comparator<News> ORDER_BY_DATE;
    static {
        // Sorts by absolute id, largest first, so ids -12 and 7 put -12 before 7. Equal ids give
        // 0, and null entries sort after every non-null one.
        ORDER_BY_ID = new Comparator<News>() {
            public int compare(News n1, News n2) {
                int order = 0;
                if ((n1 != null) && (n2 != null)) {
                    if (n1.id != n2.id)
                        order = Math.abs(n2.id) - Math.abs(n1.id);
                } else {
                    if (n2 != null)
                        order =  1;
                    else if (n1 != null)
                        order = -1;
                }
                return order;
            }
        };

        // Newest pubDate first, returning 1 or -1 from the comparison of the long timestamps so no
        // narrowing is needed; on equal dates the larger absolute id comes first. Items with the
        // same id compare as 0 whatever their dates.
        ORDER_BY_DATE = new Comparator<News>() {
            public int compare(News n1, News n2) {
                int order = 0;
                if ((n1 != null) && (n2 != null)) {
                    if (n1.id != n2.id) {
                        if (n1.pubDate != n2.pubDate) {
                            if (n2.pubDate >= n1.pubDate)
                                order = 1;
                            else
                                order = -1;
                        }
                        else
                            order = Math.abs(n2.id) - Math.abs(n1.id);
                    }
                } else {
                    if (n2 != null)
                        order =  1;
                    else if (n1 != null)
                        order = -1;
                }
                return order;
            }
        };
    }

    /**
     * Takes a 1-based rate slot: ORDER_BY_RATE(2) sorts by rates[1], most votes first, while 0 or
     * less sorts by total ratings. Ties fall back to the larger absolute id first, and a positive
     * slot must lie within the rates array of both items.
     */
    public static class ORDER_BY_RATE implements Comparator<News> {
        private int rate;

        public ORDER_BY_RATE(int rate) {
            this.rate = rate;
        }

        public int compare(News n1, News n2) {
            int order = 0;
            if ((n1 != null) && (n2 != null)) {
                if (n1.id != n2.id) {
                    if (rate > 0) {
                        order = n2.rates[rate - 1] - n1.rates[rate - 1];
                    } else {
                        order = n2.ratings - n1.ratings;
                    }
                    if (order == 0)
                        order = Math.abs(n2.id) - Math.abs(n1.id);
                }
            } else {
                if (n2 != null)
                    order =  1;
                else if (n1 != null)
                    order = -1;
            }
            return order;
        }
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; the tag field is not
     * parcelled, so it is null on the rebuilt copy and isNativeAd returns false.
     */
    public static final Parcelable.Creator<News> CREATOR = new Parcelable.Creator<News>() {
        public News createFromParcel(Parcel in) {
            News news = new News();

            news.id          = in.readInt();
            news.type        = in.readInt();
            news.editoType   = in.readInt();
            news.provId      = in.readInt();
            news.provName    = in.readString();
            news.provIcon    = in.readString();
            news.advertId    = in.readInt();
            news.title       = in.readString();
            news.pubDate     = in.readLong();
            news.desc        = in.readString();
            news.copyright   = in.readString();

            news.medias      = new ArrayList<Media>();
            // Each list is created before readList fills it, so the rebuilt item always has
            // non-null lists that hasMedias and isTaggable can size.
            in.readList(news.medias, getClass().getClassLoader());
            news.tags        = new ArrayList<Tag>();
            in.readList(news.tags, getClass().getClassLoader());
            news.adverts     = new ArrayList<Advert>();
            in.readList(news.adverts, getClass().getClassLoader());

            news.rateType    = in.readInt();
            news.ratings     = in.readInt();
            news.rates       = in.createIntArray();
            news.choices     = in.createStringArray();

            news.comments    = in.readInt();
            news.section     = in.readParcelable(getClass().getClassLoader());

            news.visible     = in.readInt() != 0;

            news.link        = in.readString();
            news.shareLink   = in.readString();

            news.trackerFlow = in.readString();
            news.trackerNews = in.readString();
            news.trackerVideo= in.readString();

            return news;
        }

        public News[] newArray(int size) {
            return new News[size];
        }
    };

    News() {}

    /**
     * Builds a visible NORMAL item with id 0 and pubDate set to now. A non-null image URL becomes
     * the single Media with size 0x0, and the link doubles as the share link, so isShareable is
     * true whenever link is not null.
     */
    public static News makeNews(int provId, String provName, String title, String desc, String image, String link) {
        News news = new News();
        news.id          = 0;
        news.type        = NORMAL;
        news.editoType   = NONE;
        news.provId      = provId;
        news.provName    = provName;
        news.provIcon    = null;
        news.advertId    = 0;
        news.title       = title;
        news.pubDate     = System.currentTimeMillis();
        news.desc        = desc;
        news.copyright   = null;

        news.medias      = new ArrayList<Media>();
        news.tags        = new ArrayList<Tag>();
        news.adverts     = new ArrayList<Advert>();
        if (image != null) {
            Media media = Media.makeImage(image, 0, 0);
            news.medias.add(media);
        }

        news.rateType    = MOODS;
        news.ratings     = 0;
        // Sixteen zeroed slots give room for the 1-based slots used by maxRate, averageRate and
        // ORDER_BY_RATE.
        news.rates       = new int[16];
        news.choices     = null;

        news.comments    = 0;
        news.section     = null;

        news.visible     = true;
        news.link        = link;
        news.shareLink   = news.link;

        news.trackerFlow = null;
        news.trackerNews = null;
        news.trackerVideo= null;

        return news;
    }

    public boolean hasMedias() {
        return medias.size() > 0;
    }

    /**
     * Decided by the first media only; with no medias the answer is false.
     */
    public boolean isVideo() {
        return hasMedias() && medias.get(0).isVideo();
    }

    public boolean isSponsored() {
        return (editoType == SPONSORED);
    }

    public boolean isNativeAd() {
        return (tag != null);
    }

    public boolean isRSS() {
        return RSS.isNews(id);
    }

    public boolean isSocial() {
        return SocialPlugins.isNews(id);
    }

    /**
     * These predicates share one rule: sponsored items and items whose id RSS.isNews or
     * SocialPlugins.isNews accepts are excluded, and isRateable also needs rateType MOODS.
     */
    public boolean isAdvertisable() {
        return !isSponsored() && !isRSS() && !isSocial();
    }

    public boolean isRateable() {
        return (rateType == MOODS) && !isSponsored() && !isRSS() && !isSocial();
    }

    /**
     * Native ads, marked by a non-null tag, are never saveable even when their type is NORMAL.
     */
    public boolean isSaveable() {
        return (type == NORMAL) && !isNativeAd();
    }

    public boolean isShareable() {
        return (type == NORMAL) && (shareLink != null);
    }

    public boolean isCommentable() {
        return !isSponsored() && !isRSS() && !isSocial();
    }

    public boolean isTaggable() {
        return tags.size() > 0;
    }

    public boolean isProfilable() {
        return !isSponsored();
    }

    public boolean isLinkifiable() {
        return (type == NORMAL) && !isRSS() && !isSocial();
    }

    public boolean isPushable() {
        return !isSponsored() && !isRSS() && !isSocial();
    }

    /**
     * Returns the 1-based slot with the highest count, or 0 when every count is 0. The strict
     * comparison keeps the first slot on ties, so rates {0,3,3} gives 2.
     */
    public int maxRate() {
        int maxRate = 0, maxRates = 0;
        for (int i = 0; i < rates.length; ++i) {
            if (rates[i] > maxRates) {
                maxRates = rates[i];
                maxRate  = i + 1;
            }
        }
        return maxRate;
    }

    /**
     * Sums the first half of the slots, the half taken from the number of choices by integer
     * division: 5 choices sum rates[0] and rates[1]. choices must be non-null and rates at least
     * that long.
     */
    public int positiveRates() {
        int nbRates = 0;
        for (int i = 0; i < choices.length / 2; ++i)
            nbRates += rates[i];
        return nbRates;
    }

    /**
     * Weights rates[0] as 5 stars down to rates[4] as 1 star, so rates needs at least five slots.
     * For example rates {2,0,0,0,1} gives (5*2 + 1*1) / 3 = 3.67, and with no votes in those slots
     * it returns 0 instead of dividing by zero.
     */
    public float averageRate() {
        int totalRate = 0, nbRates = 0;
        for (int i = 0; i < 5; ++i) {
            totalRate += (5 - i) * rates[i];
            nbRates   +=           rates[i];
        }
        float avgRate = nbRates > 0 ? (float) totalRate / nbRates : 0; // average on 5 stars
        return avgRate;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the id alone, so two items built by makeNews, both with id 0, are equal.
        return (o instanceof News) && (((News) o).id == this.id);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The order must mirror CREATOR field for field; the boolean is written as 1 or 0 and the tag
     * field is left out.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt         (id);
        out.writeInt         (type);
        out.writeInt         (editoType);
        out.writeInt         (provId);
        out.writeString      (provName);
        out.writeString      (provIcon);
        out.writeInt         (advertId);
        out.writeString      (title);
        out.writeLong        (pubDate);
        out.writeString      (desc);

        out.writeString      (copyright);
        out.writeList        (medias);
        out.writeList        (tags);
        out.writeList        (adverts);

        out.writeInt         (rateType);
        out.writeInt         (ratings);
        out.writeIntArray    (rates);
        out.writeStringArray (choices);

        out.writeInt         (comments);
        out.writeParcelable  (section, 0);
        out.writeInt         (visible ? 1 : 0);
        out.writeString      (link);
        out.writeString      (shareLink);

        out.writeString      (trackerFlow);
        out.writeString      (trackerNews);
        out.writeString      (trackerVideo);
    }

    @Override
    public String toString() {
        return title;
    }
}
