/*
 * Processes each published slot by running its execution with a null argument and completing the
 * promise with the result or the thrown exception. It then makes the owning chain publish any
 * queued slots.
 */
package com.belnonex.async.v1_0_0.impl;

import com.lmax.disruptor.EventHandler;
import com.belnonex.async.v1_0_0.AsyncContext;
import com.belnonex.async.v1_0_0.AsyncExecution;
import com.belnonex.async.v1_0_0.disruptor.FullExecutionInfo;

public class FullExecutionInfoEventHandler implements EventHandler<FullExecutionInfo<?>> {

	private static FullExecutionInfoEventHandler instance = null;

	public static final synchronized FullExecutionInfoEventHandler getInstance() {
		if (instance == null) {
			instance = new FullExecutionInfoEventHandler();
		}
		return instance;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void onEvent(FullExecutionInfo<?> event, long sequence, boolean endOfBatch) throws Exception {
		AsyncExecution<?> exec = event.getExecution();
		AsyncPromiseImpl<Object> promise = (AsyncPromiseImpl<Object>) event.getPromise();
		AsyncContext context = event.getContext();
		// Values are read out first so they remain usable once the slot is cleared.
		event.clear();
		try {
			Object result = ((AsyncExecution) exec).execute(null);
			promise.setResult(result);
			promise.done();
		} catch (Exception e) {
			promise.setException(e);
			promise.done();
		} finally {
			// Runs even when execution throws, so queued slots still get published.
			AsyncChainImpl chain = (AsyncChainImpl) context.getChain();
			chain.invokeNext();
		}

	}

}
