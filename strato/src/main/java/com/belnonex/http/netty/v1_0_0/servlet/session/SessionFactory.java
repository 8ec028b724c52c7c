package com.belnonex.http.netty.v1_0_0.servlet.session;

import javax.servlet.http.HttpSession;

public interface SessionFactory {

	/**
	 * Null when no valid session has this id.
	 */
	HttpSession getSession(String id);

	HttpSession createSession();
}
