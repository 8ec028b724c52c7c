/*
 * Runs executions asynchronously; create() returns a chain whose new context points back to it.
 */
package com.belnonex.async.v1_0_0;

import com.belnonex.async.v1_0_0.impl.AsyncChainImpl;
import com.belnonex.async.v1_0_0.impl.AsyncContextImpl;

public interface AsyncChain {
	<T> AsyncPromise<T> execute(AsyncExecution<T> one);

	AsyncContextImpl getContext();

	public static AsyncChain create() {
		return new AsyncChainImpl();
	}

}
