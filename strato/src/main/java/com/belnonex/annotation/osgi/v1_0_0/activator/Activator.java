/*
 * Bundle activator: start keeps the BundleContext in a static field and exports a new
 * OsgiServiceAnnotationHandler through BundleUtil with null for the other two arguments. stop
 * clears that field, so getContext returns null before start and after stop.
 */
package com.belnonex.annotation.osgi.v1_0_0.activator;

import com.belnonex.annotation.osgi.v1_0_0.service.handler.OsgiServiceAnnotationHandler;
import com.belnonex.osgi.util.v1_0_0.BundleUtil;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
	private static BundleContext context;

	public Activator() {
	}

	public void start(BundleContext bundleContext) throws Exception {
		context = bundleContext;
		OsgiServiceAnnotationHandler handler = new OsgiServiceAnnotationHandler();
		BundleUtil.exportServices(bundleContext, handler, null, null);
	}

	public void stop(BundleContext bundleContext) throws Exception {
		context = null;
	}

	public static BundleContext getContext() {
		return context;
	}

}
