/*
 * Static OSGi helpers for exporting services and for looking them up, either freshly, after
 * waiting or through a time-limited cache, with results sorted when the service type is Ordered.
 * They also load classes by name, including primitive type names, and find bundles by symbolic
 * name. Other helpers test for fragments, start bundles while retrying on one known lock error,
 * and poll in the background until a named bundle reaches a state before running a callback.
 */
package com.belnonex.osgi.util.v1_0_0;

import com.belnonex.cache.api.v1_0_0.Cache;
import com.belnonex.cache.simple.v1_0_0.SimpleCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.wiring.BundleRevision;

public class BundleUtil {

    public static String getBundleVersion(Bundle bundle) {
        // Header lookup returns null when the bundle declares no Bundle-Version.
        return bundle.getHeaders().get(Constants.BUNDLE_VERSION);
    }

    /**
     * Registers object under each interface name. The exporting bundle's version is the default
     * "version" entry, which props may override. With null interfaces, every interface the class
     * chain declares is used.
     */
    @SuppressWarnings("unchecked")
    public static void exportServices(BundleContext bundleContext, Object object, Class<? extends Object>[] interfaces,
            Map<String, Object> props) {
        String version = BundleUtil.getBundleVersion(bundleContext.getBundle());
        Hashtable<String, Object> ht = new Hashtable<String, Object>();

        if (version != null) {
            ht.put("version", version);
        }

        if (props != null) {
            // Applied after the default version, so a "version" entry in props overrides it;
            // Hashtable rejects a null key or value with NullPointerException.
            ht.putAll(props);
        }

        if (interfaces == null) {
            List<Class<? extends Object>> interfaceList = BundleUtil.getInterfaces(object.getClass());
            interfaces = interfaceList.toArray(new Class[interfaceList.size()]);
        }

        String[] intfNames = new String[interfaces.length];

        for (int i = 0, len = interfaces.length; i < len; i++) {
            intfNames[i] = interfaces[i].getName();
        }
        bundleContext.registerService(intfNames, object, ht);
        System.out.println("Exported service of " + object.getClass() + " as " + Arrays.toString(intfNames) + "("
                + ht + ")");
    }

    public static List<Class<? extends Object>> getInterfaces(Class<? extends Object> clazz) {
        List<Class<? extends Object>> interfaces = new ArrayList<Class<? extends Object>>();
        interfaces.addAll(Arrays.asList(clazz.getInterfaces()));
        // Recursion stops at Object, or at a null superclass for interfaces and primitives. Only
        // interfaces each class declares directly are collected, not their super-interfaces. An
        // interface declared at two levels appears twice.
        if (clazz.getSuperclass() != null && !clazz.getSuperclass().equals(Object.class)) {
            interfaces.addAll(BundleUtil.getInterfaces(clazz.getSuperclass()));
        }
        return interfaces;
    }

    public static <T> T getCachedService(BundleContext bundleContext, Class<T> intf, String query) {
        List<T> services = getCachedServices(bundleContext, intf, query);
        if (services == null || services.isEmpty()) {
            return null;
        }
        return services.get(0);
    }

    // return the service with the highest order
    public static <T> T getService(BundleContext bundleContext, Class<T> intf, String query) {
        // Up to 10 retries 100 ms apart, so about one second of waiting before null.
        return getAndWaitService(bundleContext, intf, query, 10);
    }

    // return the service with the highest order
    public static <T> T getAndWaitService(BundleContext bundleContext, Class<T> intf, String query, int patience) {
        List<T> services = getServices(bundleContext, intf, query);
        if (services == null || services.isEmpty()) {
            if (patience > 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Each retry spends one unit of patience, e.g. patience 10 means 11 lookups and 10
                // sleeps; an interrupt is printed and the retries go on.
                return BundleUtil.getAndWaitService(bundleContext, intf, query, --patience);
            } else {
                return null;
            }
        }
        return services.get(0);
    }

    /**
     * Taken when the class loads; it is the reference point for the warm-up period below.
     */
    private static long START_TIME = System.currentTimeMillis();
    /**
     * Cached lookups expire after 60 seconds.
     */
    private static Cache<String, Object> cache = new SimpleCache<String, Object>().setTimeToLive(60 * 1000);

    // return the services with decending order
    @SuppressWarnings("unchecked")
    public static  <T> List<T> getCachedServices(BundleContext bundleContext, Class<T> intf, String query) {
        // Key is the interface name followed directly by the query text.
        StringBuffer key = new StringBuffer();
        key.append(intf.getName());
        if (query != null) {
            key.append(query);
        }
        long now = System.currentTimeMillis();
        List<T> result = null;

        // use cache if startup more than 4 minutes
        long startDuration = 240_000;
        String os = System.getProperty("os.name");
        if (os != null && os.toLowerCase().indexOf("linux") != -1) {
            startDuration = 600_000; // 10 minutes
        }

        // During warm-up every call looks up fresh services, but results are still stored, so the
        // cache is filled by the time it is used. A cache hit is stored again too.
        if (now - START_TIME > startDuration) {
            result = (List<T>) cache.get(key.toString());
            if (result == null) {
                result = getServices(bundleContext, intf, query);
            }
        } else {
            result = getServices(bundleContext, intf, query);
        }

        // A null result, meaning no matching references, is not cached, so the next call queries
        // again.
        if (result != null) {
            cache.put(key.toString(), result);
        }
        return result;
    }

