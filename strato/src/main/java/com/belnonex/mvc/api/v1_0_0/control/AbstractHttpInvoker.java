/*
 * Lets subclasses implement doInvoke while invoke stays final. invoke passes the same objects on,
 * with mav and ctx swapped in order. Any Exception that doInvoke throws synchronously becomes a
 * promise from AsyncPromise.wrapException instead of propagating. getBundleName is left to
 * subclasses.
 */
package com.belnonex.mvc.api.v1_0_0.control;

import com.belnonex.async.v1_0_0.AsyncContext;
import com.belnonex.async.v1_0_0.AsyncPromise;
import com.belnonex.mvc.api.v1_0_0.model.ModelAndView;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractHttpInvoker implements HttpInvoker {

	@Override
	final public AsyncPromise<ModelAndView> invoke(HttpServletRequest request,
			HttpServletResponse response, PathVariableCollector pvc, AsyncContext ctx, ModelAndView mav) throws Exception{
		
		try{
			return doInvoke(request, response, pvc, mav, ctx);

		}catch(Exception e){
			return AsyncPromise.wrapException(e);
		}
	
	}

	public abstract AsyncPromise<ModelAndView> doInvoke(
			HttpServletRequest request, HttpServletResponse response,
			PathVariableCollector pvc, ModelAndView mav, AsyncContext ctx) throws Exception;

}
