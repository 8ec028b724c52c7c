/*
 * Builds the description of one class. It records the class name, the class annotations that pass
 * the package filter, one FieldDescriptor per field and one MethodDescriptor per method as
 * returned by BeanUtil, and links each child back to this descriptor. findMethodDescriptors then
 * queries the methods by annotation type.
 */
package com.belnonex.annotation.base.v1_0_0.registry;

import com.belnonex.base.env.v1_0_0.config.BeanUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ClassDescriptor extends AbstractAnnotationDescriptor {

	private String className;
	private List<FieldDescriptor> fieldDescriptors = new ArrayList<>();
	private List<MethodDescriptor> methodDescriptors = new ArrayList<>();
	private BundleDescriptor bundleDescriptor;

	public BundleDescriptor getBundleDescriptor() {
		return bundleDescriptor;
	}

	public void setBundleDescriptor(BundleDescriptor bundleDescriptor) {
		this.bundleDescriptor = bundleDescriptor;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public List<FieldDescriptor> getFieldDescriptors() {
		return fieldDescriptors;
	}

	public void setFieldDescriptors(List<FieldDescriptor> fieldDescriptors) {
		this.fieldDescriptors = fieldDescriptors;
	}

	public List<MethodDescriptor> getMethodDescriptors() {
		return methodDescriptors;
	}

	public void setMethodDescriptors(List<MethodDescriptor> methodDescriptors) {
		this.methodDescriptors = methodDescriptors;
	}

	/**
	 * Appends to the existing lists, so calling it twice on the same descriptor duplicates every
	 * field and method entry. Call it once on a fresh descriptor.
	 */
	public void discover(Class<?> targetClass) {
		setClassName(targetClass.getName());
		setAnnotations(extractAnnotations(targetClass.getAnnotations()));
		// fields.
		List<Field> fields = BeanUtil.getFields(targetClass);
		FieldDescriptor fieldDescriptor = null;
		for (Field f : fields) {
			fieldDescriptor = new FieldDescriptor();
			// The back link lets a field descriptor reach its owning class and, through that, its
			// bundle.
			fieldDescriptor.setClassDescriptor(this);
			fieldDescriptor.discover(f);
			getFieldDescriptors().add(fieldDescriptor);
		}

		// methods
		List<Method> methods = BeanUtil.getMethods(targetClass);
		MethodDescriptor methodDescriptor = null;
		for (Method m : methods) {
			// Methods declared by Object are skipped. An override in the target class has the
			// target as its declaring class, so it is kept.
			if (m.getDeclaringClass().equals(Object.class)) {
				continue;
			}
			methodDescriptor = new MethodDescriptor();
			methodDescriptor.setClassDescriptor(this);
			methodDescriptor.discover(m);
			getMethodDescriptors().add(methodDescriptor);
		}
	}
	
	/**
	 * Returns a new list, in the stored method order, of the methods carrying an annotation of
	 * exactly this type. The list is empty when none match.
	 */
	public List<MethodDescriptor> findMethodDescriptors(Class<?> annotationType){
		List<MethodDescriptor> list = new ArrayList<>();
		for (MethodDescriptor md : getMethodDescriptors()) {
			boolean found = false;
			// The annotations are non-null after discover. A method descriptor added without
			// discover would make this loop throw.
			for (Annotation a : md.getAnnotations()) {
				if(a.annotationType().equals(annotationType)){
					found  = true;
					break;
				}
			}
			if(found){
				list.add(md);
			}
		}
		return list;
	}

}
