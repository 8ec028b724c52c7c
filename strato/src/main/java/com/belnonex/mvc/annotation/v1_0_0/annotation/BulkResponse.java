/*
 * Marker annotation for methods that declares no members and is kept at runtime so reflection can
 * read it.
 */
package com.belnonex.mvc.annotation.v1_0_0.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BulkResponse {

}
