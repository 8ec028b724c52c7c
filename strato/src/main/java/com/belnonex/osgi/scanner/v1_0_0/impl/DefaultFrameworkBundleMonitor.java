/*
 * Fans OSGi bundle events out to registered listeners, highest priority first. Live events through
 * bundleChanged and the replay in initialScan both go through broadcastEvent. It copies the
 * listener list under the lock and then calls the matching callback outside the lock. Because of
 * this, a listener may add or remove listeners during a callback; the change applies only from the
 * next event. addListener sorts the list again after each insertion, so the order holds.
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

    private List<FrameworkBundleListener> listeners = new ArrayList<FrameworkBundleListener>();

    /**
     * Guards every read and change of listeners.
     */
    private Object lock = new Object();

    @Override
    public void bundleChanged(BundleEvent e) {
        broadcastEvent(e.getType(), e.getBundle());
    }

    private void broadcastEvent(int eventType, Bundle target) {
        List<FrameworkBundleListener> temp = new ArrayList<FrameworkBundleListener>(listeners.size());
        // The snapshot keeps callbacks out of the lock, so a slow listener does not block add or
        // remove.
        copyListeners(temp, listeners);

        switch (eventType) {
            case BundleEvent.INSTALLED:
                for (Iterator it = temp.iterator(); it.hasNext();) {
                    FrameworkBundleListener listener = (FrameworkBundleListener) it.next();
                    listener.onInstall(target);
                }
                break;
            case BundleEvent.RESOLVED:
                for (Iterator it = temp.iterator(); it.hasNext();) {
                    FrameworkBundleListener listener = (FrameworkBundleListener) it.next();
                    listener.onResolve(target);
                }
                break;
            case BundleEvent.STARTED:
                for (Iterator it = temp.iterator(); it.hasNext();) {
                    FrameworkBundleListener listener = (FrameworkBundleListener) it.next();
                    listener.onStart(target);
                }
                break;
            case BundleEvent.STARTING:
                for (Iterator it = temp.iterator(); it.hasNext();) {
                    FrameworkBundleListener listener = (FrameworkBundleListener) it.next();
                    listener.onStarting(target);
                }
                break;
            case BundleEvent.UNRESOLVED:
                for (Iterator it = temp.iterator(); it.hasNext();) {
                    FrameworkBundleListener listener = (FrameworkBundleListener) it.next();
                    listener.onUnresolved(target);
                }
                break;
            case BundleEvent.STOPPING:
                for (Iterator it = temp.iterator(); it.hasNext();) {
                    FrameworkBundleListener listener = (FrameworkBundleListener) it.next();
                    listener.onStopping(target);
                }
                break;
            case BundleEvent.STOPPED:
                for (Iterator it = temp.iterator(); it.hasNext();) {
                    FrameworkBundleListener listener = (FrameworkBundleListener) it.next();
                    listener.onStop(target);
                }
                break;
            // Other event types, such as UPDATED or UNINSTALLED, reach no listener.
            default:
                break;
        }
    }

    private void copyListeners(List<FrameworkBundleListener> dest, List<FrameworkBundleListener> src) {
        synchronized (lock) {
            for (Iterator it = src.iterator(); it.hasNext();) {
                FrameworkBundleListener listener = (FrameworkBundleListener) it.next();
                dest.add(listener);
            }
        }
    }

    @Override
    public void addListener(FrameworkBundleListener listener) {
        synchronized (lock) {
            listeners.add(listener);
            // sort by priority
            Collections.sort(listeners, new Comparator<FrameworkBundleListener>() {
                @Override
                public int compare(FrameworkBundleListener l1, FrameworkBundleListener l2) {
                    // Descending priority, e.g. priorities 0 and 5 give compare(l1=0, l2=5) = 5,
                    // so the priority-5 listener goes first; Collections.sort is stable, so
                    // listeners with equal priority keep their order of registration.
                    return l2.getPriority() - l1.getPriority();
                }
            });
        }
    }

    @Override
    public void removeListener(FrameworkBundleListener listener) {
        synchronized (lock) {
            // Removes the first equal entry; an unknown listener changes nothing.
            listeners.remove(listener);
        }
    }

    public void initialScan(BundleContext context) {
        Bundle[] bundles = context.getBundles();
        for (Bundle bundle : bundles) {
            // Replays history: an ACTIVE bundle gets RESOLVED and then STARTED, the same sequence
            // live events would give. Bundles in any other state, e.g. INSTALLED or STARTING, get
            // nothing.
            if (bundle.getState() == Bundle.RESOLVED) {
                broadcastEvent(BundleEvent.RESOLVED, bundle);
            } else if (bundle.getState() == Bundle.ACTIVE) {
                broadcastEvent(BundleEvent.RESOLVED, bundle);
                broadcastEvent(BundleEvent.STARTED, bundle);
            }
        }
    }
}
