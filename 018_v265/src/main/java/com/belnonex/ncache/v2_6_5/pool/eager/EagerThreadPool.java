package com.belnonex.ncache.v2_6_5.pool.eager;

import com.belnonex.ncache.v2_6_5.pool.LoaderRunnable;
import com.belnonex.ncache.v2_6_5.pool.ThreadPool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EagerThreadPool implements ThreadPool {

	/**
	 * Queued reloads in insertion order. Queuing an already queued key replaces its entry but
	 * keeps its place.
	 */
	private Map<Object, LoaderThread> inflights;
	private List<WorkerThread> workers;
	private int maxWorkerThread = 1;

	public EagerThreadPool() {
		super();
		inflights = new LinkedHashMap<Object, LoaderThread>();
		workers = new ArrayList<WorkerThread>();
	}

	public int getMaxWorkerThread() {
		return maxWorkerThread;
	}

	public void setMaxWorkerThread(int maxWorkerThread) {
		this.maxWorkerThread = maxWorkerThread;
	}

	@Override
	public void invokeLater(Object key, LoaderRunnable<?> lr) {

		LoaderThread lt = new LoaderThread(key, lr);
		synchronized (inflights) {
			inflights.put(key, lt);
		}
		_tryStartThreads();
	}

	private void _tryStartThreads() {
		// workers is guarded by inflights too, and a worker counts from its start until it has
		// found the queue empty
		synchronized (inflights) {
			int currentWorkers = workers.size();
			int maxT = getMaxWorkerThread();
			if (workers.size() >= maxT) {
				// maximum number of workers reached, no need to start another thread
				return;
			}

			// determining how many threads to start: this value should be the minimum of inflights and (maxWT - #workers)
			int startNum = Math.min(maxT - currentWorkers, inflights.size());

			// Example: maxWorkerThread 4, one running worker and two queued reloads start min(3, 2) =
			// 2 workers.
			for (int i = 0; i < startNum; i++) {
				WorkerThread t = new WorkerThread();
				workers.add(t);
				t.start();
			}
		}
	}

	/**
	 * Only ever run directly by a worker through run(); it is never started as a thread of its
	 * own.
	 */
	private class LoaderThread extends Thread {

		private LoaderRunnable<?> lr;

		public LoaderThread(Object key, LoaderRunnable<?> lr) {
			super(lr);
			this.lr = lr;
		}

		/**
		 * @return the lr
		 */
		public LoaderRunnable<?> getLr() {
			return lr;
		}
	}

	public class WorkerThread extends Thread {

		LoaderThread thread = null;

		@Override
		public void run() {

			try {
				thread = getNext();

				// A worker drains the queue until it is empty and then exits. Later invokeLater
				// calls start new workers.
				while (thread != null) {
					try {
						thread.run();
					} catch (Exception e) {
						// ignore
						e.printStackTrace();
					} finally {

						// get next thread
						thread = getNext();
					}
				}
			} finally {

				synchronized (inflights) {
					workers.remove(this);
				}
			}
		}

		/**
		 * @return the thread
		 */
		public LoaderThread getThread() {
			return thread;
		}

		/**
		 * Takes and removes the oldest queued reload, so its key is no longer pending while it
		 * runs.
		 */
		private LoaderThread getNext() {
			synchronized (inflights) {
				if (inflights.isEmpty()) {
					workers.remove(this);
					return null;
				}

				try {
					Iterator<Object> iter = inflights.keySet().iterator();
					if (iter.hasNext()) {
						Object key = iter.next();
						return inflights.remove(key);
					}
				} catch (Exception e) {
					System.err.println(e);
				}

				return null;
			}
		}
	}

	@Override
	public LoaderRunnable<?> getPendingLoader(Object key) {
		// Only queued reloads count; one already taken by a worker is not returned.
		LoaderThread thread = inflights.get(key);
		if (thread == null) {
			return null;
		}
		return thread.getLr();
	}
}
