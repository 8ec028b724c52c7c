/*
 * Reflection-backed invocation record whose proceed calls the method on the held target with the
 * held arguments.
 */
package com.belnonex.aop.v1_0_0.reflect;

import com.belnonex.aop.v1_0_0.Invocation;

import java.lang.reflect.Method;

public class ReflectInvocation implements Invocation {

	private Object target;
	private Method method;
	private Object[] args;

	public ReflectInvocation(Object target, Method method, Object[] args) {
		this.target = target;
		this.method = method;
		this.args = args;
	}

	@Override
	public Object proceed() throws Throwable {
		// Method.invoke wraps exceptions thrown by the target in InvocationTargetException, so
		// callers see that wrapper instead of the original exception.
		return method.invoke(target, args);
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
