/*
 * Bundle activator that builds a FileSystemRepository over the kernel's plugins directory, scans
 * it, and registers it as a Repository service with the property id=fileSystemRepository. It then
 * starts the bootstrap bundle named by framework properties. The context is kept in a static field
 * so that FileSystemRepository.startBundle can read it through getContext.
 */
package com.belnonex.osgi.repository.v1_0_0.activator;

import com.belnonex.kernel.KernelFileSystem;
import com.belnonex.osgi.repository.v1_0_0.Repository;
import com.belnonex.osgi.repository.v1_0_0.impl.FileSystemRepository;

import java.io.File;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	/**
	 * Set in start and cleared in stop, so getContext returns null before start and after stop.
	 */
	private static BundleContext context;

	public void start(BundleContext bundleContext) throws Exception {
		Activator.context = bundleContext;
		
		KernelFileSystem kernelFS = KernelFileSystem.getDefault();
		File  pluginsDir = kernelFS.getPluinsDir();
		System.out.println("Using reposiroty:"+pluginsDir.getPath());
		FileSystemRepository repository = new FileSystemRepository(pluginsDir.getPath());
		repository.rescan();
		Dictionary<String, String> dict = new Hashtable<String, String>();
		dict.put("id", "fileSystemRepository");
		bundleContext.registerService(Repository.class, repository, dict);
		// start the bootstrap bundle after a short delay
		new Thread(){
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Unset properties come back as null and are passed on to startBundle unchanged.
				String bootstrapName = bundleContext.getProperty("bootstrap.bundle.name");
				String bootstrapVersion = bundleContext.getProperty("bootstrap.bundle.version");
				repository.startBundle(bootstrapName,bootstrapVersion);
			};
		}.start();
	}

	public void stop(BundleContext bundleContext) throws Exception {
		Activator.context = null;
	}

	public static BundleContext getContext() {
		return context;
	}

}
