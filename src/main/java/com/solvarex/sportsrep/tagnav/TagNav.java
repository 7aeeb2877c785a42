package com.solvarex.sportsrep.tagnav;

import android.content.Context;
import android.ext.util.Log;

import com.solvarex.sportsrep.accounts.Account;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Tag;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The reading profile. Each news read, rated or shared adds weight to its tags, while older
 * weights slowly fade. The profile scores news, gives the user's top tags, goes to the server
 * with "by interest" requests and follows the user's account.
 */
public final class TagNav {

	private static final String FILE_NAME = "tagnav.dat";

	// Reads needed before the profile is used
	private static final int TRAINING_SIZE = 50;

	private static final float READ_WEIGHT = 1f;
	private static final float RATE_WEIGHT = 2f;
	private static final float SHARE_WEIGHT = 3f;

	// Each event fades the older weights a little; the lightest tags are dropped
	private static final float DECAY = 0.99f;
	private static final float MIN_WEIGHT = 0.01f;
	private static final int MAX_TAGS = 200;

	private static Profile m_profile;
	private static int m_nbRead, m_nbRate, m_nbShare;

	private TagNav() {
	}

	/**
	 * The profile is on when the server config maps the profile feed (Tag.PROFILE).
	 */
	public static boolean isEnabled(Context context) {
		return API.getTagId(Tag.PROFILE) != 0;
	}

	public static boolean isTrained(Context context) {
		return getNbRead(context) >= TRAINING_SIZE;
	}

	public static synchronized void read(Context context, News news) {
		ensureLoaded(context);
		learn(news, READ_WEIGHT);
		m_nbRead++;
		save(context);
	}

	public static synchronized void rate(Context context, News news) {
		ensureLoaded(context);
		learn(news, RATE_WEIGHT);
		m_nbRate++;
		save(context);
	}

	public static synchronized void share(Context context, News news) {
		ensureLoaded(context);
		learn(news, SHARE_WEIGHT);
		m_nbShare++;
		save(context);
	}

	public static synchronized int getNbRead(Context context) {
		ensureLoaded(context);
		return m_nbRead;
	}

	public static synchronized int getNbRate(Context context) {
		ensureLoaded(context);
		return m_nbRate;
	}

	public static synchronized int getNbShare(Context context) {
		ensureLoaded(context);
		return m_nbShare;
	}

	/**
	 * A copy, safe to write out on another thread.
	 */
	public static synchronized Profile getProfile(Context context) {
		ensureLoaded(context);
		return new Profile(m_profile);
	}

	/**
	 * From 0 (no known tag) to 1: each tag of the news counts by its weight against the top weight.
	 */
	public static synchronized double getScore(Context context, News news) {
		ensureLoaded(context);
		float top = m_profile.getTopWeight();
		if (top <= 0 || news == null || news.tags == null) return 0;
		double miss = 1;
		for (Tag tag : news.tags) {
			if (tag != null) miss *= 1 - m_profile.getWeight(tag.id) / top;
		}
		return 1 - miss;
	}

	/**
	 * The max heaviest tags, heaviest first; Tag.weight goes from 1 to 100.
	 */
	public static synchronized ArrayList<Tag> getTags(Context context, int max) {
		ensureLoaded(context);
		ArrayList<Tag> tags = new ArrayList<Tag>();
		float top = m_profile.getTopWeight();
		for (Profile.Entry entry : m_profile.getEntries()) {
			if (tags.size() >= max) break;
			Tag tag = Tag.makeTag(context, entry.id, entry.name, null);
			tag.weight = Math.max(1, Math.round(100 * entry.weight / top));
			tags.add(tag);
		}
		Collections.sort(tags, Tag.ORDER_BY_WEIGHT);
		return tags;
	}

	/**
	 * Reads every news of the flow, as the user would; returns the time taken in ms.
	 */
	public static synchronized long train(Context context, ArrayList<News> flow) {
		long start = System.currentTimeMillis();
		ensureLoaded(context);
		for (News news : flow) {
			if (news != null) {
				learn(news, READ_WEIGHT);
				m_nbRead++;
			}
		}
		save(context);
		return System.currentTimeMillis() - start;
	}

	public static synchronized String dump(Context context) {
		ensureLoaded(context);
		StringBuilder dump = new StringBuilder();
		dump.append("Read: ").append(m_nbRead).append(", rated: ").append(m_nbRate).append(", shared: ").append(m_nbShare).append('\n');
		for (Profile.Entry entry : m_profile.getEntries()) {
			dump.append(String.format("\n%s (%d): %.3f", entry.name, entry.id, entry.weight));
		}
		return dump.toString();
	}

	public static synchronized void clearProfile(Context context) {
		m_profile = new Profile();
		m_nbRead = m_nbRate = m_nbShare = 0;
		context.deleteFile(FILE_NAME);
	}

	/**
	 * Takes in the profile the server holds for the account. On connection both profiles are
	 * merged (the higher weight and counts win); on a later sync the server's replaces the local
	 * one when it has more reads, e.g. from another device.
	 */
	public static synchronized void syncAccount(Context context, Account account, boolean connect) {
		ensureLoaded(context);
		if (account == null || account.profileData == null || account.profileData.length == 0) return;
		Profile remote;
		int[] counters = new int[3];
		try {
			remote = Database.load(new ByteArrayInputStream(account.profileData), counters);
		} catch (Exception e) {
			Log.e(e);
			return;
		}
		if (connect) {
			for (Profile.Entry entry : remote.getEntries()) {
				if (entry.weight > m_profile.getWeight(entry.id)) m_profile.put(entry.id, entry.name, entry.weight);
			}
			m_nbRead = Math.max(m_nbRead, Math.max(counters[0], account.nbRead));
			m_nbRate = Math.max(m_nbRate, Math.max(counters[1], account.nbRate));
			m_nbShare = Math.max(m_nbShare, Math.max(counters[2], account.nbShare));
		} else if (counters[0] > m_nbRead) {
			m_profile = remote;
			m_nbRead = counters[0];
			m_nbRate = Math.max(m_nbRate, counters[1]);
			m_nbShare = Math.max(m_nbShare, counters[2]);
		} else {
			return;
		}
		save(context);
	}

	private static void learn(News news, float weight) {
		m_profile.decay(DECAY, MIN_WEIGHT, MAX_TAGS);
		if (news.tags != null) {
			for (Tag tag : news.tags) {
				if (tag != null && tag.id > 0) m_profile.add(tag.id, tag.name, weight);
			}
		}
	}

	private static void ensureLoaded(Context context) {
		if (m_profile != null) return;
		int[] counters = new int[3];
		try {
			InputStream in = context.openFileInput(FILE_NAME);
			try {
				m_profile = Database.load(in, counters);
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			m_profile = new Profile();
		} catch (Exception e) {
			Log.e(e);
			m_profile = new Profile();
			counters = new int[3];
		}
		m_nbRead = counters[0];
		m_nbRate = counters[1];
		m_nbShare = counters[2];
	}

	private static void save(Context context) {
		try {
			OutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
			try {
				Database.save(out, m_profile, m_nbRead, m_nbRate, m_nbShare);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.e(e);
		}
	}
}
