/*
 * Serves social feeds for three fixed negative tag ids and stores their enabled flag under the
 * "social" preference key. getFlow creates one Impl per tag id on first use and caches it in
 * IMPLS. It then rewrites each returned news id into the 01-top-bits range and records the item
 * count on the tag. The static m_currentId holds the id of the last tag requested, which
 * getDefaultImage falls back to.
 */
package com.solvarex.sportsrep.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;
import android.util.SparseArray;

import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Tag;

import java.util.ArrayList;

public final class SocialPlugins {
	public interface Impl {
		ArrayList<News> getFlow(Context context, int count) throws Exception;
	}

	/**
	 * These are the only ids that getTags builds and that isTag accepts. -1013 is accepted but
	 * getFlow throws for it.
	 */
	private static final int[] TAG_IDS = new int[] { -1011, -1012, -1013 };
	private static final int TEST_PROV_ID = 999;
	private static final SparseArray<Impl> IMPLS = new SparseArray<Impl>();

	/**
	 * Set by each getFlow call, even when that call then throws. getDefaultImage reads it when
	 * given -1.
	 */
	private static int m_currentId;

	private SocialPlugins() {
	}

	public static void setEnabled(Context context, boolean state) {
		SharedPreferences sps = Preferences.getSharedPreferences(context);
		SharedPreferences.Editor editor = sps.edit();
		editor.putBoolean("social", state);
		editor.apply();
	}

	public static boolean isEnabled(Context context) {
		SharedPreferences sps = Preferences.getSharedPreferences(context);
		return sps.getBoolean("social", false);
	}

	public static boolean isTag(int id) {
		return id == -1011 || id == -1012 || id == -1013;
	}

	public static boolean isNews(int id) {
		return isNewsId(id);
	}

	public static boolean isProvider(int id) {
		return id == TEST_PROV_ID;
	}

	public static ArrayList<Tag> getTags(Context context) {
		ArrayList<Tag> tags = new ArrayList<Tag>();

		for (int id : TAG_IDS) {
			Tag tag = Tag.makeTag(context, id, null, null);
			tags.add(tag);
		}

		return tags;
	}

	/**
	 * The same title and share link always give the same id. A hash of 0xFFFFFFFF becomes
	 * 0x3FFFFFFF | 0x40000000 = 0x7FFFFFFF.
	 */
	private static int computeNewsId(News news) {
		// Bit 31 cleared and bit 30 set to mark social news ids
		int id = (news.title + "|" + news.shareLink).hashCode();
		if (id == 0) {
			++id;
		}
		return (id & 0x3fffffff) | 0x40000000;
	}

	private static boolean isNewsId(int id) {
		return (id & ~0x3fffffff) == 0x40000000;
	}

	/**
	 * Id -1011 builds a FacebookSocialPlugin and -1012 a TwitterSocialPlugin. -1013 and any other
	 * id throw before anything is cached. Exceptions from the plugin's own getFlow propagate
	 * unchanged.
	 */
	public static ArrayList<News> getFlow(Context context, Tag tag, int count) throws Exception {
		ArrayList<News> rv;

		m_currentId = tag.id;

		Impl impl = IMPLS.get(tag.id);
		if (impl == null) {
			switch (tag.id) {
			case -1011:
				impl = new FacebookSocialPlugin();
				break;
			case -1012:
				impl = new TwitterSocialPlugin();
				break;
			case -1013:
				throw new RuntimeException("Not implemented");
			default:
				throw new IllegalArgumentException("Unknown social plugin type: " + tag.id);
			}
			IMPLS.put(tag.id, impl);
		}

		rv = impl.getFlow(context, count);

		for (News news : rv) {
			news.id = computeNewsId(news);
		}

		// The tag's count becomes the number of items in this batch only.
		tag.count = rv.size();

		return rv;
	}

	public static String getDefaultImage(int tagId) {
		if (tagId == -1) {
			tagId = m_currentId;
		}
		// The negated tag id is used as the file name, so tag -1012 gives "1012.png".
		return "http://cdn.example/binaries/images/" + -tagId + ".png";
	}
}
