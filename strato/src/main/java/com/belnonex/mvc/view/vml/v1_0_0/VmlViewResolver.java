/*
 * Resolves "vml" view names to Velocity templates: resolveView finds path + ".vm" in the bundle
 * the view name names and returns a View that, on each render, reads the template, fills a
 * Velocity context and writes HTML to the response. One engine is created lazily and shared by all
 * these views.
 */
package com.belnonex.mvc.view.vml.v1_0_0;

import com.belnonex.annotation.osgi.v1_0_0.service.OsgiService;
import com.belnonex.annotation.osgi.v1_0_0.service.OsgiWired;
import com.belnonex.mvc.api.v1_0_0.view.View;
import com.belnonex.mvc.api.v1_0_0.view.ViewName;
import com.belnonex.mvc.api.v1_0_0.view.ViewResolver;
import com.belnonex.osgi.util.v1_0_0.BundleUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The "vml" views: the Velocity template path + ".vm" of the view's bundle, rendered as HTML with
 * the request attributes and the model.
 */
@OsgiService
public class VmlViewResolver implements ViewResolver {

	@OsgiWired
	private BundleContext bundleContext;

	private VelocityEngine engine;

	/**
	 * Synchronized so concurrent first renders create only one engine.
	 */
	private synchronized VelocityEngine getEngine() throws Exception {
		if (engine == null) {
			Properties props = new Properties();
			props.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
			ClassLoader tccl = Thread.currentThread().getContextClassLoader();
			// init runs with Velocity's own class loader as the thread's context loader, and the
			// previous loader is restored even when init throws.
			Thread.currentThread().setContextClassLoader(VelocityEngine.class.getClassLoader());
			try {
				VelocityEngine ve = new VelocityEngine();
				ve.init(props);
				// Assigned only after init succeeds, so a failed init leaves engine null and the
				// next render tries again.
				engine = ve;
			} finally {
				Thread.currentThread().setContextClassLoader(tccl);
			}
		}
		return engine;
	}

	@Override
	public View resolveView(ViewName viewName, Locale locale) {
		Bundle bundle = BundleUtil.getBundle(viewName.getBundle(), bundleContext);
		// E.g. path "user/list" looks for "user/list.vm"; a missing bundle or template fails here,
		// at resolve time, not on render.
		String path = viewName.getPath() + ".vm";
		URL url = bundle == null ? null : bundle.getResource(path);
		if (url == null) {
			throw new IllegalArgumentException("No template " + path + " in " + viewName.getBundle());
		}
		return (request, response, model) -> {
			try (InputStream in = url.openStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
				// The "\\A" delimiter reads the whole stream as one token; an empty template gives
				// "".
				String template = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
				VelocityContext context = new VelocityContext();
				// Request attributes go in first, model entries overwrite equal names, and
				// "request" is put last, so it always names the request object.
				for (Enumeration<?> names = request.getAttributeNames(); names.hasMoreElements();) {
					String name = (String) names.nextElement();
					context.put(name, request.getAttribute(name));
				}
				for (Map.Entry<?, ?> entry : model.entrySet()) {
					context.put(String.valueOf(entry.getKey()), entry.getValue());
				}
				context.put("request", request);
				// A content type already set, e.g. by the invoker, is kept.
				if (response.getContentType() == null) {
					response.setContentType("text/html; charset=UTF-8");
				}
				getEngine().evaluate(context, response.getWriter(), path, template);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		};
	}

	@Override
	public String getName() {
		// Compared with the resolver part of a view name in GatewayServlet.render.
		return "vml";
	}

	@Override
	public int getOrder() {
		return 0;
	}
}
