/*
 * OSGi bundle activator that keeps the bundle context statically and forces creation of the global
 * environment singleton on start; stop clears the context, so getContext then returns null.
 */
package com.belnonex.base.env.v1_0_0.activator;

import com.belnonex.base.env.v1_0_0.GlobalEnvironment;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	static BundleContext context;
	public void start(BundleContext bundleContext) throws Exception {
		context = bundleContext;
		GlobalEnvironment.getInstance();
		System.out.println("Initialized Global Environment");
	}

	public void stop(BundleContext bundleContext) throws Exception {
		context = null;
	}

	static public BundleContext getContext() {
		return context;
	}

}
