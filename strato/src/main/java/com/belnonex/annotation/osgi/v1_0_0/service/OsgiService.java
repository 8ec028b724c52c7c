/*
 * Runtime-retained class marker read by OsgiServiceAnnotationHandler, which instantiates the class
 * and exports it; each non-empty resolved id, version and usefor becomes a service property of
 * that name.
 */
package com.belnonex.annotation.osgi.v1_0_0.service;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface OsgiService {
	/**
	 * Values are resolved against the global environment before export.
	 * 
	 */

	String id() default "";

	String version() default "";

	String usefor() default "";
}
