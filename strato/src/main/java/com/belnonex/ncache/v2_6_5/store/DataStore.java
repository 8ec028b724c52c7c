/*
 * Key-value storage contract for one cache tier: lookup, write, delete, clear.
 */
package com.belnonex.ncache.v2_6_5.store;

public interface DataStore {

	public Object get(Object key);

	public void put(Object key, Object data);

	public void remove(Object key);

	public void purge();
}
