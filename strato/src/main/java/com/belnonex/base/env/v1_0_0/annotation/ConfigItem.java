package com.belnonex.base.env.v1_0_0.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets configuration code read these annotations by reflection.
 */
@Target({ElementType.FIELD,ElementType.METHOD,ElementType.TYPE,ElementType.PARAMETER,ElementType.LOCAL_VARIABLE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
/**
 * Marks an element of a configuration bean as bound to an environment variable.
 */
public @interface ConfigItem{
	String EMPTY = "";

	// Value kinds a bound variable can take; integers are named Int, not Integer.
	public enum Type{
		String,
				Double,Int,
				Boolean
	}
	/**
	 * The name of the corresponding environment variable
	 */
	public String name();
	/**
	 * the type of this environment variable
	 */
	public Type type() default Type.String;
	/**
	 * Whether to presume that the value of this variable is evaluate-able, defaults to <code>true</code>
	 */
	public boolean evaluate() default true;
	public String comment() default "";
	public String defaultValue() default "";

}
