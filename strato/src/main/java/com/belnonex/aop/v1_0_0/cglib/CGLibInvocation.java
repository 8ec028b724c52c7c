/*
 * Records one CGLib-intercepted call so that interceptors can inspect it and run the original
 * method.
 */
package com.belnonex.aop.v1_0_0.cglib;

import com.belnonex.aop.v1_0_0.Invocation;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.MethodProxy;

public class CGLibInvocation implements Invocation {

	private Object target;
	private Method method;
	private Object[] args;
	private MethodProxy proxy;

	public CGLibInvocation(Object target, Method method, Object[] args, MethodProxy proxy) {
		this.target = target;
		this.method = method;
		this.args = args;
		this.proxy = proxy;
	}

	@Override
	public Object proceed() throws Throwable {
		// invokeSuper runs the superclass implementation on the proxy instance itself; calling
		// invoke on that instance would reenter the interceptor and recurse.
		return proxy.invokeSuper(target, args);
	}

	@Override
	public Object getObject() {
		return target;
	}

	@Override
	public Method getMethod() {
		return method;
	}

	@Override
	public Object[] getArgs() {
		return args;
	}

}
