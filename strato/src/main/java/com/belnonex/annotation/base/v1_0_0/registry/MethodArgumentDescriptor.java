package com.belnonex.annotation.base.v1_0_0.registry;

/**
 * One parameter of a described method: its type name and its annotations.
 */
public class MethodArgumentDescriptor extends AbstractAnnotationDescriptor {

	private String typeName;
	private MethodDescriptor methodDescriptor;

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public void setMethodDescriptor(MethodDescriptor methodDescriptor) {
		this.methodDescriptor = methodDescriptor;
	}

}
