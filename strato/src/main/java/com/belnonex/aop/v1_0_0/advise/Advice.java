/*
 * Ordered piece of advice that says whether it applies to a given call and, if it does, runs that
 * call through proceed.
 */
package com.belnonex.aop.v1_0_0.advise;

import com.belnonex.aop.v1_0_0.Invocation;
import com.belnonex.osgi.util.v1_0_0.Ordered;

import java.lang.reflect.Method;

public interface Advice extends Ordered {

	public abstract boolean supports(Object target, Method method, Object[] args);

	public abstract Object proceed(Invocation invocation) throws Throwable;

}
