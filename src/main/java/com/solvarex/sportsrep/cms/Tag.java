/*
 * Holds one news category (tag) with its counts, layout data and a short preview of its articles,
 * plus rules for what each kind of tag allows. makeTag builds a tag from an id and an article
 * list, and updateTag then carries layout and read-index state over from the earlier copy of the
 * same tag. Negative ids mark built-in tags whose names come from NAME_IDS, and several predicates
 * also ask API, RSS and SocialPlugins about the id. The comparators sort lists of tags by name,
 * count, weight or a packed per-device position, and the Parcelable code copies every field except
 * flow and _position.
 */
package com.solvarex.sportsrep.cms;

import android.content.Context;
import android.ext.text.StringUtils;
import android.ext.util.IntArray;
import android.os.Parcel;
import android.os.Parcelable;

import com.solvarex.sportsrep.Config;
import com.solvarex.sportsrep.R;
import com.solvarex.sportsrep.social.RSS;
import com.solvarex.sportsrep.social.SocialPlugins;

import java.util.ArrayList;
import java.util.Comparator;

public class Tag implements Parcelable {
	public static final int LATEST_NEWS 		= -1000;
	public static final int SCAN	 			= -1001;
	public static final int SAVED_NEWS 			= -1002;
	public static final int BREAKING_NEWS 		= -1003;
	public static final int SELECTED_NEWS		= -1005;
	public static final int MOST_RATED			= -1006;
	
	public static final int GALLERY				= -1008;
	public static final int VIDEOS				= -1009;
	
	public static final int FEATURED			= -1010;
	
	public static final int FACEBOOK			= -1011;
	public static final int TWITTER				= -1012;
	public static final int LINKEDIN			= -1013;
	
	public static final int ONE_FEED			= -1014;
	public static final int DIGEST				= -1015;
	public static final int PROFILE				= -1016;
	
	/**
	 * Most articles kept in a tag's preview flow by makeTag.
	 */
	public static final int MAX_NEWS = 3;

	public int id;
	public String name;
	public int count;
	public int newCount;
	public int weight;
	public int position;
	public int width;
	public int height;
	public ArrayList<News> flow;
	public int topIdx;
	public int lastIdx;
	
	// only for positioning purpose
	public int _position;

	/**
	 * Walks the list in order and stops once max items are kept, skipping null items, items
	 * without media and items whose editoType is not 0; an input with fewer matches returns a
	 * shorter list.
	 */
	public static ArrayList<News> getFlow(ArrayList<News> flow, int max) {
		ArrayList<News> ret = new ArrayList<News>();
		for (News news : flow) {
			if (ret.size() >= max) break;
			// keep only news with medias and editoType 0
			if (news != null && news.medias.size() > 0 && news.editoType == 0) {
				ret.add(news);
			}
		}
		return ret;
	}

	/**
	 * Returns the signed id with the largest magnitude, e.g. ids 5, -12, 7 give -12; ties keep the
	 * earlier id, and an empty list gives 0.
	 */
	public static int getTopIdx(ArrayList<News> flow) {
		// select the id with the biggest absolute value
		int ret = 0;
		for (News news : flow) {
			if (news != null && Math.abs(news.id) > Math.abs(ret)) ret = news.id;
		}
		return ret;
	}
	
	public static Tag makeTag(Context context, int id, String unknownName, ArrayList<News> flow) {
		Tag tag = new Tag();
		tag.id = id;
		// Index -id + LATEST_NEWS maps -1000 to 0 and PROFILE (-1016) to 16, the last entry of
		// NAME_IDS.
		tag.name = id <= LATEST_NEWS ? context.getString(NAME_IDS[-id + LATEST_NEWS]) :
			unknownName;
		// -1 marks a tag built without any flow, as distinct from an empty one (0).
		tag.count = (flow != null) ? flow.size() : -1;
		tag.newCount = 0;
		tag.weight = 0;
		tag.position = -1;
		tag.width = -1;
		tag.height = -1;
		// The preview keeps at most MAX_NEWS articles, but count and topIdx below come from the
		// full list.
		tag.flow = (flow != null) ? getFlow(flow, MAX_NEWS) : new ArrayList<News>();
		tag.topIdx = tag.count > 0 ? getTopIdx(flow) : 0;
		tag.lastIdx = tag.topIdx;
		return tag;
	}
	
	/**
	 * Merges a freshly built tag with its previous copy and returns the fresh object: layout
	 * fields still at -1 take the old values, _position always comes from old, and both indexes
	 * keep whichever value has the larger magnitude.
	 */
	public static Tag updateTag(Tag tag, Tag old) {
		if (tag.position == -1) tag.position = old.position;
		tag._position = old._position;
		if (tag.width == -1) tag.width = old.width;
		if (tag.height == -1) tag.height = old.height;
		tag.topIdx = Math.abs(tag.topIdx) > Math.abs(old.topIdx) ? tag.topIdx : old.topIdx;
		tag.lastIdx = Math.abs(tag.lastIdx) > Math.abs(old.lastIdx) ? tag.lastIdx : old.lastIdx;
		return tag;
	}

