/*
 * Callbacks an annotation handler receives. They cover class, field, method and parameter
 * annotations found while a class is discovered, field annotations when a bean instance is
 * created, method annotations on each runtime invocation, and the removal of a bundle or one of
 * its classes. getOrder ranks a handler among the others.
 */
package com.belnonex.annotation.base.v1_0_0.handler;

import com.belnonex.annotation.base.v1_0_0.registry.BundleDescriptor;
import com.belnonex.annotation.base.v1_0_0.registry.ClassDescriptor;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import org.osgi.framework.Bundle;

public interface AnnotationHandler {

	public void handleClass(Bundle bundle, Class<?> targetClass, Annotation classAnnotation);

	public void handleField(Bundle bundle, Field field, Class<?> targetClass, Annotation fieldAnnotation);

	public void handleMethod(Bundle bundle, Method method, Class<?> targetClass, Annotation methodAnnotation);

	public void handleMethodParameter(Bundle bundle, Method method, Parameter parameter, Class<?> targetClass, Annotation parameterAnnotation);

	/**
	 * Unlike handleField, this one also receives the created instance.
	 */
	public void handleFieldOnInstantiate(Bundle bundle, Field field, Class<?> targetClass, Object targetBean, Annotation fieldAnnotation);

	/**
	 * Receives both the class-level and the method-level annotation for the intercepted
	 * invocation.
	 */
	public void handleMethodRuntime(Bundle targetBundle, MethodInvocation methodInvocation, Class<?> targetClass, Annotation classAnnotation, Annotation methodAnnotation);
	
	public int getOrder();
	
	public void onDiscoverClass(Bundle targetBundle, Class<?> targetClass , ClassDescriptor classDescriptor);

	/**
	 * Receives the descriptor as it was recorded, for cleanup.
	 */
	public void handleUnresolve(Bundle targetBundle, BundleDescriptor originalBundleDescriptor);

	public void handleUnresolveClass(Bundle bundle, ClassDescriptor classDescriptor);

}
