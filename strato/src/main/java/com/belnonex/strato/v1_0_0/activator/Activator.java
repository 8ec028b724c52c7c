package com.belnonex.strato.v1_0_0.activator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The framework bundle's one activator: starts the activators of the framework's parts in
 * dependency order and stops them in reverse.
 */
public class Activator implements BundleActivator {

	private final BundleActivator[] parts = new BundleActivator[] {
			new com.belnonex.logging.v1_0_0.activator.Activator(),
			new com.belnonex.classloader.v1_0_0.activator.Activator(),
			new com.belnonex.event.invm.v1_0_0.activator.Activator(),
			new com.belnonex.tracecall.v1_0_0.activator.Activator(),
			new com.belnonex.base.env.v1_0_0.activator.Activator(),
			new com.belnonex.osgi.scanner.v1_0_0.activator.Activator(),
			new com.belnonex.annotation.osgi.v1_0_0.activator.Activator(),
			new com.belnonex.base.env.annotation.v1_0_0.Activator(),
			new com.belnonex.beans.factory.v1_0_0.activator.Activator(),
			new com.belnonex.jdbc.datasource.v1_0_0.activator.Activator(),
			new com.belnonex.annotation.base.v1_0_0.activator.Activator(),
			new com.belnonex.osgi.repository.v1_0_0.activator.Activator() };

	private final List<BundleActivator> started = new ArrayList<BundleActivator>();

	@Override
	public void start(BundleContext context) throws Exception {
		for (BundleActivator part : parts) {
			part.start(context);
			started.add(part);
		}
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		Collections.reverse(started);
		for (BundleActivator part : started) {
			part.stop(context);
		}
		started.clear();
	}
}
