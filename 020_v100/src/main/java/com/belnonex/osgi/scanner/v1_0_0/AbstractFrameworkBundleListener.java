/*
 * Base listener that attaches itself to whichever FrameworkBundleMonitor is registered in the OSGi
 * service registry. Binding and unbinding look up the service, add or remove this listener, and
 * then release the service. Every event callback is empty, so subclasses override only the events
 * they need.
 */
package com.belnonex.osgi.scanner.v1_0_0;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public abstract class AbstractFrameworkBundleListener implements
		FrameworkBundleListener {

	@Override
	public int getPriority() {
		// Zero. The monitor sorts listeners from high to low, so one returning PRIORITY_HIGH (1)
		// is called before this one.
		return FrameworkBundleListener.PRIORITY_NORMAL;
	}

	@Override
	public void bindToMonitor(BundleContext bundleContext) {
		ServiceReference<FrameworkBundleMonitor> sr = bundleContext
				.getServiceReference(FrameworkBundleMonitor.class);
		// No monitor registered yet: there is nothing to listen to.
		if (sr == null) {
			return;
		}
		FrameworkBundleMonitor monitor = bundleContext.getService(sr);
		monitor.addListener(this);
		// Releasing the service does not detach the listener: the monitor keeps it until
		// unbindFromMonitor removes it.
		bundleContext.ungetService(sr);
	}

	@Override
	public void unbindFromMonitor(BundleContext bundleContext) {
		ServiceReference<FrameworkBundleMonitor> sr = bundleContext
				.getServiceReference(FrameworkBundleMonitor.class);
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
