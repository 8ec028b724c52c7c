/*
 * Single work handler shared by every disruptor: for each published slot it copies out the
 * execution, promise and context, clears the slot, and hands the work to a fixed thread pool, so
 * the disruptor thread only dispatches and never runs user code. The native chain uses the same
 * pool.
 */
package com.belnonex.async.v1_0_0.impl;

import com.lmax.disruptor.WorkHandler;
import com.belnonex.async.v1_0_0.AsyncContext;
import com.belnonex.async.v1_0_0.AsyncExecution;
import com.belnonex.async.v1_0_0.disruptor.FullExecutionInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FullExecutionInfoEventHandler implements WorkHandler<FullExecutionInfo<?>> {

	private static FullExecutionInfoEventHandler instance = null;
	private ExecutorService threadPool;
	public static final synchronized FullExecutionInfoEventHandler getInstance() {
		if( instance==null) {
			instance = new FullExecutionInfoEventHandler();
		}
		return instance;
	}
	private FullExecutionInfoEventHandler() {
		// get max number of threads
		String sMax = System.getProperty( "strato.async.executors", "128");
		// A non-numeric property value throws NumberFormatException here, inside getInstance().
		int max = Integer.valueOf( sMax);
		// At most max executions run at once; extra tasks wait in the pool's unbounded queue.
		threadPool = Executors.newFixedThreadPool( max);
	}
	public ExecutorService getThreadPool() {
		return threadPool;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onEvent(FullExecutionInfo<?> info) throws Exception {
		
		AsyncExecution<?> exec = null;
		AsyncPromiseImpl<Object> promise = null;
		AsyncContext context = null;
		try {
			exec = info.getExecution();
			promise = (AsyncPromiseImpl<Object>) info.getPromise();
			context = info.getContext();
		}
		finally {
			// Clearing in finally empties the reused slot even if a getter throws, so the slot
			// keeps no references after dispatch.
			info.clear();
		}
		
		final AsyncExecution<?> theExec = exec;
		final AsyncPromiseImpl<Object> thePromise = promise;
		final AsyncContext theContext = context;

		threadPool.execute( new Runnable() {
			
			@Override
			public void run() {
				try {
					Object result = theExec.execute( theContext);
					thePromise.setResult( result);
					thePromise.done();
				}
				catch(Exception e) {
					thePromise.setException( e);
					thePromise.done();
				}
			}
		});
	}

}
