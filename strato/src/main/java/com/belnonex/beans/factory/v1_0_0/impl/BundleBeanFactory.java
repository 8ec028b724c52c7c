/*
 * Creates beans for one named bundle, each as an AOP proxy whose calls go through the shared OSGi
 * method interceptor. After the proxy is built, every annotated field is passed to each
 * AnnotationHandler service. The bean then gets the bundle context if it is BundleContextAware,
 * and init() runs if it is a BeanLifeCycle. singleton() caches one instance per class name in a
 * synchronized map, while newInstance() always builds a fresh one. The bundle is looked up by name
 * through the activator's static context, so the activator must have started.
 */
package com.belnonex.beans.factory.v1_0_0.impl;

import com.belnonex.annotation.base.v1_0_0.handler.AnnotationHandler;
import com.belnonex.annotation.base.v1_0_0.lifecycle.BundleContextAware;
import com.belnonex.aop.v1_0_0.AopFactory;
import com.belnonex.beans.factory.v1_0_0.BeanFactory;
import com.belnonex.beans.factory.v1_0_0.activator.Activator;
import com.belnonex.beans.factory.v1_0_0.inner.OsgiMethodInterceptor;
import com.belnonex.beans.v1_0_0.BeanLifeCycle;
import com.belnonex.base.env.v1_0_0.config.BeanUtil;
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

/**
 * singleton + per-bundle
 */
public class BundleBeanFactory implements BeanFactory {

	private Log log = LogFactory.getLog(getClass());

	private String bundleName;

	public BundleBeanFactory(String bundleName) {

		this.bundleName = bundleName;
	}

	private Bundle getBundle() {

		return BundleUtil.getBundle(this.bundleName, Activator.getContext());
	}

	/**
	 * Keys are class names, not Class objects, so two classes with the same name from different
	 * loaders share one entry.
	 */
	private Map<String, Object> singletons = new HashMap<String, Object>();

	@Override
	public synchronized Object singleton(Class<?> clazz) {

		Object singleton = this.singletons.get(clazz.getName());
		if (singleton == null) {
			singleton = this.newInstance(clazz);
			this.singletons.put(clazz.getName(), singleton);
		}
		return singleton;
	}

	@Override
	public Object newInstance(Class<?> clazz) {

		this.log.info("Created service type:" + clazz);

		Object instance = createProxy(clazz);
		Bundle bundle = this.getBundle();
		enhanceInstance(instance, clazz, bundle);

		this.log.info("Created service instance:" + instance);
		return instance;
	}

	/**
	 * The steps run in a fixed order: field handlers, then the bundle context, then init(). This
	 * means init() can rely on injected fields and the context.
	 */
	public static void enhanceInstance(Object instance, Class<?> clazz, Bundle bundle) {

		// annotation
		for (Field field : BeanUtil.getFields(clazz)) {
			// Only fields with at least one annotation reach the handlers, so plain fields cause
			// no service lookup.
			if (field.getAnnotations() != null && field.getAnnotations().length != 0) {
				enhanceField(bundle, clazz, field, instance);
			}
		}

		// life cycle: bundle context
		if (BundleContextAware.class.isInstance(instance)) {
			BundleContextAware aware = (BundleContextAware) instance;

			// The context is wrapped in a WeakReference, so the bean does not hold it strongly.
			aware.setBundleContext(new WeakReference<>(bundle.getBundleContext()));
		}

		// life-cycle: spring-like init method
		if (BeanLifeCycle.class.isInstance(instance)) {
			BeanLifeCycle slc = (BeanLifeCycle) instance;
			slc.init();
		}
	}

	/**
	 * provide advice-support
	 */
	public static Object createProxy(Class<?> clazz) {

		return AopFactory.createProxy(clazz, OsgiMethodInterceptor.getInstance());
	}

	public static void enhanceField(Bundle bundle, Class<?> clazz, Field field, Object instance) {

		// Handlers are fetched from the bundle's context once per annotated field. With handlers
		// H1, H2 and a field annotated A, B, the calls run H1-A, H1-B, H2-A, H2-B.
		List<AnnotationHandler> handlers = BundleUtil.getServices(bundle.getBundleContext(),
				AnnotationHandler.class, null);
		for (AnnotationHandler handler : handlers) {
			for (Annotation fieldAnnotation : field.getAnnotations()) {
				handler.handleFieldOnInstantiate(bundle, field, clazz, instance, fieldAnnotation);
			}
		}

	}

}
