/*
 * Process-wide registry that lazily creates one BundleBeanFactory per bundle symbolic name and
 * keeps it. Every caller asking for the same name gets the same factory and shares its singleton
 * cache.
 */
package com.belnonex.beans.factory.v1_0_0.impl;

import com.belnonex.beans.factory.v1_0_0.BeanFactory;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Bundle;

public class BeanFactoryHolder {

    private static BeanFactoryHolder instance = null;

    public static synchronized BeanFactoryHolder getInstance() {
        if (instance == null) {
            instance = new BeanFactoryHolder();
        }

        return instance;
    }

    /**
     * The static instance is kept, so a later getInstance returns the same holder with its
     * factories.
     */
    public static synchronized void destroyInstance() {
        if (instance != null) {
            instance.destroy();
        }
    }

    private void destroy() {

    }

    private Map<String, BeanFactory> holder = new HashMap<String, BeanFactory>();

    /**
     * Synchronized on the holder, which guards the map for callers going through this overload.
     */
    public synchronized BeanFactory getBeanFactory(Bundle bundle) {
        String bundleName = bundle.getSymbolicName();

        return getBeanFactory(bundleName);
    }

    public BeanFactory getBeanFactory(String bundleName) {
        BeanFactory beanFactory = holder.get(bundleName);

        if (beanFactory == null) {
            beanFactory =
                    new BundleBeanFactory(bundleName);

            holder.put(bundleName, beanFactory);
        }

        return beanFactory;
    }
}
