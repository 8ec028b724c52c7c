/*
 * Shared interceptor for bean proxies. On each call it takes the Advice services, cached in an
 * NCache under the default key and sorted with Ordered.DECEND. It wraps the invocation once for
 * each advice whose supports() accepts the target, method and arguments, then proceeds through the
 * resulting chain.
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

    private static OsgiMethodInterceptor instance = null;

    public static synchronized OsgiMethodInterceptor getInstance() {
        if (instance == null) {
            instance = new OsgiMethodInterceptor();
        }

        return instance;
    }

    private NCache<List<Advice>> adviceCache = NCache.newInstance();

    /**
     * Runs when the cache has no entry; it reads services through the activator's context, so it
     * needs the bundle to be started.
     */
    private DataLoader<List<Advice>> loader = new DataLoader<List<Advice>>() {
        @Override
        public List<Advice> load() throws Exception {
            BundleContext context = Activator.getContext();

            List<Advice> advices =
                    BundleUtil.getServices(context, Advice.class, null);
            Collections.sort(advices, Ordered.DECEND);

            return advices;
        }
    };

    private List<Advice> getAdvices() {
        return adviceCache.get(NCache.DEFAULT_KEY, loader);
    }

    public Object intercept(Invocation invocation) throws Throwable {
        Invocation current = invocation;

        List<Advice> advices = getAdvices();

        // With no advice list, no chain is built and the call goes directly to the target.
        if (advices == null) {
            return current.proceed();
        }

        Object object = current.getObject();
        Method method = current.getMethod();
        Object[] args = current.getArgs();

        // Each match wraps the previous invocation, so matching advices A then B give
        // AdvicedInvocation(AdvicedInvocation(original, A), B), with the last match outermost.
        for (Advice advice : advices) {
            if (advice.supports(object, method, args)) {
                current = new AdvicedInvocation(current, advice);
            }
        }

        return current.proceed();
    }
}
