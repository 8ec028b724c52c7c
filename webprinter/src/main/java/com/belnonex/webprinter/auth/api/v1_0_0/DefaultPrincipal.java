/*
 * A mutable principal whose userId and user object are plain fields, null until their setters run,
 * with no checks on either value.
 */
package com.belnonex.webprinter.auth.api.v1_0_0;

import com.belnonex.mvc.api.v1_0_0.user.Principal;

public class DefaultPrincipal implements Principal {

	private static final long serialVersionUID = 1L;

	private String userId;

	private Object user;

	@Override
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public Object getUser() {
		return user;
	}

	@Override
	public void setUser(Object user) {
		this.user = user;
	}
}
