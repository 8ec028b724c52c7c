/*
 * Identifies a user by id, with an attached user object; the constants are attribute key strings.
 */
package com.belnonex.mvc.api.v1_0_0.user;

import java.io.Serializable;

public interface Principal extends Serializable {

	String ATTR_PRINCIPAL_IN_SESSION = "_strato_principal_";
	String ATTR_USER_IN_SESSION = "_strato_user_";
	
	public String getUserId();
	
	public Object getUser();
	
	public void setUser(Object user);
}
