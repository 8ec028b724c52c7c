/*
 * Checks where DefaultCompositeClassLoader places the system loaders among user-defined ones, that
 * it returns every copy of a resource, and that it looks up through a bound thread's former
 * loader. It also checks that AntiDeadLoopClassLoader throws for a class that neither it nor its
 * parent has. The helper loaders have a null parent and override loadClass, so each answers by its
 * own rule alone: answering returns one class for any name, and knowingProbe returns its class for
 * probe.X only.
 */
package com.belnonex.strato.v1_0_0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belnonex.classloader.v1_0_0.AntiDeadLoopClassLoader;
import com.belnonex.classloader.v1_0_0.DefaultCompositeClassLoader;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.junit.Test;

public class ClassLoaderTest {

	/** A loader that answers every name with one class. */
	private static ClassLoader answering(Class<?> answer) {
		return new ClassLoader(null) {
			@Override
			public Class<?> loadClass(String name) {
				return answer;
			}
		};
	}

	/** A loader that knows "probe.X" alone. */
	private static ClassLoader knowingProbe(Class<?> answer) {
		return new ClassLoader(null) {
			@Override
			public Class<?> loadClass(String name) throws ClassNotFoundException {
				if ("probe.X".equals(name)) {
					return answer;
				}
				throw new ClassNotFoundException(name);
			}
		};
	}

	/**
	 * Builds a fresh composite with the user loaders in argument order, places the system loaders
	 * among them, then loads one name.
	 */
	private static Class<?> load(String name, int order, ClassLoader... users) throws Exception {
		DefaultCompositeClassLoader loader = new DefaultCompositeClassLoader();
		for (ClassLoader user : users) {
			loader.addUserDefinedClassLoader(user);
		}
		loader.setSystemClassLoadersOrder(order);
		return loader.loadClass(name);
	}

	@Test
	public void systemLoadersComeWhereTheOrderPutsThem() throws Exception {
		// -1: system first
		assertEquals(List.class, load("java.util.List", -1, answering(String.class)));
		// past the user loaders: system last
		assertEquals(String.class, load("java.util.List", 5, answering(String.class), answering(Integer.class)));
		// 0: the first user loader, then system, then the second
		assertEquals(List.class, load("java.util.List", 0, knowingProbe(String.class), answering(Integer.class)));
		// With order 0, knowingProbe comes first and answers probe.X with String. Integer's loader
		// would answer any name, but it comes after the system loaders and is not reached.
		assertEquals(String.class, load("probe.X", 0, knowingProbe(String.class), answering(Integer.class)));
	}

	/** Resources as findResources gives them. */
	private static class Resources extends DefaultCompositeClassLoader {
		/**
		 * findResources is protected, so this subclass exposes its result as a list to compare.
		 */
		List<URL> of(String name) throws Exception {
			return Collections.list(findResources(name));
		}
	}

	@Test
	public void everyCopyOfAResourceIsFound() throws Exception {
		URL a = new URL("file:/a/x.txt");
		URL b = new URL("file:/b/x.txt");
		Resources loader = new Resources();
		// The system loaders alone already return more than one copy of the manifest.
		assertTrue(loader.of("META-INF/MANIFEST.MF").size() > 1);
		loader.addUserDefinedClassLoader(new ClassLoader(null) {
			@Override
			public Enumeration<URL> getResources(String name) {
				return Collections.enumeration(Arrays.asList(a, b));
			}
		});
		// Only the user loader's two URLs come back, in its own order, so a second copy is kept
		// and not dropped.
		assertEquals(Arrays.asList(a, b), loader.of("/x.txt"));
	}

	@Test
	public void aBoundThreadLooksUpThroughItsOwnFormerLoader() throws Exception {
		DefaultCompositeClassLoader loader = new DefaultCompositeClassLoader();
		Class<?>[] seen = new Class<?>[1];
		Thread worker = new Thread(() -> {
			try {
				seen[0] = loader.loadClass("probe.X");
			} catch (ClassNotFoundException e) {
			}
		});
		// Set before binding, so knowingProbe is the former loader that bindToThread replaces.
		worker.setContextClassLoader(knowingProbe(String.class));
		loader.bindToThread(worker);
		worker.start();
		worker.join();
		assertEquals(String.class, seen[0]);
		// After unbinding, the worker's context loader still resolves probe.X to String.
		loader.unbindThread(worker);
		assertEquals(String.class, worker.getContextClassLoader().loadClass("probe.X"));
	}

	@Test
	public void aClassNoLoaderHasIsNotFound() {
		// loadLocalClass returns null for every name, and the parent knows only probe.X, so
		// probe.Y must end in ClassNotFoundException.
		AntiDeadLoopClassLoader loader = new AntiDeadLoopClassLoader() {
			@Override
			public Class<?> loadLocalClass(String name) {
				return null;
			}
		};
		loader.setParentClassLoader(knowingProbe(String.class));
		try {
			loader.loadClass("probe.Y");
			fail("loaded");
		} catch (ClassNotFoundException e) {
		}
	}
}
