/*
 * Mutable slot object preallocated in each ring buffer and reused for every event published at
 * that position. The chain fills it before publishing, and the event handler reads it and then
 * clears it.
 */
package com.belnonex.async.v1_0_0.disruptor;

import com.belnonex.async.v1_0_0.AsyncContext;
import com.belnonex.async.v1_0_0.AsyncExecution;
import com.belnonex.async.v1_0_0.impl.AsyncPromiseImpl;

import java.io.Serializable;

public class FullExecutionInfo<T> implements Serializable {

	private static final long serialVersionUID = -3481747493264139875L;
	
	private AsyncExecution<T> execution;
	private AsyncPromiseImpl<T> promise;
	private AsyncContext context;
	public AsyncExecution<T> getExecution() {
		return execution;
	}
	public void setExecution(AsyncExecution<T> execution) {
		this.execution = execution;
	}
	public AsyncPromiseImpl<T> getPromise() {
		return promise;
	}
	public void setPromise(AsyncPromiseImpl<T> promise) {
		this.promise = promise;
	}
	public AsyncContext getContext() {
		return context;
	}
	public void setContext(AsyncContext context) {
		this.context = context;
	}
	
	/**
	 * Dropping the references lets the execution, promise and context be collected while the slot
	 * waits to be reused.
	 */
	public void clear() {
		this.promise = null;
		this.execution = null;
		this.context = null;
	}

}
