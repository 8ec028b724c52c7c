/*
 * Gives test objects the same field handling, bundle context and init() callback as factory beans,
 * using the bean-factory bundle itself and no proxy.
 */
package com.belnonex.beans.factory.v1_0_0.junit;

import com.belnonex.beans.factory.v1_0_0.activator.Activator;
import com.belnonex.beans.factory.v1_0_0.impl.BundleBeanFactory;
import com.belnonex.junit.v1_0_0.api.JunitSupport;

/**
 * supports unit-test time dependencies
 */
public class JunitSupportImpl implements JunitSupport{

	@Override
	public void enhance(Object target) throws Exception {
		
		BundleBeanFactory.enhanceInstance(target, target.getClass(), Activator.getContext()
				.getBundle());
	}

}
