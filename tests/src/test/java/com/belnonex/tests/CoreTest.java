/*
 * Checks the runtime's core jobs. Most tests fetch a probe service from the probes bundle and
 * assert on the map it returns; others read the bundle list, the saved configuration file, the
 * framework's overall class loader and the id service. Each goes through StratoRuntime, whose
 * first use launches the framework once for the JVM. Lookups are retried through waitFor because
 * bundles and services may not be up yet.
 */
package com.belnonex.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

/**
 * The framework's core jobs, through the probes of com.belnonex.tests.bundle that the running
 * runtime starts as its bootstrap bundle.
 */
public class CoreTest {

	@SuppressWarnings("unchecked")
	private static Map<String, Object> probe(String id) throws Exception {
		ServiceReference<?> ref = StratoRuntime.service(Supplier.class.getName(), "(id=" + id + ")");
		assertNotNull("probe " + id, ref);
		return ((Supplier<Map<String, Object>>) StratoRuntime.context().getService(ref)).get();
	}

	@Test
	public void repositoryStartsTheBootstrapBundleThatSettingsName() throws Exception {
		// Polls the bundle list until the probes bundle shows up, yielding null once the wait runs
		// out.
		Bundle probes = StratoRuntime.waitFor(() -> {
			for (Bundle b : StratoRuntime.context().getBundles()) {
				if ("com.belnonex.tests.bundle".equals(b.getSymbolicName())) {
					return b;
				}
			}
			return null;
		});
		assertNotNull(probes);
		assertEquals(Bundle.ACTIVE, probes.getState());
		// The location must be the copy that StratoRuntime placed under plugins/bootstrap.
		assertTrue(probes.getLocation(), probes.getLocation().endsWith("/plugins/bootstrap/probes.jar"));
	}

	@Test
	public void configurationIsLayeredResolvedInjectedAndSaved() throws Exception {
		Map<String, Object> seen = probe("config");
		assertEquals("1.0.0", seen.get("fromStratoProperties"));
		assertEquals("from-class", seen.get("classDefault"));
		assertEquals("from-field", seen.get("field"));
		// 39899 equals StratoRuntime.HTTP_PORT.
		assertEquals(39899, seen.get("port"));
		assertEquals("port=39899", seen.get("resolved"));
		assertEquals(39899, seen.get("integer"));
		assertEquals(true, seen.get("boolean"));
		File saved = new File(StratoRuntime.home, "conf/http.properties");
		List<String> lines = Files.readAllLines(saved.toPath());
		// The saved file must have the port's description comment right above the port entry. If
		// the entry is absent, indexOf gives -1 and get(-2) throws.
		assertEquals("#The HTTP server's port", lines.get(lines.indexOf("strato.http.port=39899") - 1));
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(saved)) {
			props.load(in);
		}
		// test.jks was appended by StratoRuntime.enableHttps before launch, so the file read back
		// must still hold that appended setting.
		assertEquals("test.jks", props.getProperty("strato.https.keystore"));
	}

	@Test
	public void servicesAreExportedAndWired() throws Exception {
		// The filter matches all three properties given in WiringProbe's @OsgiService annotation.
		ServiceReference<?> ref = StratoRuntime.service(Supplier.class.getName(), "(&(id=wiring)(version=2.0)(usefor=tests))");
		assertNotNull(ref);
		Map<String, Object> seen = probe("wiring");
		assertEquals("dispatched", seen.get("events"));
		// At least three AnnotationHandler services must arrive in the wired list.
		assertTrue((Integer) seen.get("handlers") >= 3);
		assertEquals(true, seen.get("log"));
		assertEquals(true, seen.get("hash"));
		assertEquals("com.belnonex.tests.bundle", seen.get("bundle"));
		assertEquals(true, seen.get("context"));
		// a missing service fails the call, not the wiring
		assertTrue((String) seen.get("missing"), ((String) seen.get("missing")).startsWith("No service found for com.belnonex.tests.bundle.Missing"));
	}

	@Test
	public void theOverallClassLoaderFindsClassesOfEveryBundleAndThrowsForOthers() throws Exception {
		Bundle strato = null;
		for (Bundle b : StratoRuntime.context().getBundles()) {
			// Keeps the last bundle with the framework's symbolic name; strato stays null if none
			// matches.
			strato = "com.belnonex.strato".equals(b.getSymbolicName()) ? b : strato;
		}
		// The class loader is reached by reflection, through the framework bundle's class space
		// and its static getInstance.
		ClassLoader overall = (ClassLoader) strato.loadClass("com.belnonex.classloader.v1_0_0.OverallBundleContextClassLoader")
				.getMethod("getInstance").invoke(null);
		assertNotNull(overall.loadClass("com.belnonex.tests.bundle.WiringProbe"));
		try {
			// A class that no bundle holds must raise ClassNotFoundException; a normal return
			// fails the test.
			overall.loadClass("com.belnonex.tests.bundle.NoSuchProbe");
			fail("loaded");
		} catch (ClassNotFoundException e) {
		}
	}

	@Test
	public void beanFactoryMakesSingletonsWithTheirLifeCycleAndAdvices() throws Exception {
		Map<String, Object> seen = probe("beans");
		assertEquals(true, seen.get("singleton"));
		assertEquals(1, seen.get("inits"));
		assertEquals(true, seen.get("enhanced"));
		// Each poll calls the probe afresh and reads greet until the advised text appears, for up
		// to the 30 s that waitFor allows.
		assertNotNull(StratoRuntime.waitFor(() -> "hi (advised)".equals(probe("beans").get("greet")) ? true : null));
	}

	@Test
	public void eventsReachTheListenersTheirFilterSelectsOffTheCallersThread() throws Exception {
		Map<String, Object> seen = probe("events");
		// the OtherEvent went through the container first: once the ProbeEvent is here, an
		// OtherEvent let through would be here too
		assertNotNull(StratoRuntime.waitFor(() -> seen.get("ProbeEvent")));
		// The listener ran on a thread other than the one that called get().
		assertNotEquals(seen.get("caller"), seen.get("ProbeEvent"));
		assertFalse(seen.containsKey("OtherEvent"));
	}

	@Test
	public void snowflakeIdServiceHandsOutRisingIds() throws Exception {
		// IdService is named by string and called by reflection, so the test compiles without its
		// types.
		Object ids = StratoRuntime.context().getService(StratoRuntime.service("com.belnonex.idservice.api.v1_0_0.IdService", "(id=snowflake)"));
		long first = (Long) ids.getClass().getMethod("nextval").invoke(ids);
		long second = (Long) ids.getClass().getMethod("nextval").invoke(ids);
		// Two successive nextval calls must give strictly rising ids.
		assertTrue(second > first);
	}
}
