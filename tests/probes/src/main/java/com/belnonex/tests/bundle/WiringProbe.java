/*
 * Reports, as a map, what the framework injected into the @OsgiWired fields. get() dispatches a
 * ProbeEvent, counts the wired handler list and checks the log, bundle and context. It then calls
 * a service that nothing offers and catches that failure, so the map is returned either way. The
 * service is exported under id wiring with version and usefor properties, which CoreTest's lookup
 * filter matches.
 */
package com.belnonex.tests.bundle;

import com.belnonex.annotation.base.v1_0_0.handler.AnnotationHandler;
import com.belnonex.annotation.osgi.v1_0_0.service.OsgiService;
import com.belnonex.annotation.osgi.v1_0_0.service.OsgiWired;
import com.belnonex.event.api.v1_0_0.EventContainer;
import com.belnonex.logging.v1_0_0.api.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

@OsgiService(id = "wiring", version = "2.0", usefor = "tests")
public class WiringProbe implements Supplier<Map<String, Object>> {

	@OsgiWired(query = "(id=invm)")
	private EventContainer events;

	@OsgiWired(type = AnnotationHandler.class)
	private List<AnnotationHandler> handlers;

	@OsgiWired
	private Log log;

	@OsgiWired
	private Bundle bundle;

	@OsgiWired
	private BundleContext context;

	@OsgiWired
	private Missing missing;

	@Override
	public Map<String, Object> get() {
		Map<String, Object> seen = new HashMap<>();
		events.dispatch(new ProbeEvent());
		seen.put("events", "dispatched");
		seen.put("handlers", handlers.size());
		seen.put("log", log != null);
		// True when two hashCode calls on the wired container agree.
		seen.put("hash", events.hashCode() == events.hashCode());
		seen.put("bundle", bundle.getSymbolicName());
		// True only when the wired context is the same object as the wired bundle's own context.
		seen.put("context", context == bundle.getBundleContext());
		// The call on Missing is expected to throw, not the injection; the exception's message
		// becomes the value.
		try {
			seen.put("missing", missing.call());
		} catch (RuntimeException e) {
			seen.put("missing", e.getMessage());
		}
		return seen;
	}
}
