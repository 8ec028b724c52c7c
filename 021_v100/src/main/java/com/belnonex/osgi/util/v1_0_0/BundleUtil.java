/*
 * Provides OSGi helpers for registering an object as a service, looking services up by interface
 * and filter, loading classes by name, finding and starting bundles, and polling for a bundle to
 * reach a state. Every service lookup ends in getServices, which fetches all matching services and
 * sorts Ordered ones with the highest order first. getService retries that lookup with 100 ms
 * sleeps. getCachedService goes through a shared cache whose ServiceListLoader calls getServices.
 * Starting and waiting also retry by sleeping instead of listening for framework events.
 */
package com.belnonex.osgi.util.v1_0_0;

import com.belnonex.ncache.v2_6_5.NCache;
import com.belnonex.osgi.util.v1_0_0.cache.ServiceListLoader;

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

	/**
	 * Reads the manifest's Bundle-Version header and yields null when the header is absent.
	 */
	public static String getBundleVersion(Bundle bundle) {
		return bundle.getHeaders().get(Constants.BUNDLE_VERSION);
	}

	/**
	 * When interfaces is null, the object is registered under every interface found by
	 * getInterfaces. The props are copied into a Hashtable because registerService takes a
	 * Dictionary.
	 */
	public static void exportServices(BundleContext bundleContext,Object object,Class<? extends Object>[] interfaces,Map<String,Object> props){
		String version=BundleUtil.getBundleVersion(bundleContext.getBundle());
		Hashtable<String,Object> ht=new Hashtable<String,Object>();
		if(props!=null){
			ht.putAll(props);
		}
		// Set after props are copied, so any caller-supplied "version" entry is replaced by the
		// bundle's version, when it has one.
		if (version != null) {
			ht.put("version", version);
		}
		if(interfaces==null){
			List<Class<? extends Object>> interfaceList=getInterfaces(object.getClass());
			interfaces=interfaceList.toArray(new Class[interfaceList.size()]);
		}
		String[] intfNames=new String[interfaces.length];
		for(int i=0,len=interfaces.length;i<len;i++){
			intfNames[i]=interfaces[i].getName();
		}
		bundleContext.registerService(intfNames, object, ht);
		System.out.println("Exported service of "+object.getClass()+" as "+Arrays.toString(intfNames)+"("+ht+")");
	}
	
	/**
	 * Lists the interfaces declared directly by clazz, then recursively those of each superclass
	 * below Object, with the subclass's interfaces first. Super-interfaces are not added, and an
	 * interface declared at two levels appears twice.
	 */
	public static List<Class<? extends Object>> getInterfaces(Class<? extends Object> clazz){
		List<Class<? extends Object>> interfaces=new ArrayList<Class<? extends Object>>();
		interfaces.addAll(Arrays.asList(clazz.getInterfaces()));
		if(clazz.getSuperclass()!=null&&!clazz.getSuperclass().equals(Object.class)){
			interfaces.addAll(getInterfaces(clazz.getSuperclass()));
		}
		return interfaces;
	}
	
	/**
	 * For Ordered services, the first entry of the cached list is the one with the highest order.
	 * Yields null when the list is null or empty.
	 */
	public static <T> T getCachedService(final BundleContext bundleContext,final Class<T> intf,String query){
		List<T> services= getCachedServices(bundleContext,intf, query);
		if(services!=null&&!services.isEmpty()){
			return services.get(0);
		}
		return null;
		
	}
	
	public static <T> T getService(final BundleContext bundleContext,final Class<T> intf,String query){
		return getAndWaitService(bundleContext,intf, query,10);
	}
	
	/**
	 * With patience 10, as passed by getService, this makes up to 11 lookups with 100 ms sleeps
	 * between them, about one second in all, before returning null. An interrupt is printed and
	 * the retries continue.
	 */
	public static <T> T getAndWaitService(final BundleContext bundleContext,final Class<T> intf,String query,int patience){
		List<T> services= getServices(bundleContext,intf, query);
		if(services!=null&&!services.isEmpty()){
			return services.get(0);
		}
		if(patience>0){
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return getAndWaitService(bundleContext, intf, query,patience-1); 
		}
		return null;
	}
	/**
	 * Shared by all callers of getCachedServices, with a time to live of 500 set on the cache.
	 */
	private static NCache<Object> cache=NCache.newInstance().setTimeToLive(500);
	@SuppressWarnings("unchecked")
	public static <T> List<T> getCachedServices(final BundleContext bundleContext,final Class<T> intf,String query){
		// The key is the interface name followed by the filter text, or just the name when the
		// query is null.
		StringBuffer key=new StringBuffer();
		key.append(intf.getName());
		if(query!=null){
			key.append(query);
		}
		// On a lookup for this key, the loader supplies getServices' result for the same context,
		// interface and query.
		return (List<T>) cache.get(key.toString(),new ServiceListLoader(bundleContext, intf, query));
	}
	
	@SuppressWarnings("unchecked")
	public static <T> List<T> getServices(final BundleContext bundleContext,final Class<T> intf,String query){
		try {
			// A null query matches every service of intf. A malformed filter throws
			// InvalidSyntaxException, which is rethrown below as unchecked.
			Collection<ServiceReference<T>> srs=bundleContext.getServiceReferences(intf, query);
			if(srs==null){
				return null;
			}
			List<T> list=new ArrayList<T>();
			for(ServiceReference<T> sr:srs){
				T service=bundleContext.getService(sr);
				list.add(service);
			}
			// Sorting happens only when intf itself is assignable to Ordered. With orders 1 and 5,
			// DECEND puts the service with order 5 first.
			if(!list.isEmpty()&&Ordered.class.isAssignableFrom(intf)){
				Collections.sort((List<Ordered>)list, Ordered.DECEND);
			}
			return list;
		} catch (InvalidSyntaxException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Maps primitive type names to their classes, since loading through the bundle cannot resolve
	 * names such as "int".
	 */
	private static Map<String,Class<?>> primitives=new HashMap<String, Class<?>>();
	static{
		primitives.put("long", long.class);
		primitives.put("int", int.class);
		primitives.put("char", char.class);
		primitives.put("double", double.class);
		primitives.put("float", float.class);
		primitives.put("short", short.class);
		primitives.put("byte", byte.class);
		primitives.put("boolean", boolean.class);
	}
	
	public static Class<?> loadClass(final Bundle bundle,String className) throws ClassNotFoundException{
		if(primitives.containsKey(className)){
			return primitives.get(className);
		}else{
			return bundle.loadClass(className);
		}
	}
	
	/**
	 * Returns the first bundle, in getBundles order, whose symbolic name matches. When several
	 * versions are installed, that order decides which one is returned.
	 */
	public static Bundle getBundle(String bundleName,BundleContext bundleContext){
		if(bundleName==null){
			return null;
		}
		Bundle[] bundles=bundleContext.getBundles();
		for(Bundle bundle:bundles){
			if(bundleName.equals(bundle.getSymbolicName())){
				return bundle;
			}
		}
		return null;
	}
	
	public static boolean isFragment(Bundle bundle){
		BundleRevision revision = bundle.adapt(BundleRevision.class);
        // The revision's types form a bit mask, and a set fragment bit marks a fragment.
        if ((revision.getTypes() & BundleRevision.TYPE_FRAGMENT) > 0) {
            return true;
        }else{
        	return false;
        }
	}
	
	public static void startBundle(Bundle bundle){
		startBundle(bundle, 20);
	}
	
	/**
	 * Retries only when start fails with exactly the global-lock message. With 20 tries, that
	 * gives up to 21 attempts 100 ms apart. Other failures, and the last lock failure, are printed
	 * and not rethrown.
	 */
	private static void startBundle(Bundle bundle,int trytimes){
		try {
			bundle.start();
		} catch (BundleException e) {
			if(trytimes>0&&"Unable to acquire global lock for resolve.".equals(e.getMessage())){
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				startBundle(bundle, trytimes-1);
			}else{
				e.printStackTrace();
			}	
		}
	}
	
	public static Waiting waiting(BundleContext context,String bundleName){
		return new Waiting(context,bundleName);
	}
	
	/**
	 * Polls on its own thread for a bundle with the given symbolic name. Set it up with forState,
	 * timeout, interval and then, and only then call start.
	 */
	public static class Waiting implements Runnable{
		private BundleContext context;
		private String bundleName;
		public Waiting(BundleContext context,String bundleName){
			this.context=context;
			this.bundleName=bundleName;
		}
		/**
		 * The timeout and the poll interval are in milliseconds, 30 s and 500 ms by default.
		 */
		private Integer timeout=30*1000;
		/**
		 * A null state means any installed bundle with the name satisfies the wait.
		 */
		private Integer state;
		private Integer pollInterval=500;
		private Runnable callback;
		public Waiting forState(int state){
			this.state=state;
			return this;
		}
		public Waiting timeout(int timeout){
			this.timeout=timeout;
			return this;
		}
		public Waiting interval(int interval){
			this.pollInterval=interval;
			return this;
		}
		public Waiting then(Runnable r){
			this.callback=r;
			return this;
		}
		public void start(){
			new Thread(this).start();
		}
		@Override
		public void run() {
			long start=System.currentTimeMillis();
			long end=start;
			// end is read before each sleep, so with the defaults polls run at about 0, 500, and
			// on up to 30500 ms, 62 in all. After that the thread ends without running the
			// callback.
			do{
				end=System.currentTimeMillis();
				Bundle bundle=getBundle(bundleName, context);
				if(bundle!=null){
					if(conditionReached(bundle)){
						if(callback!=null){
							// The callback runs on a new thread, so this polling thread returns at
							// once.
							new Thread(callback).start();
						}
						return;
					}
				}
				try {
					Thread.sleep(pollInterval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}while(end-start<=timeout);
		}
		
		private boolean conditionReached(Bundle bundle){
			boolean reach=true;
			if(state!=null){
				reach=reach&&bundle.getState()==state;
			}
			return reach;
		}
	}
	
}
