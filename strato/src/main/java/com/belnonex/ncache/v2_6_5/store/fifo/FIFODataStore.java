/*
 * Keeps entries in an insertion-ordered map and, on writes, drops the earliest-inserted entries
 * once the map holds more than its capacity. Trimming runs before the new entry goes in and only
 * on some writes, so the map can stay above capacity for a while.
 */
package com.belnonex.ncache.v2_6_5.store.fifo;

import com.belnonex.ncache.v2_6_5.store.DataStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

/**
 * Simple FIFO memory store.
 * 
 */
public class FIFODataStore implements DataStore {

	public static final int DEFAULT_CACHE_OBJECTS = 1000;

	private int capacity;

	private LinkedHashMap<Object, Object> map;

	public FIFODataStore(int capacity) {
		this.capacity = capacity;
		map = new LinkedHashMap<Object, Object>(capacity);
	}

	public static FIFODataStore newInstance(int capacity) {
		return new FIFODataStore(capacity);
	}

	public static FIFODataStore newInstance() {
		return newInstance(DEFAULT_CACHE_OBJECTS);
	}

	@Override
	public Object get(Object key) {
		return map.get(key);
	}

	@Override
	public void put(Object key, Object value) {
		tryShrink();
		map.put(key, value);
	}

	private void tryShrink() {
		// Example: capacity 1000 with 1003 entries gives overflow 3, so the first three keys in
		// insertion order are removed.
		int overflow = map.size() - capacity;
		if (overflow <= 0) {
			return;
		}

		Random r = new Random();
		int rr = r.nextInt(3);

		// trigger the shrink probabilistically in 2/3 of the time
		if (rr > 1) {
			return;
		}

		List<Object> keys = new ArrayList<Object>();
		// Keys are copied first because removing from the map while iterating its own key set
		// would throw ConcurrentModificationException.
		keys.addAll(map.keySet());
		int size = keys.size();

		// clean #overflow elements
		int loop = Math.min(overflow, size);
		for (int i = 0; i < loop; ++i) {
			Object key = keys.get(i);
			if (key != null) {
				map.remove(key);
			}
		}
	}

	/**
	 * @return the capacity
	 */
	public int getCapacity() {
		return capacity;
	}

	public FIFODataStore setCapacity(int capacity) {
		this.capacity = capacity;
		return this;
	}

	@Override
	public void remove(Object key) {
		map.remove(key);
	}

	@Override
	public void purge() {
		map.clear();
	}

}
