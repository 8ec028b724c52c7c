/*
 * Read access to the annotations a descriptor kept after filtering.
 */
package com.belnonex.annotation.base.v1_0_0.registry;

import java.lang.annotation.Annotation;
import java.util.List;

public interface AnnotationDescriptor {

	public List<Annotation> getAnnotations();
	
}
