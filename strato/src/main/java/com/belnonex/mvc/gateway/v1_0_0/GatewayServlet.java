/*
 * Routes each HTTP request through one path: the mapping registry finds the invoker for the URI,
 * the HttpInvokerInterceptor services that accept the request run beforeInvocation in ascending
 * order, the invoker runs with an async context, and its whenFinally callback calls finish to run
 * invokeFinally, render the view or report the failure, and flush the response. A failure is
 * logged, sets status 500 and forwards to /syserr/500 when that path is mapped; an unmapped URI
 * gets 404 and /syserr/404 the same way. WebSocket messages use a separate registry and go to
 * their invoker without interceptors or views.
 */
package com.belnonex.mvc.gateway.v1_0_0;

import com.belnonex.async.v1_0_0.AsyncChain;
import com.belnonex.async.v1_0_0.AsyncContext;
import com.belnonex.logging.v1_0_0.api.Log;
import com.belnonex.logging.v1_0_0.api.LogFactory;
import com.belnonex.mvc.api.v1_0_0.control.HttpInvoker;
import com.belnonex.mvc.api.v1_0_0.control.HttpInvokerInterceptor;
import com.belnonex.mvc.api.v1_0_0.control.PathVariableCollector;
import com.belnonex.mvc.api.v1_0_0.control.RequestMappingRegistry;
import com.belnonex.mvc.api.v1_0_0.model.ModelAndView;
import com.belnonex.mvc.api.v1_0_0.util.RequestMeta;
import com.belnonex.mvc.api.v1_0_0.util.RequestParser;
import com.belnonex.mvc.api.v1_0_0.view.ModelEnhancer;
import com.belnonex.mvc.api.v1_0_0.view.View;
import com.belnonex.mvc.api.v1_0_0.view.ViewName;
import com.belnonex.mvc.api.v1_0_0.view.ViewResolver;
import com.belnonex.osgi.util.v1_0_0.BundleUtil;
import com.belnonex.osgi.util.v1_0_0.Ordered;
import com.belnonex.websocket.api.v1_0_0.WebsocketMessage;
import com.belnonex.websocket.api.v1_0_0.WebsocketMessageInvoker;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;

/**
 * The one entry of HTTP requests and WebSocket messages: maps the path to its invoker, runs the
 * interceptors around it, renders the view and commits the response once. An unmapped path
 * answers 404 through /syserr/404, a failure 500 through /syserr/500.
 */
public class GatewayServlet {

	/**
	 * The servlet-standard request attribute for an error's exception; fail stores the exception
	 * there before forwarding, so the /syserr/500 handler can read it.
	 */
	public static final String ERROR_EXCEPTION = "javax.servlet.error.exception";

	private Log log = LogFactory.getLog(getClass());

	private BundleContext context;

	public GatewayServlet(BundleContext context) {
		this.context = context;
	}

	public void service(HttpServletRequest request, HttpServletResponse response) {
		dispatch(request, response);
	}

	/**
	 * Serves the request again under its overridden URI; the caller keeps the response open.
	 */
	public void forward(HttpServletRequest request, HttpServletResponse response) {
		dispatch(request, response);
	}

	private void dispatch(final HttpServletRequest request, final HttpServletResponse response) {
		// Filled by getMappedInvoker with the matched path variable values, then handed to every
		// interceptor and the invoker.
		final PathVariableCollector pvc = new PathVariableCollector();
		final HttpInvoker invoker;
		try {
			// A lookup that throws is reported as a 500 and the response flushed; nothing else
			// runs.
			invoker = RequestMappingRegistry.getInstance().getMappedInvoker(request.getRequestURI(), pvc);
		} catch (Exception e) {
			fail(request, response, e);
			commit(response);
			return;
		}
		if (invoker == null) {
			// The status is set before the forward, so the 404 stays when /syserr/404 is not
			// mapped.
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			forwardIfMapped(request, response, "/syserr/404");
			commit(response);
			return;
		}
		final List<HttpInvokerInterceptor> interceptors = getInterceptors(request, response, pvc, invoker);
		final ModelAndView mav = new ModelAndView();
		// One-element arrays let the lambdas below record a failure and a replacement
		// ModelAndView, since captured locals must be effectively final.
		final Exception[] failure = new Exception[1];
		final ModelAndView[] result = new ModelAndView[] { mav };
		// Each interceptor is added before its beforeInvocation call, so one that returns false or
		// throws is still included and gets invokeFinally in finish.
		final List<HttpInvokerInterceptor> entered = new ArrayList<HttpInvokerInterceptor>();
		try {
			for (HttpInvokerInterceptor interceptor : interceptors) {
				entered.add(interceptor);
				// A false answer stops the chain; finish then runs invokeFinally for the entered
				// interceptors and renders whatever view mav already holds.
				if (!interceptor.beforeInvocation(request, response, pvc, mav, invoker)) {
					// the chain is broken: nothing is invoked
					finish(request, response, pvc, invoker, entered, mav, null);
					return;
				}
			}
			AsyncContext ctx = AsyncChain.create().getContext();
			invoker.invoke(request, response, pvc, ctx, mav).whenDone(r -> {
				// A null result keeps the ModelAndView created above, which the interceptors and
				// the invoker were given.
				if (r != null) {
					result[0] = r;
				}
				try {
					// An interceptor that throws here ends the loop and skips the model enhancers;
					// finish gets the recorded failure and answers 500.
					for (HttpInvokerInterceptor interceptor : entered) {
						interceptor.invocationSuccess(request, response, pvc, result[0], invoker);
					}
				} catch (RuntimeException e) {
					// e.g. a failed commit: the request fails
					failure[0] = e;
					return;
				}
				for (ModelEnhancer enhancer : BundleUtil.getServices(context, ModelEnhancer.class, null)) {
					enhancer.enhance(result[0].getModel());
				}
			}).whenException(e -> {
				failure[0] = e;
				for (HttpInvokerInterceptor interceptor : entered) {
					interceptor.invocationFailed(request, response, pvc, e, invoker);
				}
			}).whenFinally(v -> finish(request, response, pvc, invoker, entered, result[0], failure[0]));
		} catch (Exception e) {
			// A synchronous throw, from beforeInvocation, the invoke call or registering the
			// callbacks, reaches finish with the original mav.
			finish(request, response, pvc, invoker, entered, mav, e);
		}
	}

