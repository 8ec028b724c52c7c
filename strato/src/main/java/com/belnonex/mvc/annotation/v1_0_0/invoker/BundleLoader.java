/*
 * Cache loader that MethodHttpInvoker.getBundle uses to find a bundle by symbolic name through the
 * context that Activator stored at start.
 */
package com.belnonex.mvc.annotation.v1_0_0.invoker;

import com.belnonex.mvc.annotation.v1_0_0.activator.Activator;
import com.belnonex.ncache.v2_6_5.DataLoader;
import com.belnonex.osgi.util.v1_0_0.BundleUtil;

import org.osgi.framework.Bundle;

public class BundleLoader implements DataLoader<Object> {
	private String bundleName;

	public BundleLoader(String bundleName) {
		this.bundleName = bundleName;
	}

	@Override
	public Bundle load() throws Exception {
		return BundleUtil.getBundle(bundleName, Activator.getContext());

	}
}
