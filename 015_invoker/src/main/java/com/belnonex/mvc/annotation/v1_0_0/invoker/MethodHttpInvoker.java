/*
 * Dispatches an HTTP request to a controller method that is named by bundle, class, method and
 * parameter-type strings. Each of these pieces is resolved through one shared time-limited cache.
 * doInvoke looks up the bundle, the Method and the controller instance, fills each argument from a
 * matching path variable or by declared type, then calls the method reflectively. A synchronous
 * String, View or ModelAndView result is folded into the supplied ModelAndView, tagged with the
 * bundle and returned as an already-completed promise. A method taking an AsyncContext must
 * declare an AsyncPromise-compatible return, and its own promise is returned as is.
 */
package com.belnonex.mvc.annotation.v1_0_0.invoker;

import com.belnonex.async.v1_0_0.AsyncContext;
import com.belnonex.async.v1_0_0.AsyncPromise;
import com.belnonex.beans.v1_0_0.BeanUtil;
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
	 * Shared by every invoker; keys are prefixed with bundle-, method- or controller- so the three
	 * kinds of entry do not collide.
	 */
	private static NCache<Object> cache = NCache.newInstance().setTimeToLive(1000);

	@Override
	public AsyncPromise<ModelAndView> doInvoke(HttpServletRequest request, HttpServletResponse response, PathVariableCollector pvc, ModelAndView mav, AsyncContext ctx) throws Exception {
		Method method = getMethod();
		Bundle bundle = getBundle();

		Object[] args;
		// Entered before the try so the exit in the finally block always pairs with this enter,
		// even when argument binding or the controller call throws.
		Tracer.getThreadLocal().enter("mvc");
		try {
			boolean async = false;
			Parameter[] parameters = method.getParameters();
			args = new Object[parameters.length];
			for (int i = 0; i < parameters.length; i++) {
				Parameter parameter = parameters[i];
				// A path variable whose name matches the annotated name, else the parameter's, wins
				// over any type-based injection. Reflection gives real parameter names only for classes compiled with
				// -parameters; otherwise names are arg0, arg1 and so on.
				com.belnonex.mvc.annotation.v1_0_0.annotation.PathVariable pva = parameter
						.getAnnotation(com.belnonex.mvc.annotation.v1_0_0.annotation.PathVariable.class);
				PathVariable pv = pvc.getPathVariable(pva != null && !com.belnonex.mvc.annotation.v1_0_0.annotation.PathVariable.AUTO.equals(pva.value())
						? pva.value() : parameter.getName());
				// Branch order matters: a parameter declared as Object is assignable from every
				// listed type, so it receives the ModelAndView; a parameter matching no path
				// variable or type stays null.
				if (pv != null)
					args[i] = pv.getValue();
				else if (parameter.getType().isAssignableFrom(ModelAndView.class)) {
					args[i] = mav;
				}
				else if (parameter.getType().isAssignableFrom(HttpServletRequest.class)) {
					args[i] = request;
				}
				else if (parameter.getType().isAssignableFrom(HttpServletResponse.class)) {
					args[i] = response;
				}
				else if (parameter.getType().isAssignableFrom(Bundle.class)) {
					args[i] = bundle;
				}
				else if (parameter.getType().isAssignableFrom(BundleContext.class)) {
					if (bundle != null)
						args[i] = bundle.getBundleContext();
					else
						args[i] = null;
				}
				else if (parameter.getType().isAssignableFrom(AsyncContext.class)) {
					args[i] = ctx;
					// Any AsyncContext parameter switches the call onto the async path below.
					async = true;
				}
			}

			Object controller = getController();
			// The call is made on the method BeanUtil finds on the controller's runtime class by
			// the cached Method's name and parameter types.
			Method wrappedMethod = BeanUtil.getMethod(controller.getClass(), method.getName(), method.getParameterTypes());
			Class<?> returnClass = method.getReturnType();
			if (async) {
				// The declared return must be AsyncPromise or a supertype such as Object;
				// otherwise a failed promise is returned and the method is never called.
				if (!returnClass.isAssignableFrom(AsyncPromise.class)) {
					return AsyncPromise.wrapException(new Exception(method + " must return AsyncPromise<?>"));
				}

				// The controller's promise is returned unchanged, so none of the view or bundle
				// handling below runs for async methods.
				return (AsyncPromise<ModelAndView>) wrappedMethod.invoke(controller, args);
			}

			Object returnObject = wrappedMethod.invoke(controller, args);

			// Chosen by the declared return type, not the returned object: a method declared to
			// return Object leaves mav untouched even when it returns a String.
			if (String.class.equals(returnClass)) {
				String viewName = (String) returnObject;
				mav.setViewName(viewName);
			}
			else if (View.class.equals(returnClass)) {
				View view = (View) returnObject;
				mav.setView(view);
			}
			else if (ModelAndView.class.equals(returnClass)) {
				ModelAndView source = (ModelAndView) returnObject;
				if (source != null)
					merge(mav, source);
			}

			if (mav != null) {
				// Runs after merge, so this overrides any invoking bundle copied from a returned
				// ModelAndView.
				mav.setInvokingBundle(bundle);
				ViewName vn = mav.getViewName();
				// A view name that names no bundle is bound to the controller bundle's symbolic
				// name.
				if (vn != null && vn.getBundle() == null) {
					vn.setBundle(bundle.getSymbolicName());
				}
			}
			return AsyncPromise.wrap(mav);
		}
		finally {
			Tracer.getThreadLocal().exit();
		}
	}

	private void merge(ModelAndView mav, ModelAndView mav2) {
		// View and view name are copied as a pair whenever the source sets either, so a source
		// with only a name clears any View already on mav; source model entries overwrite same-key
		// entries.
		if (mav2.getViewName() != null || mav2.getView() != null) {
			mav.setView(mav2.getView());
			mav.setViewName(mav2.getViewName());
		}

		if (mav2.getInvokingBundle() != null)
			mav.setInvokingBundle(mav2.getInvokingBundle());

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
		return (Method) cache.get("method-" + methodSignature, new MethodLoader(bundle, className, methodName, methodParameters));
	}

	private String getFullSignature() {
		// Example: className a.B, methodName show and parameters [java.lang.String, int] give
		// a.B.show(java.lang.String,int); the loop leaves a trailing comma that deleteCharAt
		// removes.
		StringBuffer buf = new StringBuffer();
		buf.append(className).append(".").append(methodName);
		buf.append("(");
		if (methodParameters != null) {
			for (String param : methodParameters)
				buf.append(param).append(",");
			buf.deleteCharAt(buf.length() - 1);
		}
		buf.append(")");

		return buf.toString();
	}

	public Object getController() {
		Bundle bundle = getBundle();
		// Keyed by bundle name and class, so every invoker for the same controller class shares
		// one instance.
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
			// Each parameter shows only as a dot, so two parameters print as (..).
			for (int i = 0; i < len; i++) {
				buf.append(".");
			}
		}
		buf.append(")");
		buf.append("[@").append(bundleName).append("]");

		return buf.toString();
	}

}
