/*
 * Keeps one entry per tag id in a hash map and hands them out as a list sorted by falling weight.
 * add accumulates weight, put replaces an entry, and decay scales every weight and trims the map
 * back to the heaviest entries. getEntries returns the stored Entry objects themselves, and decay
 * relies on this to change weights in place.
 */
package com.solvarex.sportsrep.tagnav;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The reading interests: a weight per tag id, with the tag's name.
 */
public class Profile {

	static final class Entry {
		int id;
		String name;
		float weight;

		Entry(int id, String name, float weight) {
			this.id = id;
			this.name = name;
			this.weight = weight;
		}
	}

	/**
	 * Arguments are swapped so larger weights sort first, e.g. 3.0 before 1.5.
	 */
	private static final Comparator<Entry> ORDER_BY_WEIGHT = new Comparator<Entry>() {
		@Override
		public int compare(Entry lhs, Entry rhs) {
			return Float.compare(rhs.weight, lhs.weight);
		}
	};

	private final HashMap<Integer, Entry> m_entries = new HashMap<Integer, Entry>();

	Profile() {
	}

	/**
	 * Builds fresh Entry objects through put, so changing a weight on the copy leaves the source
	 * unchanged.
	 */
	Profile(Profile profile) {
		for (Entry entry : profile.m_entries.values()) {
			put(entry.id, entry.name, entry.weight);
		}
	}

	int size() {
		return m_entries.size();
	}

	float getWeight(int id) {
		Entry entry = m_entries.get(id);
		return entry != null ? entry.weight : 0;
	}

	float getTopWeight() {
		// Starting from 0 means an empty profile, or one with no positive weight, reports 0.
		float top = 0;
		for (Entry entry : m_entries.values()) {
			top = Math.max(top, entry.weight);
		}
		return top;
	}

	void put(int id, String name, float weight) {
		m_entries.put(id, new Entry(id, name, weight));
	}

	void add(int id, String name, float weight) {
		Entry entry = m_entries.get(id);
		if (entry == null) {
			put(id, name, weight);
		} else {
			entry.weight += weight;
			// A null name keeps the name already stored.
			if (name != null) entry.name = name;
		}
	}

	/**
	 * Multiplies every weight by factor, then keeps the max heaviest entries above min.
	 */
	void decay(float factor, float min, int max) {
		ArrayList<Entry> entries = getEntries();
		// Entries come back in falling weight order, so once max is reached the lighter ones are
		// left out; e.g. with max 2 and scaled weights 5, 3 and 1, only 5 and 3 stay.
		m_entries.clear();
		for (Entry entry : entries) {
			entry.weight *= factor;
			if (entry.weight >= min && m_entries.size() < max) m_entries.put(entry.id, entry);
		}
	}

	/**
	 * Heaviest first.
	 */
	ArrayList<Entry> getEntries() {
		ArrayList<Entry> entries = new ArrayList<Entry>(m_entries.values());
		Collections.sort(entries, ORDER_BY_WEIGHT);
		return entries;
	}
}
