package com.belnonex.mvc.api.v1_0_0.control;

import com.belnonex.mvc.api.v1_0_0.model.ModelAndView;
import com.belnonex.mvc.api.v1_0_0.util.RequestMeta;
import com.belnonex.osgi.util.v1_0_0.Ordered;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Interceptors are Ordered. canHandle selects them per request; the callbacks then bracket one
 * invocation: beforeInvocation, then invocationSuccess or invocationFailed, then invokeFinally.
 */
public interface HttpInvokerInterceptor extends Ordered {

	/**
	 * @return True if this interceptor can handle, else false.
	 */
	public boolean canHandle(HttpServletRequest request,
			HttpServletResponse response, PathVariableCollector pvc,
			RequestMeta requestMeta, HttpInvoker invoker);

	/**
	 * Calls before http invocation.
	 * 
	 * @return False if chain is breaked, true for continue.
	 */
	public boolean beforeInvocation(HttpServletRequest request,
			HttpServletResponse response, PathVariableCollector pvc, ModelAndView mav, HttpInvoker invoker);

	/**
	 * Calls after http invocation successfully retruned.
	 */
	public void invocationSuccess(HttpServletRequest request,
			HttpServletResponse response, PathVariableCollector pvc,
			ModelAndView mav, HttpInvoker invoker);

	/**
	 * Calls after invocation finally, in any case with or without execption. This chance usually used for releasing reources 
	 * release all request scope objects like transaction etc.
	 */
	public void invokeFinally(HttpServletRequest request,
			HttpServletResponse response, PathVariableCollector pvc,
			HttpInvoker invoker);

	/**
	 * invocation failed with exception, this chance usually use for translate exception's view.
	 */
	public void invocationFailed(HttpServletRequest request,
			HttpServletResponse response, PathVariableCollector pvc, Exception e,
			HttpInvoker invoker);
}
