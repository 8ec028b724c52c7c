/*
 * Stores each value with a timestamp in a concurrent map and treats an entry as expired once more
 * than cacheTTL milliseconds have passed since that time. Every instance registers itself in a
 * static list at construction, and one static Timer walks that list every 60 seconds to drop
 * expired entries. get() also removes an expired entry it meets, while hasKey() and remove() just
 * report it as absent. renew() restarts an entry's clock.
 */
package com.belnonex.cache.simple.v1_0_0;

import com.belnonex.cache.api.v1_0_0.Cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A very basic linear cache (without rolling)
 */
public class SimpleCache<K, V> implements Cache<K, V> {

	/**
	 * The map is concurrent because the eviction timer thread reads and removes entries alongside
	 * callers.
	 */
	private Map<K, ObjectWithTime<V>> map = new ConcurrentHashMap<K, ObjectWithTime<V>>();

	/**
	 * 1 minute by default
	 */
	private long cacheTTL = 60 * 1000;

	public SimpleCache() {

		// Registration lets the shared eviction timer sweep this cache.
		SimpleCache.cacheInstances.add(this);
	}

	public long getCacheTTL() {

		return this.cacheTTL;
	}

	/**
	 * default = 60 seconds
	 */
	public SimpleCache<K, V> setCacheTTL(long cacheTTL) {

		this.cacheTTL = cacheTTL;
		return this;
	}

	/**
	 * @param cacheTTL
	 */
	public SimpleCache<K, V> setTimeToLive(int cacheTTL) {

		return this.setCacheTTL(cacheTTL);
	}

	public SimpleCache<K, V> setTimeToLive(long cacheTTL) {

		return this.setCacheTTL(cacheTTL);
	}

	public boolean hasKey(String key) {

		ObjectWithTime<V> ot = this.map.get(key);
		if (ot == null) {
			return false;
		}
		if (this.isExpired(ot)) {
			// keep it in the map...
			return false;
		}
		return true;
	}

	@Override
	public void clear() {

		this.map.clear();
	}

	@Override
	public V get(K key) {

		ObjectWithTime<V> ot = this.map.get(key);
		if (ot == null) {
			return null;
		}
		if (this.isExpired(ot)) {
			// The two-argument remove deletes only if the entry is still this wrapper, so a fresh
			// put by another thread in between is kept.
			this.map.remove(key, ot);
			return null;
		}
		return ot.getObject();
	}

	public Map<K, V> snapshot() {

		Map<K, V> snapshot = new HashMap<K, V>();
		Map<K, ObjectWithTime<V>> clone = new HashMap<K, ObjectWithTime<V>>();
		// Copying first gives a stable view to iterate while other threads change the map.
		clone.putAll(this.map);
		Iterator<Map.Entry<K, ObjectWithTime<V>>> iter = clone.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<K, ObjectWithTime<V>> entry = iter.next();
			K key = entry.getKey();
			ObjectWithTime<V> ot = entry.getValue();
			if (ot == null || this.isExpired(ot)) {
				continue;
			}
			snapshot.put(key, ot.getObject());
		}
		return snapshot;
	}

	@Override
	public void put(K key, V value) {

		ObjectWithTime<V> ot = new ObjectWithTime<V>(value);
		this.map.put(key, ot);
	}

	@Override
	public V remove(K key) {

		ObjectWithTime<V> ot = this.map.remove(key);
		if (ot == null) {
			return null;
		}
		// The expired entry is already removed, but the caller gets null as if it were absent.
		if (this.isExpired(ot)) {
			return null;
		}
		return ot.getObject();
	}

	/**
	 * resets the timestamp of an existing entry
	 */
	public void renew(K key) {

		ObjectWithTime<V> ot = this.map.get(key);
		if (ot == null) {
			return;
		}
		// The wrapper is updated in place: the value stays the same and the TTL counts from now.
		// Missing keys are ignored.
		ot.time = System.currentTimeMillis();
	}

	private boolean isExpired(ObjectWithTime<?> ot) {

		// With a TTL of 60000 and an entry stored at t=1000, the entry is still valid at t=61000
		// (the difference is not greater) and expired at t=61001.
		if (System.currentTimeMillis() - ot.getTime() > this.cacheTTL) {
			return true;
		}
		return false;
	}

	private static class ObjectWithTime<V> {

		private V object;
		private long time;

		/**
		 * @param object
		 */
		public ObjectWithTime(V object) {

			this.object = object;
			this.time = System.currentTimeMillis();
		}

		/**
		 * @return the object
		 */
		public V getObject() {

			return this.object;
		}

		/**
		 * @return the time
		 */
		public long getTime() {

			return this.time;
		}
	}

	/**
	 * A Timer built with the no-argument constructor runs on a non-daemon thread.
	 */
	private static Timer evictTimer = new Timer();

	private static List<SimpleCache<?, ?>> cacheInstances = Collections.synchronizedList(new ArrayList<SimpleCache<?, ?>>());
	static {
		long interval = 60 * 1000;
		// The first run comes after 60 s and then repeats every 60 s, whatever each cache's TTL
		// is. An expired entry can stay in a map for up to about a minute unless get() removes it
		// first.
		SimpleCache.evictTimer.schedule(new TimerTask() {

			@Override
			public void run() {

				List<SimpleCache<?, ?>> list = new ArrayList<SimpleCache<?, ?>>(
						SimpleCache.cacheInstances);
				for (SimpleCache<?, ?> cache : list) {
					// Removal uses remove(key, ot), so an entry replaced since this copy was taken
					// survives.
					Map<?, ?> innerMap = new HashMap<>(cache.map);
					for (Map.Entry<?, ?> entry : innerMap.entrySet()) {
						Object value = entry.getValue();
						ObjectWithTime<?> ot = (ObjectWithTime<?>) value;
						if (cache.isExpired(ot)) {
							cache.map.remove(entry.getKey(), ot);
						}
					}
				}
			}
		}, interval, interval);
	}

}
