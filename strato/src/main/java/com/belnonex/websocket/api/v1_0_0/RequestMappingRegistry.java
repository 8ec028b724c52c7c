/*
 * Contract for mapping websocket URL patterns with path variables to message invokers, looking up
 * the invoker for a URL, and removing or listing invokers by bundle name or class. getInstance
 * hands out the shared default registry.
 */
package com.belnonex.websocket.api.v1_0_0;

import com.belnonex.mvc.api.v1_0_0.control.PathVariable;
import com.belnonex.mvc.api.v1_0_0.control.PathVariableCollector;
import com.belnonex.websocket.api.v1_0_0.impl.DefaultRequestMappingRegistry;

import java.util.List;
import java.util.Map;

public interface RequestMappingRegistry {

	void addRequestMapping(String urlPattern, List<PathVariable> pathVariables, WebsocketMessageInvoker invoker);

	WebsocketMessageInvoker getMappedInvoker(String url, PathVariableCollector pvc);

	public static RequestMappingRegistry getInstance() {
		return DefaultRequestMappingRegistry.getInstance();
	}
	
	
	void removeInvokersByBundleName(String bundleName);

	Map<String, WebsocketMessageInvoker> getInvokersByClass(Class<? extends WebsocketMessageInvoker> cls);

}
