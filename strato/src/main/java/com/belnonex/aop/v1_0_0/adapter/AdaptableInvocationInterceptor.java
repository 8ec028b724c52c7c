/*
 * Sends calls to AopAdaptable's stratoAdaptTo to makeAdaptee, along with the requested class, and
 * passes every other intercepted call to the subclass's doIntercept.
 */
package com.belnonex.aop.v1_0_0.adapter;

import com.belnonex.aop.v1_0_0.Invocation;
import com.belnonex.aop.v1_0_0.InvocationInterceptor;

import java.lang.reflect.Method;

public abstract class AdaptableInvocationInterceptor implements InvocationInterceptor {

	@Override
	public final Object intercept(Invocation invocation) throws Throwable {
		Method method = invocation.getMethod();
		Method adaptMethod = AopAdaptable.class.getMethod("stratoAdaptTo", Class.class);
		// Method.equals compares declaring class, name, parameter and return types, so it matches
		// only the Method declared on AopAdaptable.
		if (adaptMethod.equals(method)){
			// stratoAdaptTo takes a single Class parameter, so args[0] holds the requested adaptee
			// type.
			Class<?> cls = (Class<?>) (invocation.getArgs()[0]);

			return makeAdaptee(cls, invocation);

		}
		return doIntercept(invocation);
	}

	protected abstract Object doIntercept(Invocation invocation) throws Throwable;

	/**
	 * Returns null unless a subclass overrides it.
	 */
	protected Object makeAdaptee(Class<?> cls, Invocation invocation){
		return null;
	}

}
