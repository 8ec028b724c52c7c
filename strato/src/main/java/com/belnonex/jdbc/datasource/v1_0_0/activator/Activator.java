/*
 * On bundle start, creates the default factory, publishes it as a service with id
 * defaultDataSourceFactory, and saves the context in the static field that
 * DataSourceFactory.getInstance reads; stop clears that field.
 */
package com.belnonex.jdbc.datasource.v1_0_0.activator;

import com.belnonex.jdbc.datasource.v1_0_0.DataSourceFactory;
import com.belnonex.jdbc.datasource.v1_0_0.DefaultDataSourceFactory;
import com.belnonex.osgi.util.v1_0_0.BundleUtil;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	private static BundleContext bundleContext;

	@Override
	public void start(BundleContext context) throws Exception {

		DataSourceFactory dsf = new DefaultDataSourceFactory();
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("id", "defaultDataSourceFactory");
		BundleUtil.exportServices(context, dsf, null, props);
		// Set only after the export, so until then getInstance passes a null context.
		bundleContext = context;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		bundleContext = null;
	}

	public static BundleContext getContext() {
		return bundleContext;
	}

}
