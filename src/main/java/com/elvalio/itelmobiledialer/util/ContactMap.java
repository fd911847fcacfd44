package com.elvalio.itelmobiledialer.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Number-to-name map of the address book, shared between the contact sync thread and the
 * screens. Names may be null (a number without a name). keys() returns a copy, so callers may
 * iterate it while the map changes.
 */
public class ContactMap<K, V> {
	private final Map<K, V> map = new HashMap<K, V>();

	public synchronized V put(K key, V value) {
		return map.put(key, value);
	}

	public synchronized V get(K key) {
		return map.get(key);
	}

	public synchronized V remove(K key) {
		return map.remove(key);
	}

	public synchronized Set<K> keys() {
		return new HashSet<K>(map.keySet());
	}
}
