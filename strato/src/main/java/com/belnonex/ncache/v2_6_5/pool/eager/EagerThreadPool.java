/*
 * Runs queued loader tasks on at most maxWorkerThread worker threads, taking tasks in the order
 * they were first queued. invokeLater stores each task under its key in a LinkedHashMap and then
 * starts enough workers to cover the queue, up to the limit. Re-queuing a key that is still
 * waiting replaces its task but keeps its place in line. Each worker keeps removing the oldest
 * entry and running it until the map is empty, then drops out of the worker list. The inflights
 * monitor guards both the map and the worker list.
 */
package com.belnonex.ncache.v2_6_5.pool.eager;

import com.belnonex.ncache.v2_6_5.pool.LoaderRunnable;
import com.belnonex.ncache.v2_6_5.pool.ThreadPool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 直接开启运行, 从线程池中获得一个线程, 如果任务数大于可用线程数, 取最先加入的任务.
 * 
 * 
 */
public class EagerThreadPool implements ThreadPool {

	private Map<Object, LoaderThread> inflights = new LinkedHashMap<>();
	private List<WorkerThread> workers = new ArrayList<>();

	/**
	 * Read on every start check, so raising it takes effect on the next invokeLater; lowering it
	 * stops no running worker.
	 */
	private int maxWorkerThread = 1;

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
			// A task already taken by a worker is no longer in the map, so the same key can be
			// queued again while its earlier task runs.
			inflights.put(key, lt);
		}
		_tryStartThreads();
	}

	// 检查是否需要新的线程
	private void _tryStartThreads() {
		// workers is guarded by inflights too, and a worker counts from its start until it has
		// found the queue empty
		synchronized (inflights) {
			final int currentWorkers = workers.size();

			final int maxT = this.getMaxWorkerThread();
			if (workers.size() >= maxT) {
				return;
			}

			// Starts no more workers than waiting tasks, e.g. limit 4, one running worker and 2
			// queued tasks gives min(3, 2) = 2 new workers.
			final int startNum = Math.min(maxT - currentWorkers, inflights.size());
			for (int i = 0; i < startNum; i++) {
				WorkerThread t = new WorkerThread();
				workers.add(t);
				t.start();
			}
		}
	}

	/**
	 * Wraps the runnable only so it can sit in the queue; it is never started as a thread of its
	 * own.
	 */
	private class LoaderThread extends Thread {
		private LoaderRunnable<?> lr;

		public LoaderThread(Object key, LoaderRunnable<?> lr) {
			super(lr);
			this.lr = lr;
		}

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
				while (thread != null) {
					try {
						// Calls run directly, so the task executes on this worker's thread and a
						// failure is printed without ending the worker.
						thread.run();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						thread = getNext();
					}
				}
			} finally {
				synchronized (inflights) {
					// Also covers a worker that exits through an Error; removing a worker already
					// removed by getNext changes nothing.
					workers.remove(this);
				}
			}

		}

		public LoaderThread getThread() {
			return thread;
		}

		private LoaderThread getNext() {
			synchronized (inflights) {
				if (inflights.isEmpty()) {
					// Dropping out under the same lock that invokeLater uses for its start check
					// means a task added just after still sees a free slot and gets a new worker.
					workers.remove(this);
					return null;
				}

				try {
					Iterator<?> iter = inflights.keySet().iterator();
					if (!iter.hasNext()) {
						return null;
					}
					Object key = iter.next();
					// The first key of a LinkedHashMap is the oldest entry, which gives first-in,
					// first-out order.
					return inflights.remove(key);
				} catch (Exception e) {
					System.err.println("EagerThreadPool next " + e);
					return null;
				}
			}
		}
	}

	@Override
	public LoaderRunnable<?> getPendingLoader(Object key) {
		LoaderThread thread;
		synchronized (inflights) {
			thread = inflights.get(key);
		}
		if (thread == null) {
			return null;
		}

		// Returns only tasks still waiting; once a worker has taken a task, this gives null for
		// its key.
		return thread.getLr();
	}
}
