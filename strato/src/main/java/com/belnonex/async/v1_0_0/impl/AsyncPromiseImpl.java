/*
 * Mutable promise completed by a worker thread: the worker stores a result or an exception, then
 * calls done(), which runs either the success or the exception callbacks, followed by the finally
 * callbacks. Callbacks registered before completion are queued in three lists, and those
 * registered afterwards run at once on the registering thread. Registration and completion share
 * the instance lock, so a callback is either queued before done() drains the lists or sees done
 * set and runs immediately.
 */
package com.belnonex.async.v1_0_0.impl;

import com.belnonex.async.v1_0_0.AsyncPromise;

import java.util.ArrayList;
import java.util.List;

public class AsyncPromiseImpl<T> implements AsyncPromise<T> {

	private T result;
	private Exception exception;
	private boolean done;
	
	public AsyncPromiseImpl() {
		done = false;
	}
	@Override
	public T getResult() {
		return result;
	}
	
	public Exception getException() {
		return exception;
	}
	public void setException(Exception exception) {
		this.exception = exception;
	}
	@Override
	public void setResult(T result) {
		this.result = result;
	}

	@Override
	public boolean isDone() {
		return this.done;
	}

	@Override
	public synchronized void done() {
		this.done = true;
		// A non-null exception selects the failure branch: only exception callbacks run, then
		// finally callbacks, and success callbacks are skipped.
		if( this.exception!=null) {
			for( DoneCallback<Exception> callback : exCallbacks) {
				try {
					callback.callback( this.exception);
				}
				catch(Exception e) {
					// An exception from a callback is printed and swallowed so the remaining
					// callbacks still run.
					e.printStackTrace();
				}
			}
			finale();
			return;
		}
		for( DoneCallback<T> callback : callbacks) {
			try {
				callback.callback( result);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		finale();
	}
	private List<DoneCallback<T>> callbacks = new ArrayList<>();
	private List<DoneCallback<Exception>> exCallbacks = new ArrayList<>();
	private List<DoneCallback<Void>> finalCallbacks = new ArrayList<>();

	@Override
	public synchronized AsyncPromise<T> whenDone(DoneCallback<T> callback) {
		if( this.done && this.exception==null) {
			try {
				callback.callback( result);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		else {
			callbacks.add( callback);
		}
		return this;
	}

	@Override
	public synchronized AsyncPromise<T> whenException(DoneCallback<Exception> callback) {
		if( this.done && this.exception!=null) {
			try {
				callback.callback( this.exception);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		else {
			exCallbacks.add( callback);
		}
		return this;
	}
	@Override
	public synchronized AsyncPromise<T> whenFinally(DoneCallback<Void> callback) {
		if( this.done) {
			try {
				callback.callback( null);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		else {
			finalCallbacks.add( callback);
		}
		return this;
	}
	@Override
	public synchronized void finale() {
		for( DoneCallback<Void> cb : finalCallbacks) {
			try {
				cb.callback( null);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
}
