/*
 * Work run on a pool thread; its return value becomes the promise result, and a thrown exception
 * becomes the promise's exception.
 */
package com.belnonex.async.v1_0_0;

public interface AsyncExecution<T> {

	public T execute( AsyncContext context );
	
}
