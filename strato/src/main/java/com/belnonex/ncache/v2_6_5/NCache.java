package com.belnonex.ncache.v2_6_5;

import com.belnonex.ncache.v2_6_5.pool.LoaderRunnable;
import com.belnonex.ncache.v2_6_5.pool.ThreadPool;
import com.belnonex.ncache.v2_6_5.pool.eager.EagerThreadPool;
import com.belnonex.ncache.v2_6_5.store.DataStoreChain;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Asynchronous cached loader.
 * 
 * @param <T>
 *            Objects being cached
 */
public class NCache<T> implements Serializable {

	private static final long serialVersionUID = -4053590820702240387L;

	public static final int DEFAULT_TIME_TO_LIVE = 1000;
	public static final Object DEFAULT_KEY = "DEFAULT";

	/** Placeholder stored in the data stores in place of null values */
	public static final Object NULL = new Null();

	/**
	 * Key to time of last update in milliseconds. Keys are held weakly, so once a key is garbage
	 * collected its timestamp is gone and any stored value for it counts as expired.
	 */
	private Map<Object, Long> aliveCache = null;

	private DataStoreChain dataStoreChain;
	private ThreadPool threadPool;

	protected int timeToLive = DEFAULT_TIME_TO_LIVE; // !!!milliseconds

	/**
	 * Each instance gets its own pool and timestamps but shares the default store chain, so equal
	 * keys from different instances share stored values.
	 */
	private NCache() {
		aliveCache = Collections.synchronizedMap(new WeakHashMap<Object, Long>());
		threadPool = new EagerThreadPool();
		dataStoreChain = DataStoreChain.getDefaultChain();
	}

	/**
	 * Creates a new cache instance.
	 */
	public static <T> NCache<T> newInstance() {
		return new NCache<T>();
	}

	/**
	 * Get, or sync wait for loading of a cached object.
	 * 
	 * @param key
	 *            Cache key
	 * @param loader
	 *            Delegated code to call to fetch the data
	 */
	@SuppressWarnings("unchecked")
	public T getAndWait(Object key, DataLoader<T> loader) {
		Object value = dataStoreChain.get(key);
		// update never stores null, because it maps null to NULL, so null here only means a miss.
		boolean isCached = (value != null);

		Long lastUpdate = aliveCache.get(key);

		// Example: updated at 5000 with timeToLive 1000, the entry is alive up to and including
		// 6000.
		boolean isAlive = lastUpdate != null && ((System.currentTimeMillis() - lastUpdate) <= timeToLive);

		if (isCached && isAlive) {
			return (T) toRealObject(value);
		}

		T t = null;
		try {
			t = loader.load();
		} catch (Exception e) {
			e.printStackTrace();
			// The loader failure reaches the caller unchecked, and neither the store nor the
			// timestamp is changed.
			throw new RuntimeException(e);
		}

		update(key, t);
		return t;
	}

	/**
	 * Get a cached object.
	 * <p>
	 * If the object is not found in cache, it is directly loaded by the calling thread.
	 * <p>
	 * If the object is determined to be expired, the last object is returned, and the object reloading is delegated to a background
	 * thread.
	 * <p>
	 * In other cases, the cached value is checked for aliveness and directly returned if alive. In the case of death, an asynch
	 * request for reloading is put into the reload thread pool and the expire value is directly returned.
	 */
	@SuppressWarnings("unchecked")
	public T get(Object key, DataLoader<T> loader) {

		// look up the cached value of the key
		Object value = dataStoreChain.get(key);
		boolean isCached = (value != null);

		if (!isCached) {
			T t = null;
			try {
				t = loader.load();
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}

			update(key, t);
			return t;
		}

		Long lastUpdate = aliveCache.get(key);

		boolean isAlive = ((lastUpdate != null) && ((System.currentTimeMillis() - lastUpdate) <= timeToLive));

		if (isAlive) {
			return (T) toRealObject(value);
		}

		// expired: schedule a background reload and return the stale value
		synchronized (threadPool) {
			// Check and submit run under the pool lock, so concurrent get calls queue only one
			// reload per key.
			LoaderRunnable<?> pending = threadPool.getPendingLoader(key);

			if (pending == null) {
				// no pending loading, submit a pending loader runnable
				LoaderRunnable<T> refreshRunnable = new LoaderRunnable<T>(key, (T) value, loader, this);
				threadPool.invokeLater(key, refreshRunnable);
			}
		}

		return (T) toRealObject(value);
	}

	/**
	 * Update a cached object.
	 */
	public void update(Object key, T freshObject) {
		aliveCache.put(key, System.currentTimeMillis());
		dataStoreChain.update(key, toCacheObject(freshObject));
	}

	private Object toCacheObject(Object t) {
		if (t == null) {
			return NULL;
		}
		return t;
	}

	private Object toRealObject(Object t) {
		if (t == null) {
			return null;
		}
		// Matches any Null instance, not only NULL, so a deserialized placeholder also maps back
		// to null.
		if (Null.class.isInstance(t)) {
			return null;
		}
		return t;
	}

	/**
	 * @return the dataStoreChain
	 */
	public DataStoreChain getDataStoreChain() {
		return dataStoreChain;
	}

	public NCache<T> setDataStoreChain(DataStoreChain dataStoreChain) {
		this.dataStoreChain = dataStoreChain;
		return this;
	}

	public ThreadPool getThreadPool() {
		return threadPool;
	}

	public NCache<T> setThreadPool(ThreadPool threadPool) {
		this.threadPool = threadPool;
		return this;
	}

	public int getTimeToLive() {
		return timeToLive;
	}

	public NCache<T> setTimeToLive(int timeToLive) {
		this.timeToLive = timeToLive;
		return this;
	}

	public static class Null implements Serializable {
		private static final long serialVersionUID = 6674415235267865499L;
	}
}
