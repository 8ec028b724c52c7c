/*
 * Marks a controller method parameter as a path variable, with an optional name and a free-text
 * comment that the handler copies into the registry.
 */
package com.belnonex.mvc.annotation.v1_0_0.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface PathVariable {

	/**
	 * Default meaning "use the parameter's reflective name", which Java reports as arg0, arg1 and
	 * so on unless the class file keeps parameter names.
	 */
	public static final String AUTO="(AUTO)";
	
	String value() default AUTO;

	String comment() default "";
}
