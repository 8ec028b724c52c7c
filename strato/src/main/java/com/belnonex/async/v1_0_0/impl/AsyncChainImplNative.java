/*
 * Runs each execution directly on the thread pool owned by the shared event handler, skipping the
 * ring buffer, and completes the promise with the result or the caught exception. The pool is
 * fetched once into a static field when the class loads; each instance has its own context with a
 * back-reference to that instance.
 */
package com.belnonex.async.v1_0_0.impl;

import com.belnonex.async.v1_0_0.AsyncChain;
import com.belnonex.async.v1_0_0.AsyncExecution;
import com.belnonex.async.v1_0_0.AsyncPromise;

import java.util.concurrent.ExecutorService;

public class AsyncChainImplNative implements AsyncChain {

	private static ExecutorService threadPool;
	private AsyncContextImpl context = new AsyncContextImpl();
	static {
		initThreadPool();
	}
	public AsyncChainImplNative() {
		context.setChain(this);
	}
	private static synchronized void initThreadPool() {
		if( threadPool == null) {
			threadPool = FullExecutionInfoEventHandler.getInstance().getThreadPool();
		}
	}
	@Override
	public AsyncContextImpl getContext() {
		return context;
	}
	@Override
	public <T> AsyncPromise<T> execute(AsyncExecution<T> execution) {
		AsyncPromiseImpl<T> promise = new AsyncPromiseImpl<T>();
		threadPool.execute( new Runnable() {
			@Override
			public void run() {
				try {
					T result = execution.execute( context);
					// The result is stored before done() so that callbacks fired by done() can
					// read it.
					promise.setResult( result);
					promise.done();
				}
				catch(Exception e) {
					promise.setException( e);
					promise.done();
				}
			}
		});
		return promise;
	}

}
