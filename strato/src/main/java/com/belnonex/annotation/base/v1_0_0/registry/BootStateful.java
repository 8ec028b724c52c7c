/*
 * Lets a service report whether it is currently ready for use.
 */
package com.belnonex.annotation.base.v1_0_0.registry;

public interface BootStateful {

	public boolean isReady();
	
}
