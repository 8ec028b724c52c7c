/*
 * Lets an object be asked for an adaptee of a requested AopAdaptee type.
 */
package com.belnonex.aop.v1_0_0.adapter;

public interface AopAdaptable {

	public <T extends AopAdaptee> T stratoAdaptTo(Class<T> adaptClass);

}
