package com.belnonex.osgi.scanner.v1_0_0;

import org.osgi.framework.BundleListener;

/**
 * Receives framework bundle events and passes them on to registered listeners.
 */
public interface FrameworkBundleMonitor extends BundleListener {

	/**
	 * Add a new bundle listener
	 */
	public void addListener(FrameworkBundleListener listener);

	/**
	 * Remove a specific listener
	 */
	public void removeListener(FrameworkBundleListener listener);
}
