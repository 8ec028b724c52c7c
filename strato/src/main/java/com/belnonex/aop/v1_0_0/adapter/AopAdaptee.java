/*
 * Empty marker type that bounds the classes stratoAdaptTo can be asked for.
 */
package com.belnonex.aop.v1_0_0.adapter;

public interface AopAdaptee {

}
