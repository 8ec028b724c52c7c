package com.belnonex.ncache.v2_6_5.pool;

public interface ThreadPool {

	/**
	 * Queues a reload for the key; callers check getPendingLoader first.
	 */
	public void invokeLater(Object key, LoaderRunnable<?> loaderRunnable);

	/**
	 * Get pending {@link LoaderRunnable}.
	 * <p>
	 * This method is called before {@link #invokeLater(Object, LoaderRunnable)} to determine is it necessary to
	 * invoke again.
	 */
	public LoaderRunnable<?> getPendingLoader(Object key);
}
