package com.belnonex.webprinter.auth.api.v1_0_0;

import com.belnonex.mvc.api.v1_0_0.user.Principal;

public interface AuthenticationProvider {

	/**
	 * The principal that the ticket stands for, or null for an unknown or expired ticket.
	 */
	Principal validate(String ticket);
}
