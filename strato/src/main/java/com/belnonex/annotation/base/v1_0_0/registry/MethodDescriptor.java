/*
 * Describes one method: its name, the method annotations that pass the package filter, and one
 * argument descriptor per parameter in declaration order. Each argument descriptor carries the
 * parameter's type name and its filtered annotations.
 */
package com.belnonex.annotation.base.v1_0_0.registry;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MethodDescriptor extends AbstractAnnotationDescriptor {

	private String methodName;
	private List<MethodArgumentDescriptor> argumentDescriptors = new ArrayList<>();
	private ClassDescriptor classDescriptor;

	public ClassDescriptor getClassDescriptor() {
		return classDescriptor;
	}

	public void setClassDescriptor(ClassDescriptor classDescriptor) {
		this.classDescriptor = classDescriptor;
	}

	public List<MethodArgumentDescriptor> getArgumentDescriptors() {
		return argumentDescriptors;
	}

	public void setArgumentDescriptors(List<MethodArgumentDescriptor> argumentDescriptors) {
		this.argumentDescriptors = argumentDescriptors;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	/**
	 * Appends argument descriptors, so repeated calls duplicate them.
	 */
	public void discover(Method method) {
		setMethodName(method.getName());
		setAnnotations(extractAnnotations(method.getAnnotations()));
		// arguments
		Class<?>[] argumentTypes = method.getParameterTypes();
		// Keeps each parameter type aligned with its row in getParameterAnnotations. For a method
		// taking (String, int), this yields "java.lang.String" with row 0 and "int" with row 1.
		int paramIndex = 0;
		for (Class<?> type : argumentTypes) {
			MethodArgumentDescriptor argDescriptor = new MethodArgumentDescriptor();
			// Only the type name is recorded, not the parameter's name.
			argDescriptor.setTypeName(type.getName());
			argDescriptor.setMethodDescriptor(this);
			argDescriptor.setAnnotations(extractAnnotations(method.getParameterAnnotations()[paramIndex]));
			this.getArgumentDescriptors().add(argDescriptor);
			paramIndex++;
		}
	}

}
