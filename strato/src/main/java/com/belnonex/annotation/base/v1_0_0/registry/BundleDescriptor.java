/*
 * Records a bundle's name and version and the class descriptors found in it. Name and version
 * together identify the bundle.
 */
package com.belnonex.annotation.base.v1_0_0.registry;

import java.util.ArrayList;
import java.util.List;

public class BundleDescriptor extends AbstractAnnotationDescriptor {

	private String name;
	private String version;

	private List<ClassDescriptor> classDescriptors = new ArrayList<>();

	public List<ClassDescriptor> getClassDescriptors() {
		return classDescriptors;
	}

	public void setClassDescriptors(List<ClassDescriptor> classDescriptors) {
		this.classDescriptors = classDescriptors;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * True only when both version and name are equal. It throws if this descriptor's version or
	 * name is null, while null values on the argument simply give false.
	 */
	public boolean bequals(BundleDescriptor bd) {
		if (this.version.equals(bd.getVersion()) && this.name.equals(bd.getName())) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Linear search that returns the first descriptor whose class name matches, or null if none
	 * does.
	 */
	public ClassDescriptor getClassDescriptor(String name){
		for (ClassDescriptor cd : classDescriptors) {
			if(cd.getClassName().equals(name)){
				return cd;
			}
		}
		return null;
	}
	
	
	@Override
	public String toString(){
		// For example, name "x" and version "2" give "x(2)".
		return name+"("+version+")";
	}

}
