/*
 * Turns each @Controller class of a bundle into request mappings. A type-level path and each
 * mapped method's path are resolved through GlobalEnvironment and joined. Each mapped method gets
 * a MethodHttpInvoker that stores only names: the bundle symbolic name, the class, the method and
 * the parameter type names. The invoker and the method's path variables are then added to
 * RequestMappingRegistry. When a bundle is unresolved, every invoker registered under its symbolic
 * name is removed.
 */
package com.belnonex.mvc.annotation.v1_0_0.handler;

import com.belnonex.annotation.base.v1_0_0.handler.AbstractAnnotationHandler;
import com.belnonex.annotation.base.v1_0_0.registry.BundleDescriptor;
import com.belnonex.base.env.v1_0_0.GlobalEnvironment;
import com.belnonex.base.env.v1_0_0.config.PropertiesStore;
import com.belnonex.base.env.v1_0_0.config.BeanUtil;
import com.belnonex.mvc.annotation.v1_0_0.annotation.Controller;
import com.belnonex.mvc.annotation.v1_0_0.annotation.RequestMapping;
import com.belnonex.mvc.annotation.v1_0_0.invoker.MethodHttpInvoker;
import com.belnonex.mvc.api.v1_0_0.control.PathVariable;
import com.belnonex.mvc.api.v1_0_0.control.RequestMappingRegistry;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;

public class ControllerAnnotationHandler extends AbstractAnnotationHandler {

	public ControllerAnnotationHandler() {
	}

	public void handleClass(Bundle bundle, Class<?> clazz, Annotation annotation) {
		if (!Controller.class.equals(annotation.annotationType())) {
			return; // Sanity
		}

		// Makes sure PropertiesStore is remerged at most once per class, and only before the first
		// string is resolved; a class with no @RequestMapping anywhere triggers no remerge.
		boolean remerged = false;
		// 1. Construct type path from @RequestMapping
		RequestMapping rm = clazz.getAnnotation(RequestMapping.class);
		// Stays empty without a type-level mapping, so each method path is then used on its own.
		String typeRequestMapping = "";
		if (rm != null) {
			String v = rm.value();
			PropertiesStore.getInstance().remerge();
			remerged = true;
			typeRequestMapping = GlobalEnvironment.getInstance().resolveString(v);
		}

		// 2. Iterate methods and handle the each @RequestMapping it has
		List<Method> methods = BeanUtil.getMethods(clazz);

		RequestMappingRegistry rmRegistry = RequestMappingRegistry.getInstance();
		for (Method method : methods) {
			RequestMapping mrm = method.getAnnotation(RequestMapping.class);
			if (mrm == null)
				continue; // Not mapped

			if (!remerged) {
				PropertiesStore.getInstance().remerge();
				remerged = true;
			}
			String methodRequestMapping = GlobalEnvironment.getInstance().resolveString(mrm.value());

			// Plain concatenation with no separator added: "/users" and "/{id}" give
			// "/users/{id}", while "users" and "list" give "userslist".
			String fullRequestMapping = typeRequestMapping + methodRequestMapping;

			// The invoker keeps names rather than Class or Method objects; MethodHttpInvoker
			// resolves them on each request through its cache loaders.
			MethodHttpInvoker invoker = new MethodHttpInvoker();
			invoker.setBundleName(bundle.getSymbolicName());
			invoker.setClassName(clazz.getName());
			invoker.setMethodName(method.getName());

			List<String> methodParameters = new ArrayList<String>();
			// Type names in declaration order; MethodLoader loads each one through the bundle to
			// find this exact overload again.
			for (Parameter param : method.getParameters()) {
				methodParameters.add(param.getType().getName());
			}
			invoker.setMethodParameters(methodParameters);

			// Only parameters carrying the annotation become path variables; an AUTO value is
			// replaced by the reflective parameter name, the same rule doInvoke uses when it looks
			// values up.
			List<PathVariable> pathVariables = new ArrayList<PathVariable>();
			for (Parameter arg : method.getParameters()) {
				com.belnonex.mvc.annotation.v1_0_0.annotation.PathVariable pva = arg
						.getAnnotation(com.belnonex.mvc.annotation.v1_0_0.annotation.PathVariable.class);
				if (pva != null) {
					String argName = pva.value();
					if (com.belnonex.mvc.annotation.v1_0_0.annotation.PathVariable.AUTO.equals(argName)) {
						argName = arg.getName();
					}
					Class<?> argType = arg.getType();

					PathVariable pathVariable = new PathVariable(argName, argType, pva.comment());
					pathVariables.add(pathVariable);
				}
			}

			rmRegistry.addRequestMapping(fullRequestMapping, pathVariables, invoker);
		}
	}

	/**
	 * Matches the symbolic name that handleClass stored with setBundleName, so every mapping from
	 * this bundle is dropped together.
	 */
	public void handleUnresolve(Bundle bundle, BundleDescriptor bundleDescriptor) {
		RequestMappingRegistry rmRegistry = RequestMappingRegistry.getInstance();
		rmRegistry.removeInvokersByBundleName(bundle.getSymbolicName());
	}

	public void destroy() {

	}
}
