/*
 * Wraps the field proxy interceptor passed at construction and reports whether it currently holds
 * a target.
 */
package com.belnonex.annotation.osgi.v1_0_0.service.introspect;

import com.belnonex.annotation.osgi.v1_0_0.service.handler.FieldProxyInvocationInterceptor;
import com.belnonex.aop.v1_0_0.adapter.AopAdaptee;

public class OsgiWiredIntrospector implements AopAdaptee {

	private FieldProxyInvocationInterceptor fieldProxyInvocationInterceptor;

	public OsgiWiredIntrospector(FieldProxyInvocationInterceptor fieldProxyInvocationInterceptor) {
		this.fieldProxyInvocationInterceptor = fieldProxyInvocationInterceptor;
	}

	/**
	 * Asks the interceptor on each call, so the result follows its current target; a null
	 * interceptor throws NullPointerException.
	 */
	public boolean hasTarget() {
		if (fieldProxyInvocationInterceptor.getTarget() != null)			
			return true;
		return false;
	}

}
