/*
 * Cache loader that finds the controller's Method through the bundle. It loads the class and each
 * parameter type name, then asks Class.getMethod for the match, which covers only public methods,
 * inherited ones included. The checked lookup failures are rethrown as RuntimeException.
 */
package com.belnonex.mvc.annotation.v1_0_0.invoker;

import com.belnonex.ncache.v2_6_5.DataLoader;
import com.belnonex.osgi.util.v1_0_0.BundleUtil;

import java.util.List;

import org.osgi.framework.Bundle;

public class MethodLoader implements DataLoader<Object> {
	private Bundle bundle;
	private String className;
	private String methodName;
	private List<String> methodParameters;

	public MethodLoader(Bundle bundle, String className, String methodName, List<String> methodParameters) {
		this.bundle = bundle;
		this.className = className;
		this.methodName = methodName;
		this.methodParameters = methodParameters;
	}

	@Override
	public Object load() throws Exception {
		try {
			Class<?> clazz = BundleUtil.loadClass(bundle, className);

			// Reads the list's size, so the list must not be null; every invoker that
			// ControllerAnnotationHandler builds has one set, even when it is empty.
			Class[] parameterTypes = new Class[methodParameters.size()];
			int len = methodParameters.size();
			for (int i = 0; i < len; i++) {
				parameterTypes[i] = BundleUtil.loadClass(bundle, methodParameters.get(i));
			}

			return clazz.getMethod(methodName, parameterTypes);

		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		}
	}
}
