/*
 * Describes one intercepted call: its target, method and arguments, plus a way to run it.
 */
package com.belnonex.aop.v1_0_0;

import java.lang.reflect.Method;

public interface Invocation {

	public abstract Object proceed() throws Throwable;

	public abstract Object getObject();

	public abstract Method getMethod();

	public abstract Object[] getArgs();

}
