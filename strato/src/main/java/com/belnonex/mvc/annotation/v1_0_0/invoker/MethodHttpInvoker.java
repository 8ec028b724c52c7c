/*
 * Runs one mapped controller method for a request. The bundle, the Method and the controller are
 * fetched from a static NCache whose entries live one second, under keys prefixed "bundle-",
 * "method-" and "controller-". Arguments are filled from path variables or injected by type. The
 * method is invoked on the cached controller, and its return value is folded into the
 * ModelAndView. The result comes back as an AsyncPromise, or as the controller's own promise for
 * async methods.
 */
package com.belnonex.mvc.annotation.v1_0_0.invoker;

import com.belnonex.async.v1_0_0.AsyncContext;
import com.belnonex.async.v1_0_0.AsyncPromise;
import com.belnonex.base.env.v1_0_0.config.BeanUtil;
import com.belnonex.mvc.api.v1_0_0.control.AbstractHttpInvoker;
import com.belnonex.mvc.api.v1_0_0.control.PathVariable;
import com.belnonex.mvc.api.v1_0_0.control.PathVariableCollector;
import com.belnonex.mvc.api.v1_0_0.model.ModelAndView;
import com.belnonex.mvc.api.v1_0_0.view.View;
import com.belnonex.mvc.api.v1_0_0.view.ViewName;
import com.belnonex.ncache.v2_6_5.DataLoader;
import com.belnonex.ncache.v2_6_5.NCache;
import com.belnonex.tracecall.v1_0_0.Tracer;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class MethodHttpInvoker extends AbstractHttpInvoker {

	private String bundleName;
	private String className;
	private String methodName;
	private List<String> methodParameters;

	/**
	 * Shared by all invokers; the key prefixes keep bundles, methods and controllers from
	 * colliding in the one cache.
	 */
	private static NCache<Object> cache;
	static {
		cache = NCache.newInstance().setTimeToLive(1000); // Invalidate after one second,
		// Only surviving the burst of requests
	}

	public AsyncPromise<ModelAndView> doInvoke(HttpServletRequest request, HttpServletResponse response,
			PathVariableCollector pvc, ModelAndView mav, AsyncContext ctx) throws Exception {
		// Called before the try, so a failure here or in getBundle is thrown out of doInvoke
		// instead of becoming a failed promise, and the tracer is never entered.
		Method method = getMethod();
		Bundle bundle = getBundle();
		Tracer.getThreadLocal().enter("mvc");
		try {
			boolean async = false;

			// Construct arguments array
			Parameter[] parameters = method.getParameters();
			// A parameter that matches none of the cases below is left null.
			Object[] args = new Object[parameters.length];
			for (int i = 0; i < parameters.length; i++) {
				Parameter parameter = parameters[i];

				// A path variable matched by its annotated name, else the parameter name, takes
				// precedence over injection by type.
				com.belnonex.mvc.annotation.v1_0_0.annotation.PathVariable pva = parameter
						.getAnnotation(com.belnonex.mvc.annotation.v1_0_0.annotation.PathVariable.class);
				PathVariable pv = pvc.getPathVariable(pva != null && !com.belnonex.mvc.annotation.v1_0_0.annotation.PathVariable.AUTO.equals(pva.value())
						? pva.value() : parameter.getName());
				if (pv != null) {
					args[i] = pv.getValue();
				} else if (parameter.getType().isAssignableFrom(ModelAndView.class)) {
					args[i] = mav;
				} else if (parameter.getType().isAssignableFrom(HttpServletRequest.class)) {
					args[i] = request;
				} else if (parameter.getType().isAssignableFrom(HttpServletResponse.class)) {
					args[i] = response;
				} else if (parameter.getType().isAssignableFrom(Bundle.class)) {
					args[i] = bundle;
				} else if (parameter.getType().isAssignableFrom(BundleContext.class)) {
					if (bundle != null) {
						args[i] = bundle.getBundleContext();
					} else {
						args[i] = null;
					}
				} else if (parameter.getType().isAssignableFrom(AsyncContext.class)) {
					// Any AsyncContext parameter marks the call as async.
					args[i] = ctx;
					async = true;
				}
			}

			Object controller = getController();
			// Looked up again on the runtime class of the object BeanCreator produced, so the call
			// goes to that object's own method with the same name and parameter types.
			Method wrappedMethod = BeanUtil.getMethod(controller.getClass(), method.getName(),
					method.getParameterTypes());

			Class<?> returnClass = method.getReturnType();
			// An async method must declare a return type that AsyncPromise can be assigned to. Its
			// promise is returned as is, which skips the view handling below.
			if (async) {
				if (!returnClass.isAssignableFrom(AsyncPromise.class)) {
					return AsyncPromise.wrapException(new Exception(method + " must return AsyncPromise<?>"));
				}
				return (AsyncPromise<ModelAndView>) wrappedMethod.invoke(controller, args);
			}

			Object returnObject = wrappedMethod.invoke(controller, args);

			// Declared return types are compared with equals, so only exactly ModelAndView, String
			// or View are folded in. Any other type, void included, leaves mav as the controller
			// left it.
			if (ModelAndView.class.equals(returnClass)) {
				ModelAndView mav2 = (ModelAndView) returnObject;
				if (mav2 != null) {
					merge(mav, mav2);
				}
			} else if (String.class.equals(returnClass)) {
				String viewName = (String) returnObject;
				mav.setViewName(viewName);
			} else if (View.class.equals(returnClass)) {
				View view = (View) returnObject;
				mav.setView(view);
			}
			// The invoking bundle is set to this invoker's bundle after any merge.
			if (mav != null) {
				mav.setInvokingBundle(bundle);

				ViewName vn = mav.getViewName();
				if (vn != null) {
					// A view name with no bundle gets the symbolic name of the bundle that owns
					// the controller.
					if (vn.getBundle() == null) {
						vn.setBundle(bundle.getSymbolicName()); // If no bundle
						// designated, then
						// get the bundle that
						// invoked this method
					}
				}
			}
			return AsyncPromise.wrap(mav); // return AsyncPromise with the
											// current ModelAndView
		} catch (Exception e) {
			e.printStackTrace();
			return AsyncPromise.wrapException(e);
		} catch (Error e) {
			// An Error is wrapped in an Exception before it goes into the promise.
			e.printStackTrace();
			return AsyncPromise.wrapException(new Exception(e));
		} finally {
			// Pairs with the enter call at the start of the try on every path through it.
			Tracer.getThreadLocal().exit();
		}
	}

	/**
	 * View and view name are copied as a pair when either is set, so a mav2 with only a view name
	 * clears any view already in mav. Model entries from mav2 overwrite entries with the same key.
	 */
	private void merge(ModelAndView mav, ModelAndView mav2) {
		if (mav2.getViewName() != null || mav2.getView() != null) {
			mav.setView(mav2.getView());
			mav.setViewName(mav2.getViewName());
		}
		if (mav2.getInvokingBundle() != null) {
			mav.setInvokingBundle(mav2.getInvokingBundle());
		}

		if (mav2.getModel() != null) {
			mav.getModel().putAll(mav2.getModel());
		}
	}

	public Bundle getBundle() {
		DataLoader<Object> loader = new BundleLoader(bundleName);
		return (Bundle) cache.get("bundle-" + bundleName, loader);
	}

	public Method getMethod() {
		String methodSignature = getFullSignature();
		Bundle bundle = getBundle();
		return (Method) cache.get("method-" + methodSignature,
				new MethodLoader(bundle, className, methodName, methodParameters));
	}

	/**
	 * Builds the cache key for getMethod: parameters ["java.lang.String","int"] give
	 * "Foo.bar(java.lang.String,int)", with the trailing comma removed, and a null or empty list
	 * gives "Foo.bar()".
	 */
	private String getFullSignature() {
		StringBuffer buf = new StringBuffer();
		buf.append(className).append(".").append(methodName);
		buf.append("(");
		if (methodParameters != null && !methodParameters.isEmpty()) {
			for (String param : methodParameters) {
				buf.append(param).append(",");
			}
			buf.deleteCharAt(buf.length() - 1); // delete the last ","
		}
		buf.append(")");
		return buf.toString();
	}

	public Object getController() {
		Bundle bundle = getBundle();
		// Keyed by bundle and class name, so every invoker on one class of a bundle shares a single
		// controller while it is cached.
		return cache.get("controller-" + bundleName + "/" + className, new ControllerLoader(bundle, className));
	}

	public String getBundleName() {
		return bundleName;
	}

	public void setBundleName(String bundleName) {
		this.bundleName = bundleName;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public List<String> getMethodParameters() {
		return methodParameters;
	}

	public void setMethodParameters(List<String> methodParameters) {
		this.methodParameters = methodParameters;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(className).append(".");
		buf.append(methodName);
		buf.append("(");
		if (methodParameters != null) {
			int len = methodParameters.size();
			for (int i = 0; i < len; i++) {
				buf.append(".");
			}
		}
		buf.append(")");
		buf.append("[@").append(bundleName).append("]");
		return buf.toString();
	}
}
