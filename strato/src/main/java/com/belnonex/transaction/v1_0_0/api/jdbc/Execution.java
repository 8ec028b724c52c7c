/*
 * Callback with a result, run inside a transaction by the manager's static helpers.
 */
package com.belnonex.transaction.v1_0_0.api.jdbc;

public interface Execution<T> {

	T execute();

}
