/*
 * Supplies a value on demand; load may throw any checked exception.
 */
package com.belnonex.ncache.v2_6_5;

public interface DataLoader<T> {

	T load() throws Exception;
}
