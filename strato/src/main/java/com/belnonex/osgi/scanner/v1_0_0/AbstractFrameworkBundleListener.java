/*
 * Base bundle listener with priority 0 and empty event callbacks, so a subclass overrides only the
 * events it cares about. Binding looks up the FrameworkBundleMonitor service, adds or removes this
 * listener on it, and releases the service reference at once, because the monitor holds the
 * listener by itself. Binding before the monitor service is registered silently does nothing, so
 * such a listener never receives events.
 */
package com.belnonex.osgi.scanner.v1_0_0;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public abstract class AbstractFrameworkBundleListener implements FrameworkBundleListener {
    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public void bindToMonitor(BundleContext bundleContext) {
        ServiceReference<FrameworkBundleMonitor> sr = bundleContext.getServiceReference(FrameworkBundleMonitor.class);
        // No monitor registered yet: there is nothing to listen to.
        if (sr == null) {
            return;
        }
        FrameworkBundleMonitor monitor = bundleContext.getService(sr);
        monitor.addListener(this);
        // Released straight after use; the listener stays registered on the monitor.
        bundleContext.ungetService(sr);
    }

    @Override
    public void unbindFromMonitor(BundleContext bundleContext) {
        ServiceReference<FrameworkBundleMonitor> sr = bundleContext.getServiceReference(FrameworkBundleMonitor.class);
        // Same no-op as binding when no monitor service exists.
        if (sr == null) {
            return;
        }
        FrameworkBundleMonitor monitor = bundleContext.getService(sr);
        monitor.removeListener(this);
        bundleContext.ungetService(sr);
    }

    @Override
    public void onInstall(Bundle bundle) {

    }

    @Override
    public void onStart(Bundle bundle) {

    }

    @Override
    public void onStop(Bundle bundle) {

    }

    @Override
    public void onUnresolved(Bundle bundle) {

    }

    @Override
    public void onResolve(Bundle bundle) {

    }

    @Override
    public void onStarting(Bundle target) {

    }

    @Override
    public void onStopping(Bundle target) {

    }
}
