/*
 * Contract for a handler that answers a matched request asynchronously, using its collected path
 * variables, and reports the name of its bundle.
 */
package com.belnonex.mvc.api.v1_0_0.control;

import com.belnonex.async.v1_0_0.AsyncContext;
import com.belnonex.async.v1_0_0.AsyncPromise;
import com.belnonex.mvc.api.v1_0_0.model.ModelAndView;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HttpInvoker {

	AsyncPromise<ModelAndView> invoke(final HttpServletRequest request, final HttpServletResponse response, final PathVariableCollector pvc, AsyncContext ctx) throws Exception;

	String getBundleName();

}
