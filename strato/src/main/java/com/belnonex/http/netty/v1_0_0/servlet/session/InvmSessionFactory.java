/*
 * One shared map from id to session. getSession marks a live session accessed and returns it; an
 * unknown id gives null, and an expired or invalidated session is removed and also gives null.
 * createSession stores a new session under a random id.
 */
package com.belnonex.http.netty.v1_0_0.servlet.session;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

/**
 * Sessions held in memory, under random ids. An expired session is dropped when it is next asked
 * for.
 */
public class InvmSessionFactory implements SessionFactory {

	private static InvmSessionFactory instance = new InvmSessionFactory();

	private Map<String, DelegateHttpSession> sessions = new ConcurrentHashMap<String, DelegateHttpSession>();

	private SecureRandom random = new SecureRandom();

	public static InvmSessionFactory getInstance() {
		return instance;
	}

	@Override
	public HttpSession getSession(String id) {
		// A null id throws, since ConcurrentHashMap takes no null keys.
		DelegateHttpSession session = sessions.get(id);
		if (session == null) {
			return null;
		}
		if (!session.isValid()) {
			sessions.remove(id);
			return null;
		}
		session.access();
		return session;
	}

	@Override
	public HttpSession createSession() {
		// 16 random bytes, each written as two upper-case hex digits, give a 32-character id.
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder id = new StringBuilder();
		for (byte b : bytes) {
			id.append(String.format("%02X", b));
		}
		DelegateHttpSession session = new DelegateHttpSession(id.toString());
		sessions.put(session.getId(), session);
		return session;
	}
}
