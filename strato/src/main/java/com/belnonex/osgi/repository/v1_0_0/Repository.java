/*
 * Declares what a bundle repository offers: rescanning its source, listing bundles, finding a
 * bundle's dependencies, and installing or starting bundles in an OSGi framework.
 */
package com.belnonex.osgi.repository.v1_0_0;

import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public interface Repository {

	public void startBundle(String symbolicName, String version);

	public List<BundleMeta> getBundles();
	
	public List<Bundle> installBundle(BundleMeta bundle, BundleContext bundleContext);

	public List<BundleMeta> getDependencies(BundleMeta meta);

	public void rescan();
}
