package android.ext.util;

import java.util.ArrayList;

/**
 * Map that keeps its keys in insertion order and is read by index.
 */
public class ArrayMap<K, V> {
	
	private final ArrayList<K> m_keys = new ArrayList<K>();
	private final ArrayList<V> m_values = new ArrayList<V>();
	
	public ArrayMap() {
	}
	
	/**
	 * An existing key keeps its place and gets the new value; a new key goes last.
	 */
	public void put(K key, V value) {
		int index = m_keys.indexOf(key);
		if (index >= 0) {
			m_values.set(index, value);
		} else {
			m_keys.add(key);
			m_values.add(value);
		}
	}
	
	/**
	 * Inserts at index, or last when the map is shorter; an existing key is moved there.
	 */
	public void add(int index, K key, V value) {
		int old = m_keys.indexOf(key);
		if (old >= 0) {
			m_keys.remove(old);
			m_values.remove(old);
		}
		index = Math.min(index, m_keys.size());
		m_keys.add(index, key);
		m_values.add(index, value);
	}
	
	public K keyAt(int index) {
		return m_keys.get(index);
	}
	
	public V valueAt(int index) {
		return m_values.get(index);
	}
	
	public Iterable<K> keys() {
		return m_keys;
	}
	
	public Iterable<V> values() {
		return m_values;
	}
}
