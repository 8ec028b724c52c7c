/*
 * Runs a request through a chain of interceptor services around a subclass's doInvoke and returns
 * the promise of a ModelAndView. The services come from a shared, time-limited static cache. Each
 * request gets its own copy of that list, filtered by canHandle and sorted ascending. Interceptors
 * are called before the call, then on success or failure, and finally when the promise settles.
 */
package com.belnonex.mvc.api.v1_0_0.control;

import com.belnonex.async.v1_0_0.AsyncContext;
import com.belnonex.async.v1_0_0.AsyncPromise;
import com.belnonex.mvc.api.v1_0_0.activator.Activator;
import com.belnonex.mvc.api.v1_0_0.model.ModelAndView;
import com.belnonex.mvc.api.v1_0_0.util.RequestMeta;
import com.belnonex.mvc.api.v1_0_0.util.RequestParser;
import com.belnonex.osgi.util.v1_0_0.BundleUtil;
import com.belnonex.osgi.util.v1_0_0.Ordered;
import com.belnonex.timedref.v1_0_0.TimedReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractHttpInvoker implements HttpInvoker {

	@Override
	public final AsyncPromise<ModelAndView> invoke(final HttpServletRequest request, final HttpServletResponse response, final PathVariableCollector pvc, final AsyncContext ctx) throws Exception {
		// This is kept because inside the anonymous callbacks below, this would mean the callback,
		// not the invoker.
		final AbstractHttpInvoker self = this;

		final List<HttpInvokerInterceptor> interceptors = getInterceptors(request, response, pvc);

		// The same model goes to every beforeInvocation call and then to doInvoke, so interceptors
		// can fill it in before the subclass runs.
		final ModelAndView mav = new ModelAndView();

		boolean continuee = true;

		for (HttpInvokerInterceptor interceptor : interceptors) {
			// The && short-circuits. With three interceptors where the first returns false, the
			// second and third never get beforeInvocation.
			continuee = continuee && interceptor.beforeInvocation(request, response, pvc, mav, self);
		}

		if (!continuee) {
			// When an interceptor vetoes, the model is returned as built so far. Neither doInvoke
			// nor any success, failure or finally hook runs.
			return AsyncPromise.wrap(mav);
		}

		AsyncPromise<ModelAndView> promise;
		try {
			promise = doInvoke(request, response, pvc, mav, ctx);
		} catch (Exception e) {
			// A call that throws at once fails like a failed promise, so the interceptors still run.
			promise = AsyncPromise.wrapException(e);
		}
		final AsyncPromise<ModelAndView> invokePromise = promise;

		invokePromise.whenDone(new AsyncPromise.DoneCallback<ModelAndView>() {
			@Override
			public void callback(ModelAndView result) throws Exception {
				for (HttpInvokerInterceptor interceptor : interceptors) {
					interceptor.invocationSuccess(request, response, pvc, result, self);
				}
			}
		});

		invokePromise.whenException(new AsyncPromise.DoneCallback<Exception>() {
			@Override
			public void callback(Exception e) throws Exception {
				e.printStackTrace();
				for (HttpInvokerInterceptor interceptor : interceptors) {
					interceptor.invocationFailed(request, response, pvc, e, self);
				}
			}
		});

		invokePromise.whenFinally(new AsyncPromise.DoneCallback<Void>() {

			@Override
			public void callback(Void result) throws Exception {
				for (HttpInvokerInterceptor interceptor : interceptors) {
					interceptor.invokeFinally(request, response, pvc, self);
				}
			}

		});
		return invokePromise;

	}

	/**
	 * The list is parsed into a RequestMeta once, and that RequestMeta is passed to every
	 * canHandle call. Removing and sorting act on a fresh copy, so the cached list is never
	 * changed.
	 */
	private List<HttpInvokerInterceptor> getInterceptors(HttpServletRequest request, HttpServletResponse response, PathVariableCollector pvc) {
		final RequestMeta meta = RequestParser.parse(request);
		final List<HttpInvokerInterceptor> interceptors = getAllInterceptors();
		Iterator<HttpInvokerInterceptor> iter = interceptors.iterator();
		while (iter.hasNext()) {
			HttpInvokerInterceptor interceptor = iter.next();
			if (!interceptor.canHandle(request, response, pvc, meta, this)) {
				iter.remove();
			}
		}
		Collections.sort(interceptors, Ordered.ASCEND);
		return interceptors;
	}

	/**
	 * This cache is shared by all invokers. It is null until the first call and is replaced
	 * whenever it has expired or holds null.
	 */
	private static TimedReference<List<HttpInvokerInterceptor>> _allInterceptors = null;

	private static int _allInterceptorsCacheTTL = 60000;

	/**
	 * The method is synchronized on the class, so only one thread reads or reloads the cache at a
	 * time. A cache hit and a reload both return a new ArrayList that the caller owns.
	 */
	private static synchronized List<HttpInvokerInterceptor> getAllInterceptors() {
		if (_allInterceptors != null && !_allInterceptors.isExpired() && _allInterceptors.getObject() != null) {
			return new ArrayList<HttpInvokerInterceptor>(_allInterceptors.getObject());
		} else {
			List<HttpInvokerInterceptor> interceptors = BundleUtil.getServices(Activator.getContext(), HttpInvokerInterceptor.class, null);
			_allInterceptors = new TimedReference<List<HttpInvokerInterceptor>>(interceptors, _allInterceptorsCacheTTL);
			return new ArrayList<HttpInvokerInterceptor>(interceptors);
		}
	}

	/**
	 * Subclasses do the real work here and may add to mav. If this throws, invoke turns the
	 * exception into a failed promise.
	 */
	public abstract AsyncPromise<ModelAndView> doInvoke(final HttpServletRequest request, final HttpServletResponse response, final PathVariableCollector pvc, ModelAndView mav, AsyncContext ctx) throws Exception;

}
