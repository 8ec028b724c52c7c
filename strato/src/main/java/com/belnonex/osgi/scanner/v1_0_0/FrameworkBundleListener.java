package com.belnonex.osgi.scanner.v1_0_0;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Callbacks driven by FrameworkBundleMonitor, one per bundle event type it dispatches.
 */
public interface FrameworkBundleListener {

	/**
	 * Listeners run from highest to lowest priority. MIN_VALUE and MAX_VALUE put a listener last
	 * or first. Equal priorities keep the order they were added in.
	 */
	public static final int PRIORITY_LOWEST = Integer.MIN_VALUE;

	public static final int PRIORITY_LOW = -1;

	public static final int PRIORITY_NORMAL = 0;

	public static final int PRIORITY_HIGH = 1;

	public static final int PRIORITY_HIGHEST = Integer.MAX_VALUE;

	/**
	 * Return the priority of this listener used by bundle monitor
	 */
	public int getPriority();

	/**
	 * Bind this listener to bundle monitor
	 */
	public void bindToMonitor(BundleContext bundleContext);

	/**
	 * Unbind this listener from bundle monitor
	 */
	public void unbindFromMonitor(BundleContext bundleContext);

	/**
	 * Will be invoked when a bundle is installed.
	 */
	public void onInstall(Bundle bundle);

	/**
	 * Will be invoked when a bundle is started.
	 */
	public void onStart(Bundle bundle);

	/**
	 * Will be invoked when a bundle is stopped.
	 */
	public void onStop(Bundle bundle);

	/**
	 * Will be invoked when a bundle is unresolved.
	 */
	public void onUnresolved(Bundle bundle);

	/**
	 * Will be invoked when a bundle is resolved.
	 */
	public void onResolve(Bundle bundle);

	/**
	 * Will be invoked before a bundle is started.
	 */
	public void onStarting(Bundle target);

	/**
	 * Will be invoked before a bundle is stopped.
	 */
	public void onStopping(Bundle target);
}
