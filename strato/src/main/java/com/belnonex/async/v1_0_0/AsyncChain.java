/*
 * Submission point for asynchronous work: create() queues each execution through a ring buffer
 * before it reaches the shared thread pool, while createNative() submits straight to that pool.
 */
package com.belnonex.async.v1_0_0;

import com.belnonex.async.v1_0_0.impl.AsyncChainImpl;
import com.belnonex.async.v1_0_0.impl.AsyncChainImplNative;
import com.belnonex.async.v1_0_0.impl.AsyncContextImpl;

public interface AsyncChain {

	public <T> AsyncPromise<T> execute( AsyncExecution<T> execution );
	
	public AsyncContextImpl getContext();
	
	public static AsyncChain create() {
		return new AsyncChainImpl();
	}
	
	public static AsyncChain createNative() {
		return new AsyncChainImplNative();
	}
	
}
