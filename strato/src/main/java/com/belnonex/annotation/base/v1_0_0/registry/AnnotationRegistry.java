/*
 * Registry of scanned bundle descriptors. It supports lookup by descriptor or by class name, and
 * it can run a list of handlers over one descriptor.
 */
package com.belnonex.annotation.base.v1_0_0.registry;

import com.belnonex.annotation.base.v1_0_0.handler.AnnotationHandler;
import com.belnonex.annotation.base.v1_0_0.registry.impl.AnnotationRegistryImpl;

import java.util.List;

public interface AnnotationRegistry {

	public List<BundleDescriptor> getBundleDescriptors();
	
	public BundleDescriptor find(BundleDescriptor searchForBd);
	
	public BundleDescriptor findByClassName(String className);
	
	public void applyHandlers(BundleDescriptor targetDescriptor, List<AnnotationHandler> handlers);
	
	/**
	 * Delegates to the implementation's singleton, so every caller shares one registry.
	 */
	public static AnnotationRegistry getInstance(){
		return AnnotationRegistryImpl.getInstance();
	}
	
	
}
