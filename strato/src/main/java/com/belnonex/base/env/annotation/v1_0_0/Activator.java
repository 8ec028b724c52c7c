/*
 * Bundle activator that, on start, builds one ConfigItemAnnotationHandler and hands it to
 * BundleUtil.exportServices with both extra arguments null; stop does nothing.
 */
package com.belnonex.base.env.annotation.v1_0_0;

import com.belnonex.osgi.util.v1_0_0.BundleUtil;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	@Override
	public void start(BundleContext context) throws Exception {

		ConfigItemAnnotationHandler handler = new ConfigItemAnnotationHandler();
		BundleUtil.exportServices(context, handler, null, null);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
	}

}
