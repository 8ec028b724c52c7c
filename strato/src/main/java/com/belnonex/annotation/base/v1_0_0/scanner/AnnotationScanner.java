/*
 * Tracks bundle lifecycle events to build and tear down annotation records in the shared registry.
 * On resolve it reads the bundle's jar, registers a new bundle descriptor, and for each accepted
 * class entry builds a class descriptor and tells handlers via onDiscoverClass. On start it finds
 * that descriptor, re-running resolve if needed, and has the registry apply handlers; on unresolve
 * it drops the descriptor and notifies handlers. All three run under one reentrant lock, and
 * isReady reports true only once initialScan has ended and no event holds the lock.
 */
package com.belnonex.annotation.base.v1_0_0.scanner;

import com.belnonex.annotation.base.v1_0_0.activator.Activator;
import com.belnonex.annotation.base.v1_0_0.handler.AnnotationHandler;
import com.belnonex.annotation.base.v1_0_0.registry.AnnotationRegistry;
import com.belnonex.annotation.base.v1_0_0.registry.BootStateful;
import com.belnonex.annotation.base.v1_0_0.registry.BundleDescriptor;
import com.belnonex.annotation.base.v1_0_0.registry.ClassDescriptor;
import com.belnonex.kernel.sjar.SJar;
import com.belnonex.logging.v1_0_0.api.Log;
import com.belnonex.logging.v1_0_0.api.LogFactory;
import com.belnonex.osgi.scanner.v1_0_0.AbstractFrameworkBundleListener;
import com.belnonex.osgi.util.v1_0_0.BundleUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class AnnotationScanner extends AbstractFrameworkBundleListener implements BootStateful {
	private Log log = LogFactory.getLog(getClass());

	/**
	 * Sorts by getOrder descending: for orders 10 and 5, compare(five, ten) is 10 - 5 = 5, so the
	 * order-10 handler runs first.
	 */
	private Comparator<AnnotationHandler> HANDLER_COMPARATOR = new Comparator<AnnotationHandler>() {
		@Override
		public int compare(AnnotationHandler o1, AnnotationHandler o2) {
			return o2.getOrder() - o1.getOrder();
		}
	};

	public void onResolve(Bundle bundle) {
		lock();
		try {
			if (bundle.getBundleId() == 0L)
				// skip System Bundle
				return;
			JarInputStream jis = null;
			try {
				// Up to 100 retries 100 ms apart, so a jar that is not yet readable is retried for
				// roughly ten seconds.
				jis = loadJarInputStream(bundle, 100);
				if (jis == null) {
					log.error("Error reading ZIP from " + bundle);
					return;
				}
				log.info("Resolving " + bundle.getSymbolicName());

				AnnotationRegistry registry = AnnotationRegistry.getInstance();

				BundleDescriptor bundleDescriptor = new BundleDescriptor();
				bundleDescriptor.setName(bundle.getSymbolicName());
				bundleDescriptor.setVersion(bundle.getVersion().toString());
				// The descriptor is registered before any entry is read, so onStart can find it
				// even if reading stops early with the classes scanned so far.
				registry.getBundleDescriptors().add(bundleDescriptor);

				BundleContext context = Activator.getContext();
				List<AnnotationHandler> handlers = BundleUtil.getServices(context, AnnotationHandler.class, null);
				Collections.sort(handlers, HANDLER_COMPARATOR);

				JarEntry entry = null;
				while ((entry = jis.getNextJarEntry()) != null) {
					if (entry.isDirectory())
						continue;
					String fileName = entry.getName();
					if (fileName.endsWith(".class")) {
						String className = extractClassName(fileName);
						// Filtering happens before loading, so unlisted classes are never loaded
						// through the bundle.
						if (!isSupportedClass(className, bundle))
							continue;

						if (log.isDebugEnabled()) {
							log.debug("Scanning class " + className + " for annotations");
						}

						Class<?> clazz = loadClass(bundle, className);
						// Classes the bundle cannot load are skipped silently.
						if (clazz == null)
							continue;

						discoverAnnotations(bundle, clazz, bundleDescriptor, handlers);
					}
				}

			} catch (IOException e) {
				log.warn("Error reading bundle", e);
			} finally {
				if (jis != null)
					try {
						jis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		} finally {
			unlock();
		}

	}

	/**
	 * Retries recursively with a decremented count; an interrupted sleep is logged and the retry
	 * still happens, and null is returned once the count is used up.
	 */
	private JarInputStream loadJarInputStream(Bundle bundle, int retry) {
		try {
			URL url = new URL(bundle.getLocation());
			InputStream is = url.openStream();
			try {
				return SJar.getJarInputStream(bundle.getLocation(), is);
			} finally {
				if (is != null) {
					is.close();
				}
			}
		} catch (Exception e) {
			log.warn(e.getMessage());
			if (retry > 0) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					log.warn(e1);
				}
				return loadJarInputStream(bundle, retry - 1);
			}
			return null;
		}
	}

	private boolean isSupportedClass(String className, Bundle bundle) {
		// Classes under "com.belnonex." are always scanned. Others need a prefix listed in the
		// comma-separated strato.annotation.packages property. If the property is unset or blank,
		// no other class is scanned.
		if (className.startsWith("com.belnonex.")) {
			return true;
		}
		int waitTimes = 0;
		// Waits up to 500 × 100 ms, about 50 seconds, for the bundle context; an interrupt stops
		// the wait early.
		while (bundle.getBundleContext() == null && waitTimes < 500) {
			try {
				waitTimes++;
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
		}
		if (bundle.getState() == Bundle.UNINSTALLED) {
			return false;
		}
		if (bundle.getBundleContext() == null) {
			return false;
		}
		String packages = bundle.getBundleContext().getProperty("strato.annotation.packages");
		if (packages != null && !"".equals(packages.trim())) {
			// Matching is a plain prefix test, so an entry "com.acme" also accepts
			// "com.acmex.Foo"; the property is read again for every class entry.
			String[] pkgs = packages.split(",");
			for (String pkg : pkgs) {
				pkg = pkg.trim();
				if (className.startsWith(pkg))
					return true;
			}
			return false;
		} else {
			return false;
		}
	}

	private Class<?> loadClass(Bundle bundle, String className) {
		try {
			// Catches Throwable so linkage errors are also turned into null.
			return bundle.loadClass(className);
		} catch (Throwable e) {
			return null;
		}
	}

	private void discoverAnnotations(Bundle bundle, Class<?> clazz, BundleDescriptor bundleDescriptor, List<AnnotationHandler> handlers) {
		ClassDescriptor classDescriptor = new ClassDescriptor();
		classDescriptor.setBundleDescriptor(bundleDescriptor);
		try {
			classDescriptor.discover(clazz);
			// The class descriptor is added only after discover succeeds; a handler that throws
			// later leaves it added but skips the remaining handlers.
			bundleDescriptor.getClassDescriptors().add(classDescriptor);

			for (AnnotationHandler handler : handlers) {
				handler.onDiscoverClass(bundle, clazz, classDescriptor);
			}
		} catch (Exception | Error e) {
			log.warn("Failed to discover " + clazz + ",cause:" + e.getMessage());
		}

	}

	private String extractClassName(String fileName) {
		// "com/x/Foo.class" becomes "com.x.Foo", and "com/x/Foo$Bar.class" becomes
		// "com.x.Foo$Bar".
		return fileName.substring(0, fileName.length() - ".class".length()).replaceAll("/", ".");
	}

	public void onStart(Bundle bundle) {
		lock();
		try {
			AnnotationRegistry registry = AnnotationRegistry.getInstance();
			BundleDescriptor condition = new BundleDescriptor();
			condition.setName(bundle.getSymbolicName());
			condition.setVersion(bundle.getVersion().toString());

			BundleDescriptor bundleDescriptor = registry.find(condition);
			// Bundles other than those whose name starts with "org.apache.felix" get up to 50
			// resolve attempts, each after a 100 ms pause; once found, the remaining iterations do
			// nothing.
			if (!bundle.getSymbolicName().startsWith("org.apache.felix")) {
				for (int i = 0; i < 50; i++) {
					if (bundleDescriptor == null) {
						try {
							System.out.println("SLEEP 100");
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// The nested onResolve takes the same lock again, which works only because
						// the lock is reentrant.
						onResolve(bundle);
						bundleDescriptor = registry.find(condition);
					}
				}
			}

			if (bundleDescriptor == null) {
				log.warn("Bundle descriptor not found for " + condition);
				return;
			}

			// Handlers here come from the started bundle's own context, while resolve and
			// unresolve use the activator's context.
			List<AnnotationHandler> handlers = BundleUtil.getServices(bundle.getBundleContext(), AnnotationHandler.class, null);
			Collections.sort(handlers, HANDLER_COMPARATOR);

			AnnotationRegistry.getInstance().applyHandlers(bundleDescriptor, handlers);
		} finally {
			unlock();
		}
	}

	public void onUnresolved(Bundle bundle) {
		lock();
		try {
			if (bundle.getBundleId() == 0L)
				// skip System Bundle
				return;

			BundleContext context = Activator.getContext();
			List<AnnotationHandler> handlers = BundleUtil.getServices(context, AnnotationHandler.class, null);
			Collections.sort(handlers, HANDLER_COMPARATOR);

			AnnotationRegistry registry = AnnotationRegistry.getInstance();
			BundleDescriptor condition = new BundleDescriptor();
			condition.setName(bundle.getSymbolicName());
			condition.setVersion(bundle.getVersion().toString());

			BundleDescriptor bundleDescriptor = registry.find(condition);
			if (bundleDescriptor == null) {
				return;
			}
			// The descriptor leaves the registry before handlers are told, so lookups made from
			// handlers no longer find it.
			registry.getBundleDescriptors().remove(bundleDescriptor);
			// Each handler gets every class unresolve before its bundle-level unresolve.
			for (AnnotationHandler handler : handlers) {
				List<ClassDescriptor> cds = bundleDescriptor.getClassDescriptors();
				if (cds != null) {
					for (ClassDescriptor classDescriptor : cds) {
						handler.handleUnresolveClass(bundle, classDescriptor);
					}
				}
				handler.handleUnresolve(bundle, bundleDescriptor);
			}
		} finally {
			unlock();
		}
	}

	private boolean initialScanFinished = false;
	// held while a bundle event is handled; a nested event on the same thread holds it again
	private final ReentrantLock locked = new ReentrantLock();

	private void lock() {
		this.locked.lock();
	}

	private void unlock() {
		this.locked.unlock();
	}

	public AnnotationScanner initialScan(BundleContext bundleContext) {
		try {
			for (Bundle bundle : bundleContext.getBundles()) {
				if (bundle.getState() == Bundle.RESOLVED) {
					onResolve(bundle);
				} else if (bundle.getState() == Bundle.ACTIVE) {
					onResolve(bundle);
					onStart(bundle);
				}
			}
			// Always returns null; callers cannot chain on the result.
			return null;
		} finally {
			// Set in finally, so a failed scan still counts as finished for isReady.
			this.initialScanFinished = true;
		}
	}

	@Override
	public boolean isReady() {
		// isLocked checks whether any thread holds the lock, not just the caller.
		if (this.initialScanFinished && !this.locked.isLocked()) {
			return true;
		} else {
			return false;
		}
	}

}
