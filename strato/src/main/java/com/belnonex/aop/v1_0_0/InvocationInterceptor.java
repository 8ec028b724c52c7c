/*
 * Hook that receives an intercepted call and returns the value the caller will see.
 */
package com.belnonex.aop.v1_0_0;

public interface InvocationInterceptor {

	public abstract Object intercept(Invocation invocation) throws Throwable;

}
