package com.belnonex.webprinter.desktop.prelude.v1_0_0.util;

import com.belnonex.cache.simple.v1_0_0.SimpleCache;

/**
 * A SimpleCache whose entries expire after the cache TTL.
 */
public class XTimiCache<K, V> {

	private final SimpleCache<K, V> cache = new SimpleCache<K, V>();

	/**
	 * Typed by the assignment, as in {@code XTimiCache<String, Integer> c = new XTimiCache<>().setCacheTTL(ttl)}.
	 */
	@SuppressWarnings("unchecked")
	public <KK, VV> XTimiCache<KK, VV> setCacheTTL(long cacheTTL) {
		cache.setCacheTTL(cacheTTL);
		return (XTimiCache<KK, VV>) this;
	}

	public V get(K key) {
		return cache.get(key);
	}

	public void put(K key, V value) {
		cache.put(key, value);
	}
}
