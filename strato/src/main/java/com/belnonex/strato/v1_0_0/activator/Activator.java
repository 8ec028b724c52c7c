/*
 * Exports the request gateway and a transaction interceptor as services, then starts each part
 * activator in array order and records it. Stop works through the recorded parts in reverse. The
 * started list is the only state shared between start and stop, so stop reaches only parts whose
 * start returned.
 */
package com.belnonex.strato.v1_0_0.activator;

import com.belnonex.mvc.api.v1_0_0.control.HttpInvokerInterceptor;
import com.belnonex.mvc.gateway.v1_0_0.GatewayServlet;
import com.belnonex.osgi.util.v1_0_0.BundleUtil;
import com.belnonex.transaction.v1_0_0.api.jdbc.DataSourceTransactionManager;
import com.belnonex.transaction.v1_0_0.mvc.TransactionInterceptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The framework bundle's one activator: starts the activators of the framework's parts in
 * dependency order and stops them in reverse, and registers the request gateway and the
 * transaction interceptor. The HTTP server starts once the system is ready (EventActivator).
 */
public class Activator implements BundleActivator {

	/**
	 * Start order follows this array and stop order its reverse, so moving an entry changes which
	 * parts are already running when another starts or stops.
	 */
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
			new com.belnonex.mvc.annotation.v1_0_0.activator.Activator(),
			new com.belnonex.annotation.base.v1_0_0.activator.Activator(),
			new com.belnonex.osgi.repository.v1_0_0.activator.Activator() };

	private final List<BundleActivator> started = new ArrayList<BundleActivator>();

	@Override
	public void start(BundleContext context) throws Exception {
		// Exported before any part starts, with GatewayServlet as its one registered type.
		BundleUtil.exportServices(context, new GatewayServlet(context), new Class[] { GatewayServlet.class }, null);
		TransactionInterceptor transactionInterceptor = new TransactionInterceptor();
		// The interceptor gets its manager before export, so it is never published without one.
		transactionInterceptor.setTransactionManager(new DataSourceTransactionManager());
		BundleUtil.exportServices(context, transactionInterceptor, new Class[] { HttpInvokerInterceptor.class }, null);
		for (BundleActivator part : parts) {
			part.start(context);
			// Added only after start returns; if it throws, the exception leaves this method and
			// later parts stay unstarted.
			started.add(part);
		}
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Reversed in place, so the last-started part stops first and logging, started first,
		// stops last.
		Collections.reverse(started);
		for (BundleActivator part : started) {
			part.stop(context);
		}
		// Cleared so a later start rebuilds the list from empty; a throwing stop skips this and
		// leaves the list reversed.
		started.clear();
	}
}
