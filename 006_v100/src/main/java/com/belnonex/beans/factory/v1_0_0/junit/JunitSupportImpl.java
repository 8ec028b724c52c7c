/*
 * Applies the factory's field handlers, context injection and init() to an object the caller
 * already built, using the factory bundle itself as the bundle.
 */
package com.belnonex.beans.factory.v1_0_0.junit;

import com.belnonex.beans.factory.v1_0_0.activator.Activator;
import com.belnonex.beans.factory.v1_0_0.impl.BundleBeanFactory;
import com.belnonex.junit.v1_0_0.api.JunitSupport;

public class JunitSupportImpl implements JunitSupport {

    public void enhance(Object object) throws Exception {
        BundleBeanFactory.enhanceInstance(object, object.getClass(), Activator.getContext().getBundle());
    }
}
