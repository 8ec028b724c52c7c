/*
 * Starts the annotation support for this bundle. It publishes the registry singleton and a new
 * scanner as OSGi services, scans the bundles already present, and then subscribes to later bundle
 * changes. The bundle context is kept in a static field so that other code can reach it through
 * getContext.
 */
package com.belnonex.annotation.base.v1_0_0.activator;

import com.belnonex.annotation.base.v1_0_0.registry.AnnotationRegistry;
import com.belnonex.annotation.base.v1_0_0.registry.BootStateful;
import com.belnonex.annotation.base.v1_0_0.scanner.AnnotationScanner;
import com.belnonex.osgi.util.v1_0_0.BundleUtil;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	private static AnnotationScanner scanner;
	private static BundleContext context;

	@Override
	public void start(BundleContext bundleContext) throws Exception {
		// Stored before anything else runs, because descriptor filtering and handler init read it
		// back through getContext. It is not cleared on stop.
		context = bundleContext;

		BundleUtil.exportServices(bundleContext, AnnotationRegistry.getInstance(), null, null);

		scanner = new AnnotationScanner();
		BundleUtil.exportServices(bundleContext, scanner, new Class[]{BootStateful.class}, null);

		// The initial scan runs before the scanner subscribes to the monitor.
		scanner.initialScan(bundleContext);
		scanner.bindToMonitor(bundleContext);

	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		// Guards against stop being called when start failed before the scanner was created.
		if (scanner != null) {
			scanner.unbindFromMonitor(bundleContext);
			scanner = null;
		}
	}

	public static BundleContext getContext() {
		return context;
	}
}
