/*
 * Calls a controller method by reflection when a websocket message arrives. The bundle, controller
 * instance and Method are looked up through one cache shared by all instances, under string keys
 * built from the configured names. The four properties must be set before invoke runs. invoke
 * fills each parameter from a matching path variable, the bundle, its context or the message, then
 * calls the method on the controller. If the reflective call fails, the stack trace is printed and
 * also written back to the message's session.
 */
package com.belnonex.websocket.annotation.handler.v1_0_0;

import com.belnonex.async.v1_0_0.AsyncContext;
import com.belnonex.base.env.v1_0_0.config.BeanUtil;
import com.belnonex.mvc.annotation.v1_0_0.invoker.BundleLoader;
import com.belnonex.mvc.annotation.v1_0_0.invoker.ControllerLoader;
import com.belnonex.mvc.annotation.v1_0_0.invoker.MethodLoader;
import com.belnonex.mvc.api.v1_0_0.control.PathVariable;
import com.belnonex.mvc.api.v1_0_0.control.PathVariableCollector;
import com.belnonex.ncache.v2_6_5.DataLoader;
import com.belnonex.ncache.v2_6_5.NCache;
import com.belnonex.websocket.api.v1_0_0.WebsocketMessage;
import com.belnonex.websocket.api.v1_0_0.WebsocketMessageInvoker;
import com.belnonex.websocket.api.v1_0_0.WebsocketSession;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class MethodWebsocketMessageInvoker implements WebsocketMessageInvoker {
	private String bundleName;
	private String className;
	private String methodName;
	private List<String> methodParameters;

	/**
	 * Every instance uses this one cache, and each key starts with its kind ("bundle-",
	 * "controller-", "method-"). Invokers that name the same bundle, class or signature therefore
	 * use the same entry.
	 */
	private static NCache<Object> cache = NCache.newInstance().setTimeToLive(1000);

	/**
	 * @return the bundleName
	 */
	public String getBundleName() {
		return bundleName;
	}

	/**
	 * @param bundleName the bundleName to set
	 */
	public void setBundleName(String bundleName) {
		this.bundleName = bundleName;
	}

	/**
	 * @return the className
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * @param className the className to set
	 */
	public void setClassName(String className) {
		this.className = className;
	}

	/**
	 * @return the methodName
	 */
	public String getMethodName() {
		return methodName;
	}

	/**
	 * @param methodName the methodName to set
	 */
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	/**
	 * @return the methodParameters
	 */
	public List<String> getMethodParameters() {
		return methodParameters;
	}

	/**
	 * @param methodParameters the methodParameters to set
	 */
	public void setMethodParameters(List<String> methodParameters) {
		this.methodParameters = methodParameters;
	}

	public void invoke(WebsocketMessage<?> message, PathVariableCollector pvc, AsyncContext ctx) {
		Method method = getMethod();
		Bundle bundle = getBundle();
		Parameter[] parameters = method.getParameters();
		Object[] args = new Object[parameters.length];
		// Checks run in a fixed order: a path variable with the same name, then Bundle, then
		// BundleContext, then the message. A parameter that matches none of these is left null.
		for (int i = 0; i < parameters.length; i++) {
			Parameter parameter = parameters[i];
			// The lookup uses the reflective parameter name, which is the same name the annotation
			// handler stores for AUTO path variables.
			PathVariable pv = pvc.getPathVariable(parameter.getName());
			if (pv != null) {
				args[i] = pv.getValue();
			} else if (parameter.getType().isAssignableFrom(Bundle.class)) {
				args[i] = bundle;
			} else if (parameter.getType().isAssignableFrom(BundleContext.class)) {
				if (bundle != null) {
					args[i] = bundle.getBundleContext();
				} else {
					args[i] = null;
				}
			} else if (WebsocketMessage.class.isAssignableFrom(parameter.getType())) {
				args[i] = message;
			}
		}
		Object controller = getController();
		// The cached Method comes from the bundle's class. It is looked up again on the
		// controller's runtime class, using the same name and parameter types, and that result is
		// what gets invoked.
		Method wrappedMethod = BeanUtil.getMethod(controller.getClass(), method.getName(), method.getParameterTypes());
		try {			
			wrappedMethod.invoke(controller, args);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			e.printStackTrace();
			// The client receives the full stack trace as a text message.
			dump(e, message.getSession());
		}
	}
	
	/**
	 * Does nothing when there is no session or the session is no longer alive.
	 */
	private void dump(Throwable e, WebsocketSession session) {
		if(session == null) {
			return;
		}
		if(!session.isAlive()) {
			return;
		}
		StringWriter sw = new StringWriter();
		PrintWriter writer = new PrintWriter(sw);
		e.printStackTrace(writer);
		session.write(sw.toString());
	}

	public Object getController() {
		Bundle bundle = getBundle();
		return cache.get("controller-" + className, (DataLoader) new ControllerLoader(bundle, className));
	}
	
	public Bundle getBundle() {
		DataLoader<Object> loader = (DataLoader) new BundleLoader(bundleName);
		return (Bundle) cache.get("bundle-" + bundleName, loader);
	}
	
	public Method getMethod() {
		// The method key uses the full signature, so overloads of one method name get separate
		// entries.
		String methodSignature = getFullSignature();
		Bundle bundle = getBundle();
		return (Method) cache.get("method-" + methodSignature,
				(DataLoader) new MethodLoader(bundle, className, methodName, methodParameters));

	}
	
	/**
	 * Produces, for example, "a.Chat.onMsg(java.lang.String,int)": a comma follows each parameter
	 * and the last one is removed. A null or empty list gives "a.Chat.onMsg()".
	 */
	private String getFullSignature() {
		StringBuffer buf = new StringBuffer();
		buf.append(className).append(".").append(methodName);
		buf.append("(");
		if (methodParameters != null && !methodParameters.isEmpty()) {
			for (String param : methodParameters) {
				buf.append(param).append(",");
			}
			buf.deleteCharAt(buf.length() - 1);
		}
		buf.append(")");
		return buf.toString();
	}

}
