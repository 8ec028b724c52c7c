/*
 * A Principal that also reports the merchant id it belongs to.
 */
package com.belnonex.mvc.api.v1_0_0.user;

public interface SaasPrincipal extends Principal {

	public String getMerchantId();
}
