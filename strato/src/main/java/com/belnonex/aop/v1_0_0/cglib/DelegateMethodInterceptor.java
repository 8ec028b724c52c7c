/*
 * Adapts CGLib method interception to the InvocationInterceptor API by wrapping each call in a
 * CGLibInvocation.
 */
package com.belnonex.aop.v1_0_0.cglib;

import com.belnonex.aop.v1_0_0.Invocation;
import com.belnonex.aop.v1_0_0.InvocationInterceptor;
import com.belnonex.aop.v1_0_0.advise.Advice;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

public class DelegateMethodInterceptor implements MethodInterceptor {

	private InvocationInterceptor interceptor;

	public DelegateMethodInterceptor(InvocationInterceptor interceptor) {
		this.interceptor = interceptor;
	}

	@Override
	public final Object intercept(Object target, Method method, Object[] args, MethodProxy proxy) throws Throwable {

		// Targets that are themselves Advice run their own method directly and skip the
		// interceptor, so advice objects are not intercepted.
		if (Advice.class.isInstance(target))
			return proxy.invokeSuper(target, args);

		Invocation invocation = new CGLibInvocation(target, method, args, proxy);

		return interceptor.intercept(invocation);
	}
}
