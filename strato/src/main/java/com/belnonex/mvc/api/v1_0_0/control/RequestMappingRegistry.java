/*
 * Maps URL patterns to HttpInvokers and resolves request paths back to them, recording path
 * variables in a PathVariableCollector. getInstance returns the shared
 * DefaultRequestMappingRegistry; invokers can also be dropped by bundle name or listed by class.
 */
package com.belnonex.mvc.api.v1_0_0.control;

import com.belnonex.mvc.api.v1_0_0.control.impl.DefaultRequestMappingRegistry;

import java.util.List;
import java.util.Map;

public interface RequestMappingRegistry {

	public void addRequestMapping(String pathPattern,
			List<PathVariable> pathVariables, HttpInvoker invoker);

	public HttpInvoker getMappedInvoker(String path,
			PathVariableCollector pvCollector);

	public static RequestMappingRegistry getInstance() {
		return DefaultRequestMappingRegistry.getInstance();
	}

	public void removeInvokersByBundleName(String bundleName);

	public <T extends HttpInvoker> Map<String, T> getInvokersByClass(Class<T> cls);

}
