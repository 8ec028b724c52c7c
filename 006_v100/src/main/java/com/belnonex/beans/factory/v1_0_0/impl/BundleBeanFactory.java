/*
 * Builds beans for one bundle, named by its symbolic name. Each bean is an AOP proxy of the class
 * routed through the shared OsgiMethodInterceptor. Its annotated fields are then passed to the
 * AnnotationHandler services found in the bundle's context. It receives that context if it is
 * BundleContextAware, and init() runs if it is a BeanLifeCycle. singleton caches one bean per
 * class name, while newInstance builds a new one on every call. The static helpers also serve
 * objects built elsewhere, such as test objects.
 */
package com.belnonex.beans.factory.v1_0_0.impl;

import com.belnonex.annotation.base.v1_0_0.handler.AnnotationHandler;
import com.belnonex.annotation.base.v1_0_0.lifecycle.BundleContextAware;
import com.belnonex.aop.v1_0_0.AopFactory;
import com.belnonex.beans.factory.v1_0_0.BeanFactory;
import com.belnonex.beans.factory.v1_0_0.activator.Activator;
import com.belnonex.beans.factory.v1_0_0.inner.OsgiMethodInterceptor;
import com.belnonex.beans.v1_0_0.BeanLifeCycle;
import com.belnonex.beans.v1_0_0.BeanUtil;
import com.belnonex.logging.v1_0_0.api.Log;
import com.belnonex.logging.v1_0_0.api.LogFactory;
import com.belnonex.osgi.util.v1_0_0.BundleUtil;

import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;

public class BundleBeanFactory implements BeanFactory {
    private Log log = LogFactory.getLog(getClass());
    private String bundleName;

    public BundleBeanFactory(String bundleName) {
        this.bundleName = bundleName;
    }

    /**
     * The bundle is looked up again on each call through the activator's context, so the factory
     * bundle must be started.
     */
    private Bundle getBundle() {
        return BundleUtil.getBundle(bundleName, Activator.getContext());
    }

    /**
     * Keyed by class name, so two classes with the same name from different class loaders would
     * share one entry.
     */
    private Map<String, Object> singletons = new HashMap<String, Object>();

    /**
     * Synchronized so concurrent first requests for one class build a single bean; the bean is
     * stored only after enhancement and init() have finished.
     */
    public synchronized Object singleton(Class<?> klass) {
        Object singleton = singletons.get(klass.getName());
        if (singleton == null) {
            singleton = newInstance(klass);

            singletons.put(klass.getName(), singleton);
        }

        return singleton;
    }

    public Object newInstance(Class<?> klass) {
        Object instance = createProxy(klass);

        Bundle bundle = getBundle();

        enhanceInstance(instance, klass, bundle);

        log.info("Created service instance:" + instance);

        return instance;
    }


    /**
     * Fields with no annotations are skipped. Field handlers run before the context is set and
     * before init(), so init() can use injected fields.
     */
    public static void enhanceInstance(Object instance, Class<?> klass, Bundle bundle) {
        for (Field field : BeanUtil.getFields(klass)) {
            if (field.getAnnotations() == null || field.getAnnotations().length == 0) {
                continue;
            }

            //调用field handler
            enhanceField(bundle, klass, field, instance);
        }

        if (BundleContextAware.class.isInstance(instance)) {
            BundleContextAware aware = (BundleContextAware) instance;

            // The bean gets the bundle's context wrapped in a weak reference.
            aware.setBundleContext(new WeakReference<>(bundle.getBundleContext()));
        }

        if (BeanLifeCycle.class.isInstance(instance)) {
            BeanLifeCycle slc = (BeanLifeCycle) instance;

            slc.init();
        }
    }

    public static Object createProxy(Class<?> klass) {
        return AopFactory.createProxy(klass, OsgiMethodInterceptor.getInstance());
    }

    public static void enhanceField(Bundle bundle,
                                    Class<?> klass,
                                    Field field,
                                    Object instance) {

        // The handler list is fetched again for every annotated field.
        List<AnnotationHandler> handlers =
                BundleUtil.getServices(bundle.getBundleContext(), AnnotationHandler.class, null);

        // Every handler is called for every annotation on the field, so 2 handlers and 3
        // annotations give 6 calls.
        for (AnnotationHandler handler : handlers) {
            for (Annotation fieldAnno : field.getAnnotations()) {
                handler.handleFieldOnInstantiate(bundle, field, klass, instance, fieldAnno);
            }
        }
    }
}