	/**
	 * Built-in tags use ids of -1000 and below; isSpecial also covers any other negative id.
	 */
	public boolean isFake() {
		return id <= LATEST_NEWS;
	}

	public boolean isSpecial() {
		return id < 0;
	}

	/**
	 * Weight 1000 marks a category and 500 a manual tag; other weights match neither.
	 */
	public boolean isCategory() {
		return weight == 1000;
	}

	public boolean isManual() {
		return weight == 500;
	}

	public boolean isAggregate() {
		return id == SCAN || id == ONE_FEED || id == DIGEST;
	}

	public boolean isGallery() {
		return id == GALLERY || IntArray.indexOf(API.getGalleryTagIds(), id) != -1;
	}

	public boolean isVideos() {
		return id == VIDEOS || IntArray.indexOf(API.getVideosTagIds(), id) != -1;
	}

	public boolean isEvent() {
		return API.getEvent(this) != null && API.getTagIconUrl(this) == null;
	}
	
	public boolean isInternational() {
		return API.getTagIconUrl(this) != null;
	}
	
	public boolean isRSS() {
		return RSS.isTag(id);
	}
	
	public boolean isSocial() {
		return SocialPlugins.isTag(id);
	}
	
	/**
	 * The capability checks below combine fixed ids with the API, RSS and SocialPlugins lookups,
	 * so their answers can follow whatever those lookups currently return.
	 */
	public boolean isAdvertisable() {
		return id != DIGEST && !isGallery() && !isVideos() && id != SAVED_NEWS &&
				!isRSS() && !isSocial();
	}

	public boolean isAggregable() {
		return !isFake() && !isGallery() && !isVideos() &&
				!isRSS() && !isSocial();
	}

	public boolean isFavoritable() {
		return id != DIGEST && id != PROFILE && id != SAVED_NEWS;
	}

	public boolean isTaggable() {
		return id != DIGEST && id != MOST_RATED && !isGallery() && !isVideos() && !isInternational() &&
				!isRSS() && !isSocial();
	}

	public boolean isProfilable() {
		return true;
	}

	public boolean isFilterable() {
		return id != DIGEST && id != MOST_RATED && !isGallery() && id != PROFILE && id != SAVED_NEWS &&
				!isRSS() && !isSocial();
	}

	public boolean isExtendable() {
		return !isSpecial() && !isGallery() && !isVideos() && !isEvent() && !isInternational() &&
				!isRSS() && !isSocial();
	}
	
	public boolean isNotifiable() {
		return id == DIGEST || id == BREAKING_NEWS || id == SELECTED_NEWS || id == LATEST_NEWS ||
				isGallery() || isVideos();
	}

	public boolean isOfflinable() {
		return id != SAVED_NEWS && !isSocial();
	}

	/**
	 * Nulls sort after non-null tags, equal ids compare as 0, and otherwise normalized names
	 * decide, with the id difference breaking ties.
	 */
	public static final Comparator<Tag> ORDER_BY_NAME = new Comparator<Tag>() {
		@Override
		public int compare(Tag lhs, Tag rhs) {
			return lhs != null && rhs != null ? (lhs.id != rhs.id ? 
				(compareNames(lhs, rhs) != 0 ? compareNames(lhs, rhs) : (lhs.id - rhs.id)) : 0) :
				(rhs != null ? 1 : (lhs != null ? -1 : 0));
		}
        private int compareNames(Tag lhs, Tag rhs) {
            return StringUtils.compareToNormalized(lhs.name, rhs.name);
        }
	};

	/**
	 * Larger counts come first (rhs - lhs); equal counts fall back to name order.
	 */
	public static final Comparator<Tag> ORDER_BY_COUNT = new Comparator<Tag>() {
		@Override
		public int compare(Tag lhs, Tag rhs) {
			return lhs != null && rhs != null ? (lhs.id != rhs.id ? 
				(lhs.count != rhs.count ? (rhs.count - lhs.count) : ORDER_BY_NAME.compare(lhs, rhs)) : 0) :
				(rhs != null ? 1 : (lhs != null ? -1 : 0));
		}
	};

	/**
	 * Heavier tags come first; equal weights fall back to name order.
	 */
	public static final Comparator<Tag> ORDER_BY_WEIGHT = new Comparator<Tag>() {
		@Override
		public int compare(Tag lhs, Tag rhs) {
			return lhs != null && rhs != null ? (lhs.id != rhs.id ? 
				(lhs.weight != rhs.weight ? (rhs.weight - lhs.weight) : ORDER_BY_NAME.compare(lhs, rhs)) : 0) :
				(rhs != null ? 1 : (lhs != null ? -1 : 0));
		}
	};

