/*
 * Contract for a request handler: invoke yields the ModelAndView through an AsyncPromise, and
 * getBundleName tags the invoker so the registry can remove all invokers of one bundle.
 */
package com.belnonex.mvc.api.v1_0_0.control;

import com.belnonex.async.v1_0_0.AsyncContext;
import com.belnonex.async.v1_0_0.AsyncPromise;
import com.belnonex.mvc.api.v1_0_0.model.ModelAndView;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HttpInvoker {
	public AsyncPromise<ModelAndView> invoke(HttpServletRequest request, HttpServletResponse response,
			PathVariableCollector pvc, AsyncContext ctx, ModelAndView mav) throws Exception;
	
	public String getBundleName();
}
