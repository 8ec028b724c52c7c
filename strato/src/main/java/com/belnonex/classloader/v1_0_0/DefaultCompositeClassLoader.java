/*
 * Combines an ordered list of user-supplied class loaders with a system lookup. The system lookup
 * uses the context loader a thread had before bindToThread replaced it, falling back to
 * Class.forName or this class's own loader. Class, resource and multi-resource lookups walk the
 * user list by index and place the system lookup before the list, after the loader at
 * systemClassLoadersOrder, or after the whole list. Loaded classes are cached weakly by requested
 * name. Lookups read the saved loader of the calling thread, so results depend on which thread
 * calls.
 */
package com.belnonex.classloader.v1_0_0;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Default CompositeClassLoader. It can bind to a thread as its context
 * ClassLoader, and looks up classes and resources through a list of
 * user-defined ClassLoaders, using the system ClassLoaders at the position
 * given by systemClassLoadersOrder. User-defined ClassLoaders that are
 * AntiDeadLoopClassLoader instances are asked without recursing to their
 * parent, which avoids endless loops when their parent is this loader.
 * 
 */
public class DefaultCompositeClassLoader extends CompositeClassLoader {

    /**
     * Cache resource
     */
    private Map<String, WeakReference<Class<?>>> cache = new ConcurrentHashMap<String, WeakReference<Class<?>>>();
    /**
     * user-defined ClassLoaders
     */
    private List<ClassLoader> userDefinedClassLoaders = new ArrayList<ClassLoader>();
    /**
     * the index of user-defined ClassLoaders in an array,designed for deciding
     * the order about using system classloaders between using user-defined
     * ClassLoaders
     */
    private int systemClassLoadersOrder = -1;
    /**
     * the original ContextClassLoader of each bound thread
     */
    private Map<Thread, ClassLoader> threadContextClassLoader = Collections.synchronizedMap(new WeakHashMap<Thread, ClassLoader>());

    /**
     * Returning early when already bound keeps the saved original from being overwritten with this
     * loader. Otherwise system lookups on the thread would call back into this loadClass
     * recursively, and unbinding would restore this loader instead of the original.
     */
    @Override
    public void bindToThread(Thread thread) {
        ClassLoader parentLoader = thread.getContextClassLoader();
        if (parentLoader == this) {
            return;
        }
        // The saved loader is kept for the bound thread, whose system lookups later read it.
        threadContextClassLoader.put(thread, parentLoader);

        // The map holds threads as weak keys, so a bound thread that ends and is collected loses
        // its entry even without unbindThread.
        thread.setContextClassLoader(this);
    }

    @Override
    public void unbindThread(Thread thread) {
        ClassLoader currentLoader = thread.getContextClassLoader();
        // Nothing is restored unless this loader is still the context loader, so a loader set on
        // the thread by other code after binding is left in place.
        if (currentLoader != this) {
            return;
        }
        // A thread whose context loader was set to this loader without bindToThread has no saved
        // entry, so get returns null and its context loader becomes null.
        ClassLoader parentLoader = threadContextClassLoader.get(thread);

        threadContextClassLoader.remove(thread);
        thread.setContextClassLoader(parentLoader);
    }

    @Override
    public List<ClassLoader> getUserDefinedClassLoaders() {

        // Returns the live list, not a copy, so changes made through it alter later lookups,
        // though classes already cached are still served from the cache.
        return userDefinedClassLoaders;
    }

    @Override
    public void setUserDefinedClassLoaders(
            List<ClassLoader> userDefinedClassLoaders) {
        // Appends to the current list rather than replacing it, and a null argument changes
        // nothing; clearUserDefinedClassLoaders must come first for a true replacement.
        if (userDefinedClassLoaders != null) {
            this.userDefinedClassLoaders.addAll(userDefinedClassLoaders);
        }
    }

    @Override
    public void clearUserDefinedClassLoaders() {
        this.userDefinedClassLoaders.clear();
    }

    @Override
    public int getSystemClassLoadersOrder() {
        return systemClassLoadersOrder;
    }

