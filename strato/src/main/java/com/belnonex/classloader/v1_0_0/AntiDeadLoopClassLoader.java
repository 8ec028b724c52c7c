package com.belnonex.classloader.v1_0_0;

/**
 * Used in CompositeClassLoader Solve the dead circulation problem: when
 * CompositeClassloader searches for a specific class it will call
 * ClasscLoader.loadClass, in addition to process java.lang.* classes, their
 * load process could contain following path:<br>
 * <br>
 * CompositeClassLoader#loadClass-> ClasscLoader#loadClass ->
 * ClasscLoader#findLoadedClass-> ClasscLoader#findClass-> ClasscLoader
 * #loadClass.<br>
 * <br>
 * The one begin loadClass eventually maybe keeps calling itself.
 * 
 */

public abstract class AntiDeadLoopClassLoader extends ClassLoader {

    private ClassLoader parentClassLoader;

    public ClassLoader getParentClassLoader() {
        return parentClassLoader;
    }

    public void setParentClassLoader(ClassLoader parentClassLoader) {
        this.parentClassLoader = parentClassLoader;
    }

    /**
     * Subclasses return the class they can define themselves, or null when they have none; the
     * parent is asked only by doLoadClass.
     */
    public abstract Class<?> loadLocalClass(String name);

    @Override
    public final Class<?> loadClass(String name) throws ClassNotFoundException {
        Class<?> clazz = doLoadClass(name, true);
        if (clazz == null) {
            throw new ClassNotFoundException(name);
        }
        return clazz;
    }

    /**
     * With recurseParent false, only already-loaded and local classes are tried, so a composite
     * loader that asks this loader cannot be called back through the parent. A missing class
     * yields null, not an exception.
     */
    public final Class<?> doLoadClass(String name, boolean recurseParent) {
        Class<?> clazz = findLoadedClass(name);
        if (clazz != null) {
            return clazz;
        }
        clazz = loadLocalClass(name);
        if (clazz != null) {
            return clazz;
        }
        if (!recurseParent) {
            return null;
        }
        return loadClassFromParent(name);
    }

    private Class<?> loadClassFromParent(String name) {
        if (parentClassLoader == null) {
            return null;
        }
        try {
            // A ClassNotFoundException from the parent becomes null.
            return parentClassLoader.loadClass(name);
        } catch (ClassNotFoundException e) {
        }
        return null;
    }
}
