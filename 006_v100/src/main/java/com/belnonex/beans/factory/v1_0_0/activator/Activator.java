/*
 * OSGi activator for the bean factory bundle: start creates the shared factory holder, stores the
 * bundle context in a static field that other classes read, and exports a JUnit support service;
 * stop clears that field.
 */
package com.belnonex.beans.factory.v1_0_0.activator;

import com.belnonex.beans.factory.v1_0_0.impl.BeanFactoryHolder;
import com.belnonex.beans.factory.v1_0_0.junit.JunitSupportImpl;
import com.belnonex.osgi.util.v1_0_0.BundleUtil;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

    static BundleContext context;

    public void start(BundleContext context) throws Exception {
        BeanFactoryHolder.getInstance();
        Activator.context = context;

        BundleUtil.exportServices(Activator.context, new JunitSupportImpl(), null, null);
    }

    public void stop(BundleContext context) throws Exception {
        BeanFactoryHolder.destroyInstance();
        Activator.context = null;
    }

    /**
     * Returns null before start and after stop, so callers that read it then cannot reach
     * services.
     */
    public static BundleContext getContext() {
        return context;
    }

}
