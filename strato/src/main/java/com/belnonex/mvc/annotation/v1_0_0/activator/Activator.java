/*
 * Stores the bundle context in a static field when start runs, then publishes a new
 * ControllerAnnotationHandler through BundleUtil.exportServices. BundleLoader reads the stored
 * context back through getContext.
 */
package com.belnonex.mvc.annotation.v1_0_0.activator;

import com.belnonex.mvc.annotation.v1_0_0.handler.ControllerAnnotationHandler;
import com.belnonex.osgi.util.v1_0_0.BundleUtil;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	/**
	 * Null until start has run, so bundle lookups by BundleLoader depend on this bundle having
	 * started first.
	 */
	private static BundleContext context;

	public void start(BundleContext bundleContext) throws Exception {
		context = bundleContext;
		ControllerAnnotationHandler annotationHandler = new ControllerAnnotationHandler();

		BundleUtil.exportServices(bundleContext, annotationHandler, null, null);

	}

	public void stop(BundleContext bundleContext) throws Exception {
	}

	public static BundleContext getContext() {
		return context;
	}

}