	private void finish(HttpServletRequest request, HttpServletResponse response, PathVariableCollector pvc, HttpInvoker invoker,
			List<HttpInvokerInterceptor> entered, ModelAndView mav, Exception failure) {
		// Each invokeFinally is guarded on its own, so one failing interceptor does not stop the
		// others or the flush.
		for (HttpInvokerInterceptor interceptor : entered) {
			try {
				interceptor.invokeFinally(request, response, pvc, invoker);
			} catch (Exception e) {
				log.warn("Interceptor failed", e);
			}
		}
		// Rendering happens only without a failure; a render error then becomes the failure and is
		// reported like any other.
		if (failure == null) {
			try {
				render(request, response, mav);
			} catch (Exception e) {
				failure = e;
			}
		}
		if (failure != null) {
			fail(request, response, failure);
		}
		commit(response);
	}

	private List<HttpInvokerInterceptor> getInterceptors(HttpServletRequest request, HttpServletResponse response,
			PathVariableCollector pvc, HttpInvoker invoker) {
		RequestMeta meta = RequestParser.parse(request);
		List<HttpInvokerInterceptor> interceptors = new ArrayList<HttpInvokerInterceptor>();
		// Each interceptor service decides through canHandle, given the parsed URL parts; the
		// accepted ones are then sorted with Ordered.ASCEND.
		for (HttpInvokerInterceptor interceptor : BundleUtil.getServices(context, HttpInvokerInterceptor.class, null)) {
			if (interceptor.canHandle(request, response, pvc, meta, invoker)) {
				interceptors.add(interceptor);
			}
		}
		interceptors.sort(Ordered.ASCEND);
		return interceptors;
	}

	private void render(HttpServletRequest request, HttpServletResponse response, ModelAndView mav) throws Exception {
		View view = mav.getView();
		ViewName viewName = mav.getViewName();
		// A View on mav wins over its view name. Otherwise the resolver whose name equals the view
		// name's resolver part is used, the last one if several match; when none matches the first
		// service stands in, and with no resolvers at all the request fails.
		if (view == null && viewName != null) {
			List<ViewResolver> resolvers = BundleUtil.getServices(context, ViewResolver.class, null);
			ViewResolver resolver = resolvers.isEmpty() ? null : resolvers.get(0);
			for (ViewResolver r : resolvers) {
				if (r.getName().equals(viewName.getResolver())) {
					resolver = r;
				}
			}
			if (resolver == null) {
				throw new IllegalStateException("No view resolver for " + viewName);
			}
			view = resolver.resolveView(viewName, request.getLocale());
		}
		// With neither a View nor a view name nothing is rendered, leaving whatever the invoker
		// wrote.
		if (view != null) {
			view.render(request, response, mav.getModel());
		}
	}

	private void fail(HttpServletRequest request, HttpServletResponse response, Exception e) {
		log.error("Failed to serve " + request.getRequestURI(), e);
		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		request.setAttribute(ERROR_EXCEPTION, e);
		forwardIfMapped(request, response, "/syserr/500");
	}

	private void forwardIfMapped(HttpServletRequest request, HttpServletResponse response, String path) {
		// Skipped when the request is already on that path, so a failing error page does not
		// forward to itself, or when nothing is mapped there; a fresh collector leaves the
		// request's path variables untouched.
		if (path.equals(request.getRequestURI()) || RequestMappingRegistry.getInstance().getMappedInvoker(path, new PathVariableCollector()) == null) {
			return;
		}
		try {
			// A failed forward is only logged, so the status set before stays.
			request.getRequestDispatcher(path).forward(request, response);
		} catch (Exception e) {
			log.error("Failed to forward to " + path, e);
		}
	}

	private void commit(HttpServletResponse response) {
		try {
			response.flushBuffer();
		} catch (Exception e) {
			log.warn("Failed to write the response", e);
		}
	}

	/**
	 * True when a WebSocket handler is mapped to the URI.
	 */
	public boolean websocketReady(String uri) {
		return getWebsocketInvoker(uri, new PathVariableCollector()) != null;
	}

	public void service(WebsocketMessage<?> message) {
		PathVariableCollector pvc = new PathVariableCollector();
		WebsocketMessageInvoker invoker = getWebsocketInvoker(message.getSession().getUri(), pvc);
		if (invoker == null) {
			log.warn("No websocket handler for " + message.getSession().getUri());
			return;
		}
		invoker.invoke(message, pvc, AsyncChain.create().getContext());
	}

	private WebsocketMessageInvoker getWebsocketInvoker(String uri, PathVariableCollector pvc) {
		// The query string is cut off before lookup, e.g. "/chat/7?x=1" is looked up as "/chat/7".
		int query = uri.indexOf('?');
		return com.belnonex.websocket.api.v1_0_0.RequestMappingRegistry.getInstance().getMappedInvoker(query == -1 ? uri : uri.substring(0, query), pvc);
	}
}