    // return the services with decending order
    public static <T> List<T> getServices(BundleContext bundleContext, Class<T> intf, String query) {
        try {
            // The query is an OSGi filter string; null matches every service of the type, and a
            // bad filter surfaces as RuntimeException below.
            Collection<ServiceReference<T>> srs = bundleContext.getServiceReferences(intf, query);
            if (srs == null) {
                return null;
            }
            List<T> list = new ArrayList<T>();
            for (ServiceReference<T> sr : srs) {
                T service = bundleContext.getService(sr);
                list.add(service);
            }
            // Sorted only when the requested type is Ordered; otherwise the list keeps the order
            // the framework returned.
            if (!list.isEmpty() && (Ordered.class.isAssignableFrom(intf))) {
                Collections.sort((List<Ordered>) list, Ordered.DECEND);
            }
            return list;
        } catch (InvalidSyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    public static Class<?> loadClass(Bundle bundle, String className) throws ClassNotFoundException {
        // Primitive names are answered from the table, since a bundle class loader cannot load
        // "int" or similar names.
        if (primitives.containsKey(className)) {
            return primitives.get(className);
        }
        return bundle.loadClass(className);
    }

    private static Map<String, Class<?>> primitives = new HashMap<String, Class<?>>();
    static {
        primitives.put("long", long.class);
        primitives.put("int", int.class);
        primitives.put("char", char.class);
        primitives.put("double", double.class);
        primitives.put("float", float.class);
        primitives.put("short", short.class);
        primitives.put("byte", byte.class);
        primitives.put("boolean", boolean.class);
    }

    public static Bundle getBundle(String bundleName, BundleContext bundleContext) {
        if (bundleName == null) {
            return null;
        }
        for (Bundle bundle : bundleContext.getBundles()) {
            if (bundleName.equals(bundle.getSymbolicName())) {
                return bundle;
            }
        }
        return null;
    }

    public static boolean isFragment(Bundle bundle) {
        BundleRevision revision = bundle.adapt(BundleRevision.class);
        // Types is a bit mask, so the fragment bit is tested with a bitwise AND.
        return (revision.getTypes() & BundleRevision.TYPE_FRAGMENT) > 0;
    }

    public static void startBundle(Bundle bundle) {
        startBundle(bundle, 20);
    }

    /**
     * Retries up to 20 times, 100 ms apart, but only for the exact resolve-lock message; any other
     * failure is printed and not thrown.
     */
    private static void startBundle(Bundle bundle, int trytimes) {
        try {
            bundle.start();
        } catch (BundleException e) {
            if (trytimes > 0
                    && "Unable to acquire global lock for resolve.".equals(e.getMessage())) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                startBundle(bundle, --trytimes);
            } else {
                e.printStackTrace();
            }
        }
    }

    public static Waiting waiting(BundleContext context, String bundleName) {
        return new Waiting(context, bundleName);
    }

    /**
     * Fluent poller: defaults are a 30-second timeout and a 500 ms interval, and with no state
     * set, the bundle merely existing counts as reached.
     */
    public static class Waiting implements Runnable {
        private BundleContext context;
        private String bundleName;

        public Waiting(BundleContext context, String bundleName) {
            this.context = context;
            this.bundleName = bundleName;
        }

        private Integer timeout = 30_000;
        private Integer state;
        private Integer pollInterval = 500;

        public Waiting forState(int state) {
            this.state = state;
            return this;
        }

        public Waiting timeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Waiting interval(int interval) {
            this.pollInterval = interval;
            return this;
        }

        private Runnable callback;

        public Waiting then(Runnable r) {
            this.callback = r;
            return this;
        }

        public void start() {
            // Polls on a new thread; run can also be called directly to block the caller.
            new Thread(this).start();
        }

        @Override
        public void run() {
            long start = System.currentTimeMillis();
            long end;
            do {
                // The time is taken before the check, so with the defaults the last poll can fall
                // up to one interval past the timeout.
                end = System.currentTimeMillis();
                Bundle bundle = BundleUtil.getBundle(bundleName, context);
                if (bundle != null && conditionReached(bundle)) {
                    if (callback != null) {
                        // The callback gets its own thread; on timeout the poller just ends and
                        // the callback never runs.
                        new Thread(callback).start();
                    }
                    return;
                }
                try {
                    Thread.sleep(pollInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (end - start <= timeout);
        }

        private boolean conditionReached(Bundle bundle) {
            boolean reach = true;
            if (this.state != null) {
                // The Integer field is unboxed, so the states are compared by value.
                reach = reach && bundle.getState() == this.state;
            }
            return reach;
        }
    }
}
