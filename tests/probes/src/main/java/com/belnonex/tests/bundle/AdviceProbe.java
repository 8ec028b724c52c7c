/*
 * Wraps every call to BeansProbe.greet, appending " (advised)" to its result, and leaves all other
 * calls unchanged.
 */
package com.belnonex.tests.bundle;

import com.belnonex.annotation.osgi.v1_0_0.service.OsgiService;
import com.belnonex.aop.v1_0_0.Invocation;
import com.belnonex.aop.v1_0_0.advise.Advice;

import java.lang.reflect.Method;

@OsgiService
public class AdviceProbe implements Advice {

	@Override
	public boolean supports(Object target, Method method, Object[] args) {
		return target instanceof BeansProbe && "greet".equals(method.getName());
	}

	@Override
	public Object proceed(Invocation invocation) throws Throwable {
		return invocation.proceed() + " (advised)";
	}

	@Override
	public int getOrder() {
		return 0;
	}
}
