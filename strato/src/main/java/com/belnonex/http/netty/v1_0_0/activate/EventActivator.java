/*
 * Starts the Activator once the system reports readiness: events other than SystemReadyEvent are
 * ignored, and a synchronized one-time initializer builds the Activator and starts it with the
 * wired bundle context.
 */
package com.belnonex.http.netty.v1_0_0.activate;

import com.belnonex.annotation.osgi.v1_0_0.service.OsgiService;
import com.belnonex.annotation.osgi.v1_0_0.service.OsgiWired;
import com.belnonex.event.api.v1_0_0.Event;
import com.belnonex.event.api.v1_0_0.EventFilter;
import com.belnonex.event.api.v1_0_0.EventListener;
import com.belnonex.repository.watcher.event.v1_0_0.SystemReadyEvent;

import org.osgi.framework.BundleContext;

@OsgiService
@EventFilter(SystemReadyEvent.class)
public class EventActivator implements EventListener {
	@OsgiWired
	private BundleContext bundleContext;

	private Activator activator;

	@Override
	public void on(Event event) {
		if (!SystemReadyEvent.class.isInstance(event)) {
			return;
		}
		doInit();
	}

	/**
	 * Synchronized so concurrent ready events create at most one Activator; because the field is
	 * set before start, a failed start is only printed and never retried.
	 */
	private synchronized void doInit() {
		if (activator != null) {
			return;// initialized
		}
		activator = new Activator();
		try {
			activator.start(bundleContext);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
