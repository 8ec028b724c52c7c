/*
 * Starts the bundle monitor: publishes it as the FrameworkBundleMonitor service, replays the
 * current bundle states to any listeners that have already bound, and then subscribes it to live
 * bundle events. Stopping does nothing.
 */
package com.belnonex.osgi.scanner.v1_0_0.activator;

import com.belnonex.osgi.scanner.v1_0_0.FrameworkBundleMonitor;
import com.belnonex.osgi.scanner.v1_0_0.impl.DefaultFrameworkBundleMonitor;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
    @Override
    public void start(BundleContext context) throws Exception {
        DefaultFrameworkBundleMonitor monitor = new DefaultFrameworkBundleMonitor();
        context.registerService(FrameworkBundleMonitor.class, monitor, null);
        // Registered before the scan so listeners can find it. The scan runs before the live
        // subscription starts.
        monitor.initialScan(context);
        context.addBundleListener(monitor);

        System.out.println("Strato start up successfully!");
    }

    @Override
    public void stop(BundleContext context) throws Exception {

    }
}
