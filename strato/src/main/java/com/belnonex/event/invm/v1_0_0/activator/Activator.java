/*
 * Keeps the bundle context in a static field from start until stop, so other classes can reach it
 * through getContext; before start and after stop it returns null.
 */
package com.belnonex.event.invm.v1_0_0.activator;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
    private static BundleContext context = null;

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        context = bundleContext;
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        context = null;
    }

    public static BundleContext getContext() {
        return context;
    }
}
