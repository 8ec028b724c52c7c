/*
 * Looks up classes and resources across all bundles installed in the OSGi framework, through one
 * shared instance from getInstance. Each call fetches the bundle list afresh from
 * Activator.getContext(), so the activator's context must be set before any lookup. Classes go
 * through Bundle.loadClass, while resources go through each bundle's wiring class loader. A single
 * class or resource comes from the first bundle that has it; getResources gathers matches from all
 * bundles.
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
 * ClassLoader that searches the classes and resources of every bundle in the
 * OSGi framework.
 * 
 */
public class OverallBundleContextClassLoader extends ClassLoader {

    /**
     * Created eagerly when the class is initialised. The no-arg ClassLoader constructor makes the
     * system class loader its parent, and only inherited methods not overridden here consult it.
     */
    private static OverallBundleContextClassLoader instance = new OverallBundleContextClassLoader();

    public static OverallBundleContextClassLoader getInstance() {
        return instance;
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        BundleContext bundleContext = Activator.getContext();
        Bundle[] bundles = bundleContext.getBundles();
        // Bundles are asked in the order getBundles returns them, and the first bundle that loads
        // the class wins. If no bundle has it, ClassNotFoundException is thrown.
        for (Bundle bundle : bundles) {
            try {
                Class<?> cls = bundle.loadClass(name);
                if (cls != null) {
                    return cls;
                }
            } catch (ClassNotFoundException exception) {
                continue;
            }
        }
        throw new ClassNotFoundException(name);
    }

    @Override
    public URL getResource(String name) {

        BundleContext bundleContext = Activator.getContext();
        Bundle[] bundles = bundleContext.getBundles();
        for (Bundle bundle : bundles) {
            // adapt returns null for a bundle with no current wiring, such as one not yet
            // resolved. Such bundles are skipped rather than failing the lookup.
            BundleWiring wire = bundle.adapt(BundleWiring.class);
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
        BundleContext bundleContext = Activator.getContext();
        Bundle[] bundles = bundleContext.getBundles();
        // URLs are appended bundle by bundle in getBundles order, so the first bundle's matches
        // come first. With no match anywhere the enumeration is empty, not null.
        Vector<URL> vResources = new Vector<URL>();
        for (Bundle bundle : bundles) {
            BundleWiring wire = bundle.adapt(BundleWiring.class);
            if (wire == null || wire.getClassLoader() == null) {
                continue;
            }
            Enumeration<URL> resources = wire.getClassLoader().getResources(
                    name);
            if (resources != null) {
                while (resources.hasMoreElements()) {
                    URL url = resources.nextElement();
                    vResources.add(url);
                }
            }
        }

        return vResources.elements();
    }
}
