package com.belnonex.tests;

import com.belnonex.kernel.KernelFileSystem;
import com.belnonex.kernel.Main;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/**
 * The real runtime, started once per test JVM from a fresh home folder holding the shipped
 * conf/ and the built plugins/.
 */
public class StratoRuntime {

	private static Framework framework;

	public static File home;

	public static synchronized Framework get() throws Exception {
		if (framework == null) {
			File template = new File(System.getProperty("strato.home.template", "../home"));
			home = Files.createTempDirectory("strato-home").toFile();
			copy(new File(template, "conf"), new File(home, "conf"));
			copy(new File(template, "plugins"), new File(home, "plugins"));
			System.setProperty("strato.home", home.getPath());
			framework = Main.launch(KernelFileSystem.getDefault());
		}
		return framework;
	}

	private static void copy(File from, File to) throws Exception {
		to.mkdirs();
		for (File f : from.listFiles()) {
			Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public static BundleContext context() throws Exception {
		return get().getBundleContext();
	}

	/** The first service of the interface matching the filter, waiting up to 30 s. */
	public static ServiceReference<?> service(String clazz, String filter) throws Exception {
		return waitFor(() -> {
			ServiceReference<?>[] refs = context().getServiceReferences(clazz, filter);
			return refs == null ? null : refs[0];
		});
	}

	public static <T> T waitFor(Callable<T> probe) throws Exception {
		for (int i = 0; i < 300; i++) {
			T value = probe.call();
			if (value != null) {
				return value;
			}
			Thread.sleep(100);
		}
		return null;
	}
}
