/*
 * Starts and stops the bean-factory bundle, keeping its bundle context in a static field for the
 * other classes here; start initializes the bean factory holder and exports a JUnit support
 * service, and stop destroys the holder and clears the context.
 */
package com.belnonex.beans.factory.v1_0_0.activator;

import com.belnonex.beans.factory.v1_0_0.impl.BeanFactoryHolder;
import com.belnonex.beans.factory.v1_0_0.junit.JunitSupportImpl;
import com.belnonex.osgi.util.v1_0_0.BundleUtil;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	static BundleContext context;

	@Override
	public void start(BundleContext bundleContext) throws Exception {

		BeanFactoryHolder.getInstance(); // trigger initialization

		// Until start runs, and again after stop, getContext() returns null.
		Activator.context = bundleContext;
		BundleUtil.exportServices(Activator.context, new JunitSupportImpl(), null, null);
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {

		BeanFactoryHolder.destroyInstance();
		Activator.context = null;
	}

	/**
	 * @return the context
	 */
	public static BundleContext getContext() {

		return Activator.context;
	}
}