	/**
	 * Orders tags by a position field that packs several layouts; type holds bit 2 for tablet and
	 * bit 1 for landscape, giving values 0 to 3.
	 */
	public static class ORDER_BY_POSITION implements Comparator<Tag> {
		private int type;

		public ORDER_BY_POSITION(Context context) {
			boolean tablet = Config.isTablet(context);
			boolean landscape = Config.isLandscape(context);
			if (tablet) type |= 2; 
			if (landscape) type |= 1; 
		}

		/**
		 * Keeps the high 16 bits and swaps the two low bytes, e.g. 0x00010203 becomes 0x00010302;
		 * -1 stays -1.
		 */
		private static int swap(int position) {
			int ret = (position >> 16) << 16;
			int x = (position & 0xFF) << 8;
			ret |= x;
			int y = ((position >> 8) & 0xFF);
			ret |= y;
			return ret;
		}

		/**
		 * High 16 bits as a signed short, e.g. 0x00020005 gives 2; -1 gives -1, so an unset
		 * position stays unset.
		 */
		private static int left(int position) {
			return (short) (position >> 16);
		}

		/**
		 * Low 16 bits as a signed short, e.g. 0x00020005 gives 5.
		 */
		private static int right(int position) {
			return (short) position;
		}

		/**
		 * Phone portrait uses the high half, phone landscape the low half, tablet portrait the
		 * whole value and tablet landscape the byte-swapped value.
		 */
		private int position(Tag tag) {
			int ret = -1;
			switch (type) {
			case 0:
				ret = left(tag.position);
				break;
			case 1:
				ret = right(tag.position);
				break;
			case 2:
				ret = tag.position;
				break;
			case 3:
				ret = swap(tag.position);
				break;
			}

			return ret;
		}

		@Override
		public int compare(Tag lhs, Tag rhs) {
			// Nulls sort last, as in the other comparators.
			if (lhs == null || rhs == null) {
				return (lhs == null && rhs == null) ? 0 : (rhs != null ? 1 : -1);
			}
			if (lhs.id == rhs.id) {
				return 0;
			}

			int lhsPosition = position(lhs);
			int rhsPosition = position(rhs);
			// -1 means no position for this layout: positioned tags come first in ascending order,
			// and tags with no position fall through to _position and then to name order.
			if (lhsPosition != -1 && rhsPosition != -1) {
				if (lhsPosition != rhsPosition) {
					return lhsPosition - rhsPosition;
				}
			} else {
				if (lhsPosition != -1) {
					return -1;
				} else if (rhsPosition != -1) {
					return 1;
				}
			}

			return (lhs._position != rhs._position) ? (lhs._position - rhs._position) :
				ORDER_BY_NAME.compare(lhs, rhs);
		}
	}

	/**
	 * Package-private, so outside this package tags come from makeTag or CREATOR.
	 */
	Tag() {
	}

	@Override
	public boolean equals(Object obj) {
		// Equality is by id only, so a rebuilt tag matches its earlier copy in lists.
		return obj instanceof Tag && ((Tag) obj).id == id;
	}

	// Parcelable
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// flow and _position are not written; createFromParcel must read the fields in this same
		// order.
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeInt(count);
		dest.writeInt(newCount);
		dest.writeInt(weight);
		dest.writeInt(position);
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeInt(topIdx);
		dest.writeInt(lastIdx);
	}

	public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {
		@Override
		public Tag createFromParcel(Parcel source) {
			Tag tag = new Tag();
			tag.id = source.readInt();
			tag.name = source.readString();
			tag.count = source.readInt();
			tag.newCount = source.readInt();
			tag.weight = source.readInt();
			tag.position = source.readInt();
			tag.width = source.readInt();
			tag.height = source.readInt();
			// flow is not parceled, so a restored tag starts with an empty preview list.
			tag.flow = new ArrayList<News>();
			tag.topIdx = source.readInt();
			tag.lastIdx = source.readInt();
			return tag;
		}

		@Override
		public Tag[] newArray(int size) {
			return new Tag[size];
		}
	};

	@Override
	public String toString() {
		return name;
	}

	// strings
	private static final int[] NAME_IDS = {
		R.string.tag_latest_news,
		R.string.tag_scan,
		R.string.tag_saved_news,
		R.string.tag_breaking_news,
		0,
		R.string.tag_selected_news,
		R.string.tag_most_rated,
		0,
		R.string.tag_gallery,
		R.string.tag_videos,
		0,
		R.string.tag_facebook,
		R.string.tag_twitter,
		R.string.tag_linkedin,
		R.string.tag_one_feed,
		R.string.tag_digest,
		R.string.tag_profile
	};
}
