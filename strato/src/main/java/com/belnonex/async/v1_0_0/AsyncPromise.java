/*
 * Handle for a value produced asynchronously: callers read the result or register success,
 * exception and finally callbacks, and each registration returns the same promise so calls can be
 * chained. wrap and wrapException build promises that are already complete, so a matching callback
 * runs at once on the calling thread and the other kind is ignored. Exceptions thrown by callbacks
 * are printed and swallowed in these wrappers.
 */
package com.belnonex.async.v1_0_0;

public interface AsyncPromise<T> {

	public T getResult();
	
	public void setResult( T result );
	
	public boolean isDone();
	
	public void done();
	public void finale();
	
	public AsyncPromise<T> whenDone( DoneCallback<T> callback);
	public AsyncPromise<T> whenException( DoneCallback<Exception> exceptionCallback);
	public AsyncPromise<T> whenFinally( DoneCallback<Void> callback);
	
	public static interface DoneCallback<T> {
		/**
		 * May throw; the implementations shown print the exception and carry on with the next
		 * step.
		 */
		public void callback( T target ) throws Exception;
	}
	
	public static <TT> AsyncPromise<TT> wrap( TT target ) {
		return new WRAP<>( target);
	}
	
	public static <TT> AsyncPromise<TT> wrapException( Exception e) {
		return new WRAP_EX<>( e);
	}
	
	/**
	 * Completed success promise whose result is fixed at construction, so setResult, done and
	 * finale have no effect.
	 */
	static class WRAP<TT> implements AsyncPromise<TT> {
		
		private TT target;
		private WRAP( TT target) {
			this.target = target;
		}

		@Override
		public TT getResult() {
			return target;
		}

		@Override
		public void setResult(TT result) {
		}

		@Override
		public boolean isDone() {
			return true;
		}

		@Override
		public void done() {
		}


		@Override
		public AsyncPromise<TT> whenDone(DoneCallback<TT> callback) {
			try {
				callback.callback( target);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			return this;
		}

		@Override
		public AsyncPromise<TT> whenException(DoneCallback<Exception> exceptionCallback) {
			return this;
		}

		@Override
		public AsyncPromise<TT> whenFinally(DoneCallback<Void> callback) {
			// Finally callbacks always receive null, matching their Void type.
			try {
				callback.callback( null);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			return this;
		}

		@Override
		public void finale() {
			
		}
	}
	
	/**
	 * Completed failure promise: getResult gives null, and only exception and finally callbacks
	 * run.
	 */
	static class WRAP_EX<TT> implements AsyncPromise<TT> {
		
		private Exception ex;
		private WRAP_EX( Exception ex) {
			this.ex = ex;
		}

		@Override
		public TT getResult() {
			return null;
		}

		@Override
		public void setResult(TT result) {
		}

		@Override
		public boolean isDone() {
			return true;
		}

		@Override
		public void done() {
		}


		@Override
		public AsyncPromise<TT> whenDone(DoneCallback<TT> callback) {
			return this;
		}

		@Override
		public AsyncPromise<TT> whenException(DoneCallback<Exception> exceptionCallback) {
			try {
				exceptionCallback.callback( ex);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			return this;
		}

		@Override
		public AsyncPromise<TT> whenFinally(DoneCallback<Void> callback) {
			try {
				callback.callback( null);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			return this;
		}

		@Override
		public void finale() {
			
		}
		
	}
}
