/*
 * Keeps the list of bundle descriptors built by scanning, answers lookups over it, and replays
 * recorded annotations to handlers. Both lookups walk the list in insertion order and return the
 * first match or null. applyHandlers looks up the live bundle by descriptor name, reloads each
 * recorded class, field and method through it, and passes every annotation to each handler.
 */
package com.belnonex.annotation.base.v1_0_0.registry.impl;

import com.belnonex.annotation.base.v1_0_0.activator.Activator;
import com.belnonex.annotation.base.v1_0_0.handler.AnnotationHandler;
import com.belnonex.annotation.base.v1_0_0.registry.AnnotationRegistry;
import com.belnonex.annotation.base.v1_0_0.registry.BundleDescriptor;
import com.belnonex.annotation.base.v1_0_0.registry.ClassDescriptor;
import com.belnonex.annotation.base.v1_0_0.registry.FieldDescriptor;
import com.belnonex.annotation.base.v1_0_0.registry.MethodDescriptor;
import com.belnonex.base.env.v1_0_0.config.BeanUtil;
import com.belnonex.osgi.util.v1_0_0.BundleUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;

public class AnnotationRegistryImpl implements AnnotationRegistry {
	/**
	 * The getter returns this list itself, so callers that add or remove entries change what the
	 * lookups see.
	 */
	private List<BundleDescriptor> bundleDescriptors = new ArrayList<BundleDescriptor>();

	@Override
	public List<BundleDescriptor> getBundleDescriptors() {
		return bundleDescriptors;
	}

	public void setBundleDescriptors(List<BundleDescriptor> bundleDescriptors) {
		this.bundleDescriptors = bundleDescriptors;
	}

	@Override
	public BundleDescriptor find(BundleDescriptor condition) {
		for (BundleDescriptor bd : bundleDescriptors) {
			// Matching uses bequals rather than equals; the first accepted descriptor wins.
			if (bd.bequals(condition)) {
				return bd;
			}
		}
		return null;
	}

	private static AnnotationRegistryImpl instance = new AnnotationRegistryImpl();

	public static AnnotationRegistryImpl getInstance() {
		return instance;
	}

	@Override
	public BundleDescriptor findByClassName(String className) {
		for (BundleDescriptor bd : bundleDescriptors) {
			// A bundle matches as soon as any of its class descriptors has that name.
			ClassDescriptor cd = bd.getClassDescriptor(className);
			if (cd != null) {
				return bd;
			}
		}
		return null;
	}

	@Override
	public void applyHandlers(BundleDescriptor bundleDescriptor, List<AnnotationHandler> handlers) {
		try {
			Bundle bundle = BundleUtil.getBundle(bundleDescriptor.getName(), Activator.getContext());
			// Handlers form the outer loop, so one handler sees every class, field, method and
			// parameter of the bundle before the next starts.
			for (AnnotationHandler handler : handlers) {
				for (ClassDescriptor cd : bundleDescriptor.getClassDescriptors()) {
					Class<?> clazz = BundleUtil.loadClass(bundle, cd.getClassName());
					List<Annotation> annotations = cd.getAnnotations();
					for (Annotation annotation : annotations) {
						handler.handleClass(bundle, clazz, annotation);
					}
					for (FieldDescriptor fd : cd.getFieldDescriptors()) {
						List<Annotation> fieldAnnotations = fd.getAnnotations();
						Field field = BeanUtil.getField(clazz, fd.getFieldName());
						for (Annotation annotation : fieldAnnotations) {
							handler.handleField(bundle, field, clazz, annotation);
						}
					}
					for (MethodDescriptor md : cd.getMethodDescriptors()) {
						// Argument types are loaded in recorded order so getMethod picks the exact
						// overload: two argument descriptors give a two-element array, none gives
						// an empty one.
						Class[] parameterTypes = new Class[md.getArgumentDescriptors().size()];
						int len = md.getArgumentDescriptors().size();
						for (int i = 0; i < len; i++) {
							parameterTypes[i] = BundleUtil.loadClass(bundle, md.getArgumentDescriptors().get(i).getTypeName());
						}
						Method method = BeanUtil.getMethod(clazz, md.getMethodName(), parameterTypes);
						for (Annotation annotation : md.getAnnotations()) {
							handler.handleMethod(bundle, method, clazz, annotation);
						}
						// Parameter annotations come from the reflected method, not from the
						// descriptor.
						for (Parameter p : method.getParameters()) {
							for (Annotation annotation : p.getAnnotations()) {
								handler.handleMethodParameter(bundle, method, p, clazz, annotation);
							}
						}
					}
				}
			}
		} catch (ClassNotFoundException e) {
			// A failed class lookup ends the pass, skipping remaining handlers.
			throw new RuntimeException(e);
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		}
	}
}
