package com.belnonex.classloader.v1_0_0;

import java.net.URL;
import java.util.List;

/**
 * a ClassLoader which has following functions: 1.Delegate ClassLoader to user,
 * combining user defined ClassLoaders with the system ClassLoaders 2.Provide a
 * binding mechanism: CompositeClassLoader could bind to one thread;for a thread
 * which has bound to CompositeClassLoader,in the period of this thread,
 * Thread.currentThread(). getContextClassLoader() will return
 * CompositeClassLoader rather than a specific default Classloader
 * 
 * 
 */

public abstract class CompositeClassLoader extends ClassLoader {

    /**
     * Bind CompositeClassLoader to one thread; in the period of the binding,
     * <br>
     * Thread.currentThread().getContextClassLoader() will return
     * CompositeClassLoader
     * 
     * @param t
     */
    public abstract void bindToThread(Thread t);

    /**
     * Restore the thread's original context ClassLoader
     * 
     * @param t
     */
    public abstract void unbindThread(Thread t);

    /**
     * Positions in this list are the indexes that the system ClassLoaders order refers to.
     */
    public abstract List<ClassLoader> getUserDefinedClassLoaders();

    /**
     * Add user-defined ClassLoaders, to final list orderly
     * 
     * @param userDefinedClassLoaders
     */
    public abstract void setUserDefinedClassLoaders(
            List<ClassLoader> userDefinedClassLoaders);

    /**
     * Returns the position last set by setSystemClassLoadersOrder.
     */
    public abstract int getSystemClassLoadersOrder();

    /**
     * During looking for classes or resource, decide the order about using
     * system classloaders between using user-defined ClassLoaders; order means:
     * the index of user-defined ClassLoaders in array
     * 
     * @param systemClassLoaderOrder
     */
    public abstract void setSystemClassLoadersOrder(int systemClassLoaderOrder);

    /**
     * Redeclared abstract so every subclass must give its own search order instead of
     * ClassLoader's parent-first delegation.
     */
    @Override
    public abstract Class<?> loadClass(String name)
            throws ClassNotFoundException;

    /**
     * Abstract for the same reason as loadClass: resources must follow the same search order as
     * classes.
     */
    @Override
    public abstract URL getResource(String name);

    /**
     * append user-defined ClassLoaders to list tail
     * 
     * @param cl
     */
    public abstract void addUserDefinedClassLoader(ClassLoader cl);

    /**
     * add user-defined ClassLoaders to specific position
     * 
     * @param cl
     */
    public abstract void addUserDefinedClassLoader(ClassLoader cl, int order);

    /**
     * remove user-defined ClassLoaders
     */
    public abstract void removeUserDefinedClassLoader(ClassLoader cl);

    /**
     * clear user-defined ClassLoaders
     */
    public abstract void clearUserDefinedClassLoaders();
}
