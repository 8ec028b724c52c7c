/*
 * Service contract for listing bundles, resolving a bundle's dependencies, and installing or
 * starting bundles in an OSGi framework.
 */
package com.belnonex.osgi.repository.v1_0_0;

import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public interface Repository {
	public List<BundleMeta> getBundles();
	public List<Bundle> installBundle(BundleMeta meta,BundleContext bundleContext);
	public List<BundleMeta> getDependencies(BundleMeta meta);
	public void startBundle(String name,String version);
}
