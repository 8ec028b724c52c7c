/*
 * Registers a websocket invoker for every method of a class that carries both RequestMapping and
 * Websocket annotations. The class-level mapping, if present, is placed in front of each method's
 * mapping. Both mappings are resolved through the global environment after the properties store is
 * remerged. Each invoker holds only names: the bundle symbolic name, class name, method name and
 * parameter type names. It is registered together with the path variables declared on that
 * method's parameters.
 */
package com.belnonex.websocket.annotation.handler.v1_0_0;

import com.belnonex.annotation.base.v1_0_0.handler.AbstractAnnotationHandler;
import com.belnonex.annotation.osgi.v1_0_0.service.OsgiService;
import com.belnonex.base.env.v1_0_0.GlobalEnvironment;
import com.belnonex.base.env.v1_0_0.config.PropertiesStore;
import com.belnonex.base.env.v1_0_0.config.BeanUtil;
import com.belnonex.mvc.annotation.v1_0_0.annotation.RequestMapping;
import com.belnonex.mvc.api.v1_0_0.control.PathVariable;
import com.belnonex.websocket.annotation.v1_0_0.Websocket;
import com.belnonex.websocket.api.v1_0_0.RequestMappingRegistry;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;

@OsgiService
public class WebsocketAnnotationHandler extends AbstractAnnotationHandler {

	@Override
	public void handleClass(Bundle bundle, Class<?> clazz, Annotation annotation) {
		// Ensures the properties store is remerged at most once per call, before the first string
		// is resolved. No remerge happens unless there is a class mapping or at least one
		// qualifying method.
		boolean remerged = false;
		RequestMapping rm = clazz.getAnnotation(RequestMapping.class);
		// Without a class-level mapping the prefix is empty, so the method mapping is used alone.
		String typeRequestMapping = "";
		if (rm != null) {
			String value = rm.value();
			PropertiesStore.getInstance().remerge();
			remerged = true;
			typeRequestMapping = GlobalEnvironment.getInstance().resolveString(value);
		}
		List<Method> methods = BeanUtil.getMethods(clazz);
		RequestMappingRegistry rmRegistry = RequestMappingRegistry.getInstance();
		for (Method method : methods) {
			RequestMapping mrm = method.getAnnotation(RequestMapping.class);
			if (mrm == null) {
				continue;
			}
			Websocket websocket = method.getAnnotation(Websocket.class);
			if (websocket == null) {
				continue;
			}
			if (!remerged) {
				PropertiesStore.getInstance().remerge();
				remerged = true;
			}
			String methodRequestMapping = GlobalEnvironment.getInstance().resolveString(mrm.value());
			// For example, a class mapping "/chat" plus a method mapping "/{room}" gives
			// "/chat/{room}".
			String fullRequestMapping = typeRequestMapping + methodRequestMapping;
			MethodWebsocketMessageInvoker invoker = new MethodWebsocketMessageInvoker();
			invoker.setBundleName(bundle.getSymbolicName());
			invoker.setClassName(clazz.getName());
			invoker.setMethodName(method.getName());
			// These type names, such as "int" or "java.lang.String", form the method signature
			// that the invoker uses to load the method and to build its cache key.
			List<String> methodParameters = new ArrayList<String>();
			for (Parameter param : method.getParameters()) {
				methodParameters.add(param.getType().getName());
			}
			invoker.setMethodParameters(methodParameters);

			List<PathVariable> pathVariables = new ArrayList<PathVariable>();
			for (Parameter arg : method.getParameters()) {
				com.belnonex.mvc.annotation.v1_0_0.annotation.PathVariable pathVariableAnnotation = arg
						.getAnnotation(com.belnonex.mvc.annotation.v1_0_0.annotation.PathVariable.class);
				if (pathVariableAnnotation != null) {
					String argName = pathVariableAnnotation.value();
					// AUTO uses the reflective parameter name, which is the name the invoker
					// matches on.
					if (com.belnonex.mvc.annotation.v1_0_0.annotation.PathVariable.AUTO.equals(argName)) {

						argName = arg.getName();
					}
					Class<?> argType = arg.getType();
					PathVariable pathVariable = new PathVariable(argName, (Class) argType,
							pathVariableAnnotation.comment());
					pathVariables.add(pathVariable);
				}
			}
			// Parameters without the PathVariable annotation are left out of this list, which may
			// therefore be empty.
			rmRegistry.addRequestMapping(fullRequestMapping, pathVariables, invoker);
		}
	}

}
