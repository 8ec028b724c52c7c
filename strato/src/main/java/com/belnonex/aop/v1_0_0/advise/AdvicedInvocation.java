/*
 * Wraps an invocation so that proceed runs through one advice, while the target, method and
 * arguments still come from the wrapped invocation.
 */
package com.belnonex.aop.v1_0_0.advise;

import com.belnonex.aop.v1_0_0.Invocation;

import java.lang.reflect.Method;

public class AdvicedInvocation implements Invocation {

	private Invocation invocation;
	private Advice advice;

	public AdvicedInvocation(Invocation invocation, Advice advice) {
		this.invocation = invocation;
		this.advice = advice;
	}

	@Override
	public Object proceed() throws Throwable {
		// The advice receives the inner invocation, so its own call to proceed moves one step
		// inward; nesting these wrappers builds a chain of advice.
		return advice.proceed(invocation);
	}

	@Override
	public Object getObject() {
		return invocation.getObject();
	}

	@Override
	public Method getMethod() {
		return invocation.getMethod();
	}

	@Override
	public Object[] getArgs() {
		return invocation.getArgs();
	}

}