    @Override
    public void setSystemClassLoadersOrder(int systemClassLoaderOrder) {
        // A negative value puts the system lookup before every user loader. A value i from 0 to
        // size-1 puts it right after the loader at index i, and size or more puts it after all of
        // them; the default -1 is system-first.
        this.systemClassLoadersOrder = systemClassLoaderOrder;
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {

        // 首先使用缓存中的已经加载了的class
        WeakReference<Class<?>> ref = cache.get(name);
        // The cache key is the name as passed in, before the leading '/' is stripped, so '/a.B'
        // and 'a.B' get separate entries. A cleared reference means the class was collected, so
        // the stale entry is dropped and the full lookup runs again.
        if (ref != null) {
            Class<?> clazz = ref.get();
            if (clazz != null) {
                return clazz;
            } else {
                cache.remove(name);
            }
        }

        // strip a leading '/'
        name = getName(name);
        Class<?> clazz = null;
        // With an empty user list the system lookup is the only step, whatever
        // systemClassLoadersOrder holds.
        if (userDefinedClassLoaders != null && userDefinedClassLoaders.size() > 0) {
            int iSize = userDefinedClassLoaders.size();
            if (systemClassLoadersOrder < 0) {
                clazz = loadFromSystemClassLoaders(name);
                if (clazz != null) {
                    cache(name, clazz);
                    return clazz;
                }
            }
            // try to find class by user-defined classloaders
            for (int i = 0; i < iSize; i++) {
                ClassLoader cl = userDefinedClassLoaders.get(i);
                clazz = loadFromDefinedClassLoaders(name, cl);

                if (clazz != null) {
                    cache(name, clazz);
                    return clazz;
                }

                // Example with loaders [A, B, C] and order 1: A, then B, then the system lookup,
                // then C. A hit at any step is cached and returned at once.
                if (this.systemClassLoadersOrder == i) {
                    clazz = loadFromSystemClassLoaders(name);
                    if (clazz != null) {
                        cache(name, clazz);
                        return clazz;
                    }
                }
            }

            // if order configured a large number, use the system classloaders
            if (this.systemClassLoadersOrder >= iSize) {
                // Reached only when the order is at least the list size, e.g. 5 with three
                // loaders, so the system lookup comes last.
                clazz = loadFromSystemClassLoaders(name);
                if (clazz != null) {
                    cache(name, clazz);
                    return clazz;
                }
            }

        } else {
            clazz = loadFromSystemClassLoaders(name);
            if (clazz != null) {
                cache(name, clazz);
                return clazz;
            }

        }

        // if clazz is null then throw exception
        throw new ClassNotFoundException(name);
    }

    /**
     * Weak references let a cached class be collected with its loader instead of being held by
     * this map. A later load of the same name overwrites the entry.
     */
    private void cache(String name, Class<?> clazz) {
        WeakReference<Class<?>> ref = new WeakReference<Class<?>>(clazz);
        cache.put(name, ref);

    }

    /**
     * Follows the same order as loadClass but caches nothing, and each step uses only the first
     * URL from that loader's getResources. When every step misses, null is returned.
     */
    @Override
    public URL getResource(String name) {
        name = getName(name);
        URL url = null;
        if (userDefinedClassLoaders != null && userDefinedClassLoaders.size() > 0) {
            int iSize = userDefinedClassLoaders.size();
            if (systemClassLoadersOrder < 0) {
                url = getURLFromSystemClassLoaders(name);
                if (url != null) {
                    return url;
                }
            }
            // try to find resource by user-defined classloaders
            for (int i = 0; i < iSize; i++) {
                ClassLoader cl = userDefinedClassLoaders.get(i);
                url = getURLFromDefinedClassLoaders(name, cl);

                if (url != null) {
                    return url;
                }

                if (this.systemClassLoadersOrder == i) {
                    url = getURLFromSystemClassLoaders(name);
                    if (url != null) {
                        return url;
                    }
                }
            }

            // if order configured a large number, use the system classloaders
            if (this.systemClassLoadersOrder >= iSize) {
                url = getURLFromSystemClassLoaders(name);

            }

        } else {
            url = getURLFromSystemClassLoaders(name);
        }
        return url;
    }

    @Override
    public void addUserDefinedClassLoader(ClassLoader cl) {
        this.userDefinedClassLoaders.add(cl);
    }

    @Override
    public void addUserDefinedClassLoader(ClassLoader cl, int order) {
        // ArrayList.add shifts the loader at order and those after it one place later, and throws
        // IndexOutOfBoundsException unless order is between 0 and the current size. Because
        // systemClassLoadersOrder is an index, an insertion at or before it changes which loader
        // the system lookup follows.
        this.userDefinedClassLoaders.add(order, cl);
    }

    @Override
    public void removeUserDefinedClassLoader(ClassLoader cl) {
        this.userDefinedClassLoaders.remove(cl);
    }

    /**
     * Reached through the inherited getResources, which lists the parent's results before these.
     * No parent is passed to the constructor, so that parent is the system class loader. Every
     * step's URLs are gathered in lookup order and duplicates are kept.
     */
    @Override
    protected Enumeration<URL> findResources(String name) throws IOException {

        name = getName(name);
        Vector<URL> vector = new Vector<URL>();
        if (userDefinedClassLoaders != null && userDefinedClassLoaders.size() > 0) {
            int iSize = userDefinedClassLoaders.size();

            if (systemClassLoadersOrder < 0) {
                Enumeration<URL> urls = getURLsFromSystemClassLoaders(name);

                if (urls != null) {
                    while (urls.hasMoreElements()) {
                        URL url = urls.nextElement();
                        vector.add(url);
                    }
                }
            }
            // try to find resources by user-defined classloaders
            for (int i = 0; i < iSize; i++) {
                ClassLoader cl = userDefinedClassLoaders.get(i);
                Enumeration<URL> userUrls = getURLsFromDefinedClassLoaders(name, cl);
                if (userUrls != null) {
                    vector.addAll(Collections.list(userUrls));
                }
                if (this.systemClassLoadersOrder == i) {
                    Enumeration<URL> urls = getURLsFromSystemClassLoaders(name);
                    if (urls != null) {
                        while (urls.hasMoreElements()) {
                            vector.add(urls.nextElement());
                        }
                    }
                }
            }
            // if order configured a large number, use the system classloaders
            if (this.systemClassLoadersOrder >= iSize) {
                Enumeration<URL> urls = getURLsFromSystemClassLoaders(name);

                if (urls != null) {
                    while (urls.hasMoreElements()) {
                        URL url = urls.nextElement();
                        vector.add(url);
                    }
                }
            }
        } else {

            // With no user loaders, every system URL is returned.
            Enumeration<URL> urls = getURLsFromSystemClassLoaders(name);
            if (urls != null) {
                vector.addAll(Collections.list(urls));
            }
        }
        return vector.elements();
    }

    /**
     * try to load the class with the system classloaders: the original context
     * classloader of the bound thread first, then Class.forName
     * 
     * @param name
     * @return the class, or null if not found
     * @throws ClassNotFoundException
     */
    private Class<?> loadFromSystemClassLoaders(String name)
            throws ClassNotFoundException {
        // A ClassNotFoundException from the saved loader is swallowed so that Class.forName still
        // gets a try. Class.forName resolves through the loader that defined this class.
        try {
            ClassLoader parentLoader = threadContextClassLoader.get(Thread.currentThread());
            if (parentLoader != null) {
                Class<?> clazz = parentLoader.loadClass(name);
                if (clazz != null) {
                    return clazz;
                }
            }

        } catch (ClassNotFoundException exception) {
        }

        try {
            Class<?> clazz = Class.forName(name);
            if (clazz == null) {
                return null;
            }
            return clazz;
        } catch (ClassNotFoundException exception) {
            return null;
        }
    }

    private URL getURLFromSystemClassLoaders(String name) {
        Enumeration<URL> enumeration = getURLsFromSystemClassLoaders(name);
        if (enumeration == null) {
            return null;
        }
        if (enumeration.hasMoreElements()) {
            return enumeration.nextElement();
        }
        return null;
    }

    private Enumeration<URL> getURLsFromSystemClassLoaders(String name) {
        // original context classLoader of the bound thread at first
        ClassLoader classLoader = threadContextClassLoader.get(Thread.currentThread());
        // A calling thread with no saved loader, such as one never bound, falls back to the loader
        // that defined this class. An IOException below becomes null, which every caller treats as
        // no URLs.
        if (classLoader == null) {
            // classLoader of current object
            classLoader = getClass().getClassLoader();
        }

        try {
            return classLoader.getResources(name);
        } catch (IOException e) {
            return null;
        }
    }

    private Class<?> loadFromDefinedClassLoaders(String name,
            ClassLoader definedClassLoader) {
        try {
            // AntiDeadLoopClassLoader instances are asked with recurseParent false, so only their
            // already-loaded and local classes count and their parent is never consulted. Any
            // exception from a user loader counts as not found, so the search moves on to the next
            // one.
            if (AntiDeadLoopClassLoader.class.isInstance(definedClassLoader)) {
                AntiDeadLoopClassLoader adlClassLoader = (AntiDeadLoopClassLoader) definedClassLoader;
                return adlClassLoader.doLoadClass(name, false);
            } else {
                return definedClassLoader.loadClass(name);
            }
        } catch (Exception e) {
            return null;
        }
    }

    private URL getURLFromDefinedClassLoaders(String name, ClassLoader cl) {
        Enumeration<URL> enumeration = getURLsFromDefinedClassLoaders(name, cl);
        if (enumeration == null) {
            return null;
        }
        if (enumeration.hasMoreElements()) {
            return enumeration.nextElement();
        }
        return null;
    }

    private Enumeration<URL> getURLsFromDefinedClassLoaders(String name,
            ClassLoader cl) {

        // A failure in one loader's getResources, checked or unchecked, counts as no resources
        // rather than ending the search.
        try {
            return cl.getResources(name);
        } catch (Exception e) {
            return null;
        }
    }

    private String getName(String name) {
        // Only one leading slash is removed: '/com/a.txt' becomes 'com/a.txt' and '//x' becomes
        // '/x'. An empty name is returned unchanged.
        if (name.length() > 0) {
            int i = name.indexOf("/");
            // if the first character is '/', should remove it
            if (i == 0) {
                name = name.substring(1);
            }
        }
        return name;
    }
}
