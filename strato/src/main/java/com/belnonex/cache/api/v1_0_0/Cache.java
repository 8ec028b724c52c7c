/*
 * A generic key-to-value cache: lookup, insert, single removal and clearing.
 */
package com.belnonex.cache.api.v1_0_0;

public interface Cache<K, V> {

	V get(K key);

	void put(K key, V value);

	V remove(K key);

	void clear();
}
