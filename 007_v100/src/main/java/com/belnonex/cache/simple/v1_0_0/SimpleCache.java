package com.belnonex.cache.simple.v1_0_0;

import com.belnonex.cache.api.v1_0_0.Cache;
import com.belnonex.timedref.v1_0_0.TimedReference;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A simple in-memory object cache. Keys are weakly referenced, values
 * expire once their time to live has passed.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class SimpleCache<K, V> implements Cache<K, V> {
	
	private Map<K, TimedReference<V>> refMap = 
		new WeakHashMap<K, TimedReference<V>>();
	
	private int timeToLive = 1000;

	public int getTimeToLive() {
		return timeToLive;
	}

	public SimpleCache<K, V> setTimeToLive(int timeToLive) {
		this.timeToLive = timeToLive;
		return this;
	}

	@Override
	public V get(K key) {
		
		TimedReference<V> r = refMap.get(key);
		
		if (r == null) {
			return null;
		}
		
		if (r.isExpired()) {
			// Expired entries are dropped only when read or when their key is collected.
			refMap.remove(key);
			return null;
		}
		return r.getObject();
	}

	@Override
	public void put(K key, V value) {
		
		if (value == null) {
			// A null value is stored as a null reference, which get treats as a missing key.
			refMap.put(key, null);
			return;
		}
		
		// Each entry keeps the time to live current at put.
		TimedReference<V> r = new TimedReference<V>(value, timeToLive);
		refMap.put(key, r);
	}

	@Override
	public V remove(K key) {
		
		TimedReference<V> r = refMap.remove(key);
		
		if (r == null) {
			return null;
		}
		
		return r.getObject();
	}


	@Override
	public void clear() {
		refMap.clear();
	}

}
