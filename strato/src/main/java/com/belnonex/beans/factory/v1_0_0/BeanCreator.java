/*
 * Returns the cached singleton of a class from the bean factory kept for the given bundle's
 * symbolic name.
 */
package com.belnonex.beans.factory.v1_0_0;

import com.belnonex.beans.factory.v1_0_0.impl.BeanFactoryHolder;

import org.osgi.framework.Bundle;

public class BeanCreator {
    public static Object getInstance(Bundle bundle, Class<?> klass) {
        BeanFactory factory = BeanFactoryHolder.getInstance().getBeanFactory(bundle);
        return factory.singleton(klass);
    }
}
