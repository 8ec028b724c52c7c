/*
 * Fans cache operations out over an ordered list of stores, skipping null entries and printing
 * rather than propagating any exception a store throws. Reads return the first non-null value,
 * while writes, removals and purges reach every store.
 */
package com.belnonex.ncache.v2_6_5.store;

import com.belnonex.ncache.v2_6_5.store.fifo.FIFODataStore;

import java.util.ArrayList;
import java.util.List;

/**
 * DataStores in chain.
 * 
 */
public class DataStoreChain {

	private static DataStoreChain defaultChain;

	/**
	 * Lazily builds a shared chain with one default-capacity FIFO store; synchronized so
	 * concurrent first calls create just one chain.
	 */
	public static synchronized DataStoreChain getDefaultChain() {
		if (defaultChain == null) {

			defaultChain = new DataStoreChain().addStore(FIFODataStore.newInstance());
		}
		return defaultChain;
	}

	public DataStoreChain addStore(DataStore dataStore) {
		storeList.add(dataStore);
		return this;
	}

	public static synchronized void setDefaultChain(DataStoreChain defaultChain) {
		DataStoreChain.defaultChain = defaultChain;
	}

	private List<DataStore> storeList = new ArrayList<DataStore>();

	/**
	 * Returns the live backing list, so callers can add or remove stores directly.
	 */
	public List<DataStore> getStoreList() {
		return storeList;
	}

	public Object get(Object key) {
		for (DataStore store : storeList) {
			if (store == null) {
				continue;
			}

			Object value = null;
			try {
				// A store that throws or returns null counts as a miss, and lookup falls through
				// to the next store.
				value = store.get(key);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	public void update(Object key, Object value) {
		for (DataStore store : storeList) {
			if (store == null) {
				continue;
			}
			try {
				store.put(key, value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void remove(Object key) {
		for (DataStore store : storeList) {
			if (store == null) {
				continue;
			}
			try {
				store.remove(key);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void purge() {

		for (DataStore store : storeList) {
			if (store == null) {
				continue;
			}
			try {
				store.purge();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
