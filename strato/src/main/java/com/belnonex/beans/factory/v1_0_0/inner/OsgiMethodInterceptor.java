/*
 * Routes each proxied method call through the Advice services registered in OSGi. The advice list
 * is loaded through the activator's bundle context, sorted with Ordered.DECEND, and kept in an
 * NCache under its default key, so the registry is not queried on every call. For each call, every
 * advice whose supports() accepts the target, method and arguments wraps the invocation, and the
 * outermost wrapper then proceeds.
 */
package com.belnonex.beans.factory.v1_0_0.inner;

import com.belnonex.aop.v1_0_0.Invocation;
import com.belnonex.aop.v1_0_0.InvocationInterceptor;
import com.belnonex.aop.v1_0_0.advise.Advice;
import com.belnonex.aop.v1_0_0.advise.AdvicedInvocation;
import com.belnonex.beans.factory.v1_0_0.activator.Activator;
import com.belnonex.ncache.v2_6_5.DataLoader;
import com.belnonex.ncache.v2_6_5.NCache;
import com.belnonex.osgi.util.v1_0_0.BundleUtil;
import com.belnonex.osgi.util.v1_0_0.Ordered;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.osgi.framework.BundleContext;

public class OsgiMethodInterceptor implements InvocationInterceptor {

	/**
	 * Created lazily under the class lock by getInstance().
	 */
	private static OsgiMethodInterceptor instance = null;

	/**
	 * return singleton
	 */
	public synchronized static OsgiMethodInterceptor getInstance() {

		if (OsgiMethodInterceptor.instance == null) {
			OsgiMethodInterceptor.instance = new OsgiMethodInterceptor();
		}
		return OsgiMethodInterceptor.instance;
	}

	private NCache<List<Advice>> adviceCache = NCache.newInstance();

	private DataLoader<List<Advice>> loader = new DataLoader<List<Advice>>() {

		@Override
		public List<Advice> load() throws Exception {

			BundleContext context = Activator.getContext();
			List<Advice> advices = BundleUtil.getServices(context, Advice.class, null);
			Collections.sort(advices, Ordered.DECEND);
			return advices;
		}

	};

	private List<Advice> getAdvices() {

		return this.adviceCache.get(NCache.DEFAULT_KEY, this.loader);
	}

	@Override
	public Object intercept(Invocation invocation) throws Throwable {

		List<Advice> advices = this.getAdvices();
		if (advices == null) {
			return invocation.proceed();
		}

		Object o = invocation.getObject();
		Method method = invocation.getMethod();
		Object[] args = invocation.getArgs();
		// Each supporting advice wraps the invocation built so far. With A then B both supporting,
		// the result is B's wrapper around A's wrapper around the original call.
		for (Advice advice : advices) {
			if (advice.supports(o, method, args)) {
				invocation = new AdvicedInvocation(invocation, advice);
			}
		}
		return invocation.proceed();
	}
}
