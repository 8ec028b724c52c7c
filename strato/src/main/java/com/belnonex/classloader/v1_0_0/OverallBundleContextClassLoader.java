/*
 * Resolves classes and resources by asking every bundle in the framework in turn, reached through
 * the activator's bundle context. loadClass returns the first class that loads, getResource
 * returns the first URL found through a bundle's wiring class loader, and getResources gathers
 * URLs from all bundles. One instance is created eagerly, and these lookups never consult the
 * parent loader.
 */
package com.belnonex.classloader.v1_0_0;

import com.belnonex.classloader.v1_0_0.activator.Activator;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.BundleWiring;

/**
 * special class-loader that traverses across all classes
 */
public class OverallBundleContextClassLoader extends ClassLoader {

	private static OverallBundleContextClassLoader instance = new OverallBundleContextClassLoader();

	/**
	 * singleton
	 */
	public static OverallBundleContextClassLoader getInstance() {

		return OverallBundleContextClassLoader.instance;
	}

	@Override
	public Class<?> loadClass(String name) throws ClassNotFoundException {

		BundleContext context = Activator.getContext();

		// loop across entire Bundle-context (yikes)
		for (Bundle bundle : context.getBundles()) {
			try {
				Class<?> clazz = bundle.loadClass(name);
				if (clazz == null)
					continue;
				return clazz;
			}
			catch (ClassNotFoundException cnfe) {
				continue;
			}
		}
		throw new ClassNotFoundException(name);
	}

	@Override
	public URL getResource(String name) {

		BundleContext context = Activator.getContext();

		// loop across entire Bundle-context (yikes)
		for (Bundle bundle : context.getBundles()) {
			BundleWiring wire = bundle.adapt(BundleWiring.class);
			// Bundles without a wiring or a class loader are skipped rather than treated as
			// errors.
			if (wire == null || wire.getClassLoader() == null) {
				continue;
			}
			URL url = wire.getClassLoader().getResource(name);
			if (url != null) {
				return url;
			}
		}
		return null;
	}

	@Override
	public Enumeration<URL> getResources(String name) throws IOException {

		BundleContext context = Activator.getContext();

		// loop across entire Bundle-context (yikes)
		Vector<URL> vector = new Vector<URL>();
		for (Bundle bundle : context.getBundles()) {
			BundleWiring wire = bundle.adapt(BundleWiring.class);
			if (wire == null || wire.getClassLoader() == null) {
				continue;
			}
			// The vector does no de-duplication, so a resource visible through several bundles'
			// loaders appears once per bundle.
			Enumeration<URL> resources = wire.getClassLoader().getResources(name);
			if (resources == null) {
				continue;
			}
			while (resources.hasMoreElements()) {
				vector.add(resources.nextElement());
			}
		}
		return vector.elements();
	}

}
