/*
 * Loads conf/strato.properties into a configuration map, starts a Felix framework with it, then
 * installs every .jar in the plugins folder and starts them only after all are installed. The
 * framework cache lives under the home folder, is wiped on first init, and the kernel packages are
 * exported from the system bundle so bundles can import them.
 */
package com.belnonex.kernel;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Starts Felix with the settings of conf/strato.properties and the bundles of plugins/, the
 * framework bundle first, and runs until the framework stops.
 */
public class Main {

	/**
	 * The sort moves this file name to the front, so it is installed and started before any other
	 * plugin.
	 */
	static final String FRAMEWORK_BUNDLE = "strato.jar";

	public static void main(String[] args) throws Exception {
		Framework framework = launch(KernelFileSystem.getDefault());
		framework.waitForStop(0);
		System.exit(0);
	}

	public static Framework launch(KernelFileSystem fs) throws Exception {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(new File(fs.getConfDir(), "strato.properties"))) {
			props.load(in);
		}
		Map<String, String> config = new HashMap<String, String>();
		for (String key : props.stringPropertyNames()) {
			config.put(key, props.getProperty(key));
		}
		// Put after the file's entries, so these three keys override whatever the properties file
		// gives them.
		config.put(Constants.FRAMEWORK_STORAGE, new File(fs.getHome(), "felix-cache").getPath());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "com.belnonex.kernel,com.belnonex.kernel.sjar");

		Framework framework = new Felix(config);
		framework.start();
		BundleContext context = framework.getBundleContext();

		// listFiles gives null when the folder is missing or unreadable; that becomes an empty
		// list below, and the framework then runs with no plugins.
		File[] jars = fs.getPluinsDir().listFiles((dir, name) -> name.endsWith(".jar"));
		List<File> files = new ArrayList<File>(Arrays.asList(jars == null ? new File[0] : jars));
		files.sort((a, b) -> FRAMEWORK_BUNDLE.equals(a.getName()) ? -1 : FRAMEWORK_BUNDLE.equals(b.getName()) ? 1 : a.compareTo(b));
		List<Bundle> bundles = new ArrayList<Bundle>();
		for (File jar : files) {
			// the annotation scanner opens the location as a URL
			bundles.add(context.installBundle("file:" + jar.getAbsolutePath()));
		}
		// Starting in a second pass lets each bundle resolve against every installed bundle, not
		// only the earlier ones.
		for (Bundle bundle : bundles) {
			bundle.start();
		}
		return framework;
	}
}
