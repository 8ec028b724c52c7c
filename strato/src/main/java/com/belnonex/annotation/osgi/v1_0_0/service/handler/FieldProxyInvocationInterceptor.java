/*
 * Interception behind a proxy for an @OsgiWired interface field: each call not declared by Object
 * is forwarded reflectively to a service found by interface name and filter through the bundle's
 * context. getTarget caches the found service in a TimedReference and queries again once that
 * expires or is empty, and makeAdaptee adds an OsgiWiredIntrospector adapter over this
 * interceptor.
 */
package com.belnonex.annotation.osgi.v1_0_0.service.handler;

import com.belnonex.annotation.osgi.v1_0_0.service.introspect.OsgiWiredIntrospector;
import com.belnonex.aop.v1_0_0.Invocation;
import com.belnonex.aop.v1_0_0.adapter.AdaptableInvocationInterceptor;
import com.belnonex.timedref.v1_0_0.TimedReference;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.osgi.framework.Bundle;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class FieldProxyInvocationInterceptor extends
		AdaptableInvocationInterceptor {
	/**
	 * Weak, so the proxy does not keep the bundle reachable; once it is cleared getTarget returns
	 * null.
	 */
	private WeakReference<Bundle> bundleRef = null;
	private String query = null;
	private String interfaceName = null;
	private TimedReference<Object> targetRef = null;

	public FieldProxyInvocationInterceptor(Bundle bundle, String query,
			Class<?> intf) {
		interfaceName = intf.getName();
		this.bundleRef = new WeakReference<Bundle>(bundle);
		this.query = query;
	}

	public Object getTarget() {
		if (targetRef != null && !targetRef.isExpired()) {
			Object target = targetRef.getObject();
			if (target != null) {
				return target;
			}
		}
		if (bundleRef == null) {
			return null;
		}
		Bundle bundle = bundleRef.get();
		if (bundle == null) {
			return null;
		}
		try {
			ServiceReference<?>[] srs = bundle.getBundleContext()
					.getServiceReferences(interfaceName, query);
			if (srs == null || srs.length == 0) {
				return null;
			}
			// When several references match the filter, only the first one returned is used.
			ServiceReference<?> sr = srs[0];
			Object target = bundle.getBundleContext().getService(sr);

			targetRef = new TimedReference<Object>(target);
			return target;
		} catch (InvalidSyntaxException e) {
			throw new RuntimeException(e);
		}

	}

	public Object doIntercept(Invocation invocation) throws Throwable {
		Method method = invocation.getMethod();
		Object[] args = invocation.getArgs();
		// Methods declared by Object run Object's own code on the proxy and never cause a service
		// lookup.
		if (method.getDeclaringClass().equals(Object.class)) {
			return invocation.proceed();
		}
		Object target = getTarget();
		// A missing service is reported at call time, naming the interface and query, rather than
		// when the field was wired.
		if (target == null) {
			throw new NullPointerException("No service found for "
					+ interfaceName + "(query:" + query + ")");
		}
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Rethrowing the cause lets callers see the service's own exception instead of the
			// reflective wrapper.
			if (e.getCause() != null) {
				throw e.getCause();
			}
			throw e;
		}
	}

	@Override
	protected Object makeAdaptee(Class<?> adapterClass, Invocation invocation) {
		if (OsgiWiredIntrospector.class.equals(adapterClass)) {
			return new OsgiWiredIntrospector(this);
		}
		return super.makeAdaptee(adapterClass, invocation);
	}
}
