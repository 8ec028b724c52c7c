package com.belnonex.event.api.v1_0_0;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type with the event classes it accepts and an optional subquery.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface EventFilter {
	// Runtime retention lets these accepted event classes be read reflectively from the annotated
	// type.
	Class<?>[] value();
	String subquery() default "";
}
