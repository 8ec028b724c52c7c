/*
 * Starts the bundle repository: it builds a FileSystemRepository over the kernel's plugins
 * directory, scans it and registers it as a Repository service with id fileSystemRepository. A
 * separate thread then starts the bootstrap bundle named by framework properties and, once
 * start-up has settled, dispatches one SystemReadyEvent. The bundle context is also kept in a
 * static field that stop clears.
 */
package com.belnonex.osgi.repository.v1_0_0.activator;

import com.belnonex.annotation.base.v1_0_0.registry.BootStateful;
import com.belnonex.event.api.v1_0_0.EventContainer;
import com.belnonex.kernel.KernelFileSystem;
import com.belnonex.osgi.repository.v1_0_0.Repository;
import com.belnonex.osgi.repository.v1_0_0.impl.FileSystemRepository;
import com.belnonex.osgi.util.v1_0_0.BundleUtil;
import com.belnonex.repository.watcher.event.v1_0_0.SystemReadyEvent;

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
				// BundleContext.getProperty reads framework properties, then system properties;
				// missing ones reach startBundle as null.
				String bootstrapName = bundleContext
						.getProperty("bootstrap.bundle.name");
				String bootstrapVersion = bundleContext
						.getProperty("bootstrap.bundle.version");
				repository.startBundle(bootstrapName, bootstrapVersion);
				// Start-up is over once the scanner and the annotation handlers have settled.
				EventContainer events = null;
				// settled counts consecutive 100 ms polls at which the EventContainer service
				// exists and every BootStateful service is ready; any miss resets it to 0. The
				// event goes out after five ready polls in a row, about 500 ms, so events is
				// non-null below; without an EventContainer the loop never ends.
				for (int settled = 0; settled < 5; settled = events != null && isReady(bundleContext) ? settled + 1 : 0) {
					pause(100);
					events = BundleUtil.getService(bundleContext, EventContainer.class, null);
				}
				events.dispatch(new SystemReadyEvent());
			}
		}.start();
	}

	/**
	 * Also true when no BootStateful services are registered.
	 */
	private static boolean isReady(BundleContext bundleContext) {
		for (BootStateful stateful : BundleUtil.getServices(bundleContext, BootStateful.class, null)) {
			if (!stateful.isReady()) {
				return false;
			}
		}
		return true;
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The start-up thread keeps its own bundleContext, so clearing the static field does not stop
	 * it.
	 */
	public void stop(BundleContext bundleContext) throws Exception {
		Activator.context = null;
	}

	public static BundleContext getContext() {
		return context;
	}

}
