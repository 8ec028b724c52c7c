/*
 * Base handler whose callbacks all do nothing, so a subclass overrides only the ones it needs. As
 * a bean, its init replays every registered bundle descriptor whose bundle is active through this
 * one handler, so a handler that starts late still sees classes that were scanned earlier. While
 * the replay runs, isReady reports false.
 */
package com.belnonex.annotation.base.v1_0_0.handler;

import com.belnonex.annotation.base.v1_0_0.activator.Activator;
import com.belnonex.annotation.base.v1_0_0.registry.AnnotationRegistry;
import com.belnonex.annotation.base.v1_0_0.registry.BootStateful;
import com.belnonex.annotation.base.v1_0_0.registry.BundleDescriptor;
import com.belnonex.annotation.base.v1_0_0.registry.ClassDescriptor;
import com.belnonex.beans.v1_0_0.BeanLifeCycle;
import com.belnonex.osgi.util.v1_0_0.BundleUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;

public abstract class AbstractAnnotationHandler implements AnnotationHandler, BeanLifeCycle, BootStateful {

	@Override
	public void handleClass(Bundle bundle, Class<?> targetClass, Annotation classAnnotation) {

	}

	@Override
	public void handleField(Bundle bundle, Field field, Class<?> targetClass, Annotation fieldAnnotation) {

	}

	@Override
	public void handleMethod(Bundle bundle, Method method, Class<?> targetClass, Annotation methodAnnotation) {

	}

	@Override
	public void handleMethodParameter(Bundle bundle, Method method, Parameter parameter, Class<?> targetClass, Annotation parameterAnnotation) {

	}

	@Override
	public void handleFieldOnInstantiate(Bundle bundle, Field field, Class<?> targetClass, Object targetBean, Annotation fieldAnnotation) {

	}

	@Override
	public void handleMethodRuntime(Bundle bundle, MethodInvocation methodInvocation, Class<?> targetClass, Annotation classAnnotation, Annotation methodAnnotation) {

	}

	@Override
	public void onDiscoverClass(Bundle bundle, Class<?> targetClass, ClassDescriptor cd) {

	}

	@Override
	public void handleUnresolve(Bundle targetBundle, BundleDescriptor originalBundleDescriptor) {

	}

	@Override
	public void handleUnresolveClass(Bundle bundle, ClassDescriptor classDescriptor) {

	}

	/**
	 * Starts as true, so isReady is true before init and after it. It is false only while init is
	 * replaying descriptors.
	 */
	private boolean ready = true;

	@Override
	public void init() {
		try {
			// Cleared inside the try so that the finally block restores true even when
			// applyHandlers throws.
			ready = false;
			List<AnnotationHandler> handlers = new ArrayList<>();
			// Holds only this handler, so handlers that are already registered are not run again
			// over the same descriptors.
			handlers.add(this);

			List<BundleDescriptor> bds = AnnotationRegistry.getInstance().getBundleDescriptors();
			for (BundleDescriptor bd : bds) {
				// A descriptor is skipped when no bundle is found for its name or when that bundle
				// is in any state other than ACTIVE.
				Bundle bundle = BundleUtil.getBundle(bd.getName(), Activator.getContext());
				if (bundle != null && bundle.getState() == Bundle.ACTIVE) {
					AnnotationRegistry.getInstance().applyHandlers(bd, handlers);
				}
			}
		} finally {
			ready = true;
		}
	}

	@Override
	public void destroy() {

	}

	@Override
	public boolean isReady() {
		return ready;
	}

	@Override
	public int getOrder() {
		// Default rank for handlers. A subclass overrides it to change its place among the others.
		return 100;
	}

}
