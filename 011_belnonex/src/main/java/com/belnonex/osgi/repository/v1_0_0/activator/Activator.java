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
	 * Kept static so FileSystemRepository.startBundle can install through it; stop() clears it
	 * again.
	 */
	private static BundleContext context;


	public void start(BundleContext bundleContext) throws Exception {
		context = bundleContext;
		KernelFileSystem kernelFS = KernelFileSystem
				.getDefault();
		File pluginsDir = kernelFS.getPluinsDir();
		System.out.println("Using reposiroty:" + pluginsDir.getPath());
		final FileSystemRepository repository = new FileSystemRepository(pluginsDir.getPath());
		repository.rescan();
		
		Dictionary<String, String> dict = new Hashtable<String, String>();
		dict.put("id", "fileSystemRepository");
		bundleContext.registerService(Repository.class,
				repository, dict);
		// The bootstrap bundle starts on its own thread after a 200 ms pause, so start() returns
		// first. An interrupted sleep is only printed and the bundle still starts.
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				String bootstrapName = bundleContext
						.getProperty("bootstrap.bundle.name");
				String bootstrapVersion = bundleContext
						.getProperty("bootstrap.bundle.version");
				repository.startBundle(bootstrapName, bootstrapVersion);
			}
		}.start();
	}

	public void stop(BundleContext bundleContext) throws Exception {
		Activator.context = null;
	}

	public static BundleContext getContext() {
		return context;
	}

}
