/*
 * Checks that launching the runtime leaves the framework bundle active and registers its scanner
 * monitor, annotation registry and in-VM event container. Each service lookup retries for up to 30
 * s, and a null reference means the service never appeared.
 */
package com.belnonex.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.osgi.framework.Bundle;

public class StartupTest {

	@Test
	public void runtimeStartsTheFrameworkBundleAndExportsItsServices() throws Exception {
		// Scans every bundle; if the framework bundle is absent, strato stays null and the next
		// assertion fails.
		Bundle strato = null;
		for (Bundle bundle : StratoRuntime.context().getBundles()) {
			if ("com.belnonex.strato".equals(bundle.getSymbolicName())) {
				strato = bundle;
			}
		}
		assertNotNull(strato);
		assertEquals(Bundle.ACTIVE, strato.getState());
		assertNotNull(StratoRuntime.service("com.belnonex.osgi.scanner.v1_0_0.FrameworkBundleMonitor", null));
		assertNotNull(StratoRuntime.service("com.belnonex.annotation.base.v1_0_0.registry.AnnotationRegistry", null));
		// the framework's own @OsgiService, found by the scanner
		assertNotNull(StratoRuntime.service("com.belnonex.event.api.v1_0_0.EventContainer", "(id=invm)"));
	}
}
