package com.belnonex.ncache.v2_6_5.pool;

import com.belnonex.ncache.v2_6_5.DataLoader;
import com.belnonex.ncache.v2_6_5.NCache;

/**
 * Generated when data need refresh. How it is implemented depends on the ThreadPool interface.
 * 
 * @param <T>
 *            Objects being cached
 */
public class LoaderRunnable<T> implements Runnable {

	private DataLoader<T> loader;
	private NCache<T> nCache;
	private Object key;
	private T oldCachedObject;

	public LoaderRunnable(Object key, T oldCachedObject, DataLoader<T> loader, NCache<T> cache) {
		this.key = key;
		this.loader = loader;
		this.oldCachedObject = oldCachedObject;
		this.nCache = cache;
	}

	@Override
	public void run() {
		try {
			T freshObject = null;
			try {
				freshObject = loader.load();
			} catch (Exception e) {
				// The failure is only logged. The update below still runs and stores null for the
				// key with a fresh timestamp.
				e.printStackTrace();
			}

			// dispose clears nCache, so a second run only logs the failed load and updates
			// nothing.
			if (nCache != null) {
				nCache.update(key, freshObject);
			}
		} finally {
			dispose();
		}
	}

	/**
	 * Drops key, cache and loader after one run; oldCachedObject is kept.
	 */
	private void dispose() {
		key = null;
		nCache = null;
		loader = null;
	}

	/**
	 * @return the key
	 */
	public Object getKey() {
		return key;
	}

	/**
	 * @return the loader
	 */
	public DataLoader<T> getLoader() {
		return loader;
	}

	/**
	 * @return the oldCachedObject
	 */
	public T getOldCachedObject() {
		return oldCachedObject;
	}
}
