/*
 * JDK dynamic proxy handler that passes each call to an InvocationInterceptor, bound to the stored
 * object rather than to the proxy.
 */
package com.belnonex.aop.v1_0_0.reflect;

import com.belnonex.aop.v1_0_0.Invocation;
import com.belnonex.aop.v1_0_0.InvocationInterceptor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class DelegateInvocationHandler implements InvocationHandler {

	private InvocationInterceptor interceptor;
	private Object object;
	
	public DelegateInvocationHandler(InvocationInterceptor interceptor, Object object) {
		this.interceptor = interceptor;
		this.object = object;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		
		// Using the stored object as the target instead of the proxy means proceed reaches the
		// real object and does not loop back through the proxy.
		Invocation invocation = new ReflectInvocation(object, method, args);
		
		return interceptor.intercept(invocation);
	}

	
}
