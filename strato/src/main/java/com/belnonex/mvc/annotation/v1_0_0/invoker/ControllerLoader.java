/*
 * Cache loader that builds the controller instance for MethodHttpInvoker. It starts the bundle if
 * needed, loads the class through the bundle and obtains the instance from BeanCreator.
 */
package com.belnonex.mvc.annotation.v1_0_0.invoker;

import com.belnonex.beans.factory.v1_0_0.BeanCreator;
import com.belnonex.ncache.v2_6_5.DataLoader;
import com.belnonex.osgi.util.v1_0_0.BundleUtil;

import org.osgi.framework.Bundle;

public class ControllerLoader implements DataLoader<Object> {
	private Bundle bundle;
	private String className;

	public ControllerLoader(Bundle bundle, String className) {
		this.bundle = bundle;
		this.className = className;
	}

	@Override
	public Object load() throws Exception {
		// Any state other than ACTIVE, such as RESOLVED or STARTING, leads to a start request
		// before the class is loaded.
		if (bundle.getState() != Bundle.ACTIVE) {
			BundleUtil.startBundle(bundle);
		}
		try {
			Class<?> clazz = bundle.loadClass(className);
			return BeanCreator.getInstance(bundle, clazz);

		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
