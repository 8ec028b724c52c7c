package com.belnonex.strato.v1_0_0;

import static org.junit.Assert.assertEquals;

import com.belnonex.classloader.v1_0_0.DefaultCompositeClassLoader;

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
		assertEquals(String.class, load("probe.X", 0, knowingProbe(String.class), answering(Integer.class)));
	}
}
