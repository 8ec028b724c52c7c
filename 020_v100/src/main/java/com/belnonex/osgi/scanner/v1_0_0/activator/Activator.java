/*
 * Bundle activator that creates the monitor and publishes it as a service, replays the bundles
 * already present, and then subscribes the monitor to live framework bundle events.
 */
package com.belnonex.osgi.scanner.v1_0_0.activator;

import com.belnonex.osgi.scanner.v1_0_0.FrameworkBundleMonitor;
import com.belnonex.osgi.scanner.v1_0_0.impl.DefaultFrameworkBundleMonitor;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	@Override
	public void start(BundleContext context) throws Exception {
		DefaultFrameworkBundleMonitor m = new DefaultFrameworkBundleMonitor();
		// The monitor is registered before the scan so that listeners can bind to it.
		context.registerService(FrameworkBundleMonitor.class, m, null);
		m.initialScan(context);
		context.addBundleListener(m);
		System.out.println("Strato start up successfully!");
	}

	@Override
	public void stop(BundleContext context) throws Exception {

	}
}
