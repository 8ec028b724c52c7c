/*
 * Runtime-retained field marker that OsgiServiceAnnotationHandler fills on instantiation with a
 * service proxy, a service list or a bundle-level object, chosen by the field's type.
 */
package com.belnonex.annotation.osgi.v1_0_0.service;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface OsgiWired {
	/**
	 * Resolved against the global environment; empty means no filter.
	 * 
	 */
	String query() default "";

	/**
	 * Element class for Collection fields; leaving the default Object.class makes the handler
	 * reject such a field.
	 */
	Class<?> type() default Object.class;

	boolean ignoreIfNotFound() default false;
}
