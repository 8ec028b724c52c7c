/*
 * Holds a field's name, the field annotations that pass the package filter, and a link to the
 * owning class descriptor.
 */
package com.belnonex.annotation.base.v1_0_0.registry;

import java.lang.reflect.Field;

public class FieldDescriptor extends AbstractAnnotationDescriptor {

	private String fieldName;
	private ClassDescriptor classDescriptor;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public ClassDescriptor getClassDescriptor() {
		return classDescriptor;
	}

	public void setClassDescriptor(ClassDescriptor classDescriptor) {
		this.classDescriptor = classDescriptor;
	}

	/**
	 * Does not set the owner. The caller must call setClassDescriptor, as ClassDescriptor.discover
	 * does.
	 */
	public void discover(Field f) {
		setFieldName(f.getName());
		setAnnotations(extractAnnotations(f.getAnnotations()));
	}

}
