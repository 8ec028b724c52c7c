/*
 * Keeps a priority-ordered list of listeners and passes each framework BundleEvent to the matching
 * callback on every listener. Both bundleChanged and initialScan go through broadcastEvent. That
 * method snapshots the list under the lock and then calls the listeners outside it, so a callback
 * that adds or removes listeners does not change the delivery in progress.
 */
package com.belnonex.osgi.scanner.v1_0_0.impl;

import com.belnonex.osgi.scanner.v1_0_0.FrameworkBundleListener;
import com.belnonex.osgi.scanner.v1_0_0.FrameworkBundleMonitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;

public class DefaultFrameworkBundleMonitor implements FrameworkBundleMonitor {

	/**
	 * Changed and copied only while holding lock, and kept sorted by descending priority after
	 * each add.
	 */
	private List<FrameworkBundleListener> listeners = new ArrayList<FrameworkBundleListener>();
	private Object lock = new Object();

	@Override
	public void bundleChanged(BundleEvent e) {
		broadcastEvent(e.getType(), e.getBundle());
	}

	private void broadcastEvent(int eventType, Bundle target) {
		// The size is only an initial capacity; the contents themselves are copied under the lock.
		List<FrameworkBundleListener> temp = new ArrayList<FrameworkBundleListener>(listeners.size());

		copyListeners(temp, listeners);
		// Event types not listed here, such as UPDATED or UNINSTALLED, reach no callback.
		switch (eventType) {
			case BundleEvent.INSTALLED:
				for (Iterator<FrameworkBundleListener> it = temp.iterator(); it.hasNext();) {
					FrameworkBundleListener listener = it.next();
					listener.onInstall(target);
				}
				break;
			case BundleEvent.STARTED:
				for (Iterator<FrameworkBundleListener> it = temp.iterator(); it.hasNext();) {
					FrameworkBundleListener listener = it.next();
					listener.onStart(target);
				}
				break;
			case BundleEvent.STOPPED:
				for (Iterator<FrameworkBundleListener> it = temp.iterator(); it.hasNext();) {
					FrameworkBundleListener listener = it.next();
					listener.onStop(target);
				}
				break;
			case BundleEvent.RESOLVED:
				for (Iterator<FrameworkBundleListener> it = temp.iterator(); it.hasNext();) {
					FrameworkBundleListener listener = it.next();
					listener.onResolve(target);
				}
				break;
			case BundleEvent.UNRESOLVED:
				for (Iterator<FrameworkBundleListener> it = temp.iterator(); it.hasNext();) {
					FrameworkBundleListener listener = it.next();
					listener.onUnresolved(target);
				}
				break;
			case BundleEvent.STARTING:
				for (Iterator<FrameworkBundleListener> it = temp.iterator(); it.hasNext();) {
					FrameworkBundleListener listener = it.next();
					listener.onStarting(target);
				}
				break;
			case BundleEvent.STOPPING:
				for (Iterator<FrameworkBundleListener> it = temp.iterator(); it.hasNext();) {
					FrameworkBundleListener listener = it.next();
					listener.onStopping(target);
				}
				break;
		}
	}

	private void copyListeners(List<FrameworkBundleListener> dest, List<FrameworkBundleListener> src) {
		synchronized (lock) {
			for (Iterator<FrameworkBundleListener> it = src.iterator(); it.hasNext();) {
				dest.add(it.next());
			}
		}
	}

	@Override
	public void addListener(FrameworkBundleListener listener) {
		synchronized (lock) {
			listeners.add(listener);
			Collections.sort(listeners, new Comparator<FrameworkBundleListener>() {
				@Override
				public int compare(FrameworkBundleListener l1, FrameworkBundleListener l2) {
					// The arguments are reversed to sort in descending order: priorities 0, 1, -1
					// come out as 1, 0, -1. Integer.compare does not overflow at the MIN_VALUE and
					// MAX_VALUE extremes. The sort is stable, so listeners with equal priority
					// keep their insertion order.
					return Integer.compare(l2.getPriority(), l1.getPriority());//high to low
				}
			});
		}
	}

	@Override
	public void removeListener(FrameworkBundleListener listener) {
		synchronized (lock) {
			// Removes only the first equal entry.
			listeners.remove(listener);
		}
	}

	public void initialScan(BundleContext context) {
		Bundle[] bundles = context.getBundles();
		for (Bundle bundle : bundles) {
			// Replays bundles that already exist: a RESOLVED bundle gets onResolve, and an ACTIVE
			// bundle gets onResolve and then onStart. Bundles in any other state get nothing.
			if (bundle.getState() == Bundle.RESOLVED) {
				broadcastEvent(BundleEvent.RESOLVED, bundle);
			} else if (bundle.getState() == Bundle.ACTIVE) {
				broadcastEvent(BundleEvent.RESOLVED, bundle);
				broadcastEvent(BundleEvent.STARTED, bundle);
			}
		}
	}

}
