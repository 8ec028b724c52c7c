/*
 * Adapts a service lookup to the cache's loader interface. It keeps the context, interface and
 * filter given at construction, and load returns BundleUtil.getServices for them.
 */
package com.belnonex.osgi.util.v1_0_0.cache;

import com.belnonex.ncache.v2_6_5.DataLoader;
import com.belnonex.osgi.util.v1_0_0.BundleUtil;

import org.osgi.framework.BundleContext;

public class ServiceListLoader implements DataLoader<Object> {

	private BundleContext bundleContext;
	private Class<?> intf;
	private String query;
	
	public ServiceListLoader(final BundleContext bundleContext,final Class<?> intf,String query) {
		this.bundleContext=bundleContext;
		this.intf=intf;
		this.query=query;
	}
	
	@Override
	public Object load() throws Exception {
		return BundleUtil.getServices(bundleContext, intf, query);
	}

}
