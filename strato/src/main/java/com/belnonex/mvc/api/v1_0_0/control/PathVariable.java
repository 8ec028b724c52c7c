package com.belnonex.mvc.api.v1_0_0.control;

/**
 * A variable of a URL pattern, such as {id}: its name, type and comment, and the value taken from
 * a request's path.
 */
public class PathVariable {

	private String name;
	private Class<?> type;
	private String comment;
	private Object value;

	public PathVariable(String name, Class<?> type, String comment) {
		this.name = name;
		this.type = type;
		this.comment = comment;
	}

	public String getName() {
		return name;
	}

	public Class<?> getType() {
		return type;
	}

	public String getComment() {
		return comment;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
