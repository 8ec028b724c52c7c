/*
 * Acts as a cache data loader that fetches the services matching the stored interface and query
 * from the bundle context through BundleUtil.getServices.
 */
package com.belnonex.osgi.util.v1_0_0.cache;

import com.belnonex.ncache.v2_6_5.DataLoader;
import com.belnonex.osgi.util.v1_0_0.BundleUtil;

import org.osgi.framework.BundleContext;

public class ServiceListLoader implements DataLoader<Object>
{
	private BundleContext bundleContext;
	private Class<?> intf;
	private String query;
	
	public ServiceListLoader(BundleContext bundleContext, Class<?> intf, String query)
	{
		this.bundleContext = bundleContext;
		this.intf = intf;
		this.query = query;
	}
	@Override
	public Object load() throws Exception 
	{
		// Nothing is kept between calls, so each load does a fresh lookup.
		return BundleUtil.getServices(bundleContext, intf, query);
	}

}
