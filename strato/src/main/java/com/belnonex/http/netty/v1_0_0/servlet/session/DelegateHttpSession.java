/*
 * A session in memory: a concurrent attribute map plus creation, last-access and timeout values.
 * isValid decides expiry from the invalidated flag and the idle time; access, called from this
 * package, restarts the idle clock and clears the new flag. The putValue, getValue and removeValue
 * methods forward to the attribute methods.
 */
package com.belnonex.http.netty.v1_0_0.servlet.session;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * A session in memory. It expires after maxInactiveInterval seconds without access (30 minutes
 * unless set), or when it is invalidated.
 */
@SuppressWarnings("deprecation")
public class DelegateHttpSession implements HttpSession {

	private final String id;
	private final long creationTime = System.currentTimeMillis();
	private volatile long lastAccessedTime = creationTime;
	/**
	 * In seconds; a negative value means the session never expires through idleness.
	 */
	private volatile int maxInactiveInterval = 30 * 60;
	private volatile boolean invalidated = false;
	/**
	 * True until the first access.
	 */
	private boolean isNew = true;
	private Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

	public DelegateHttpSession(String id) {
		this.id = id;
	}

	public boolean isValid() {
		if (invalidated) {
			return false;
		}
		// 1000L makes the product a long. Example: 1800 s gives 1800000 ms, so a session untouched
		// for 1800000 ms or more is invalid; an interval of 0 makes it invalid at once.
		return maxInactiveInterval < 0 || System.currentTimeMillis() - lastAccessedTime < maxInactiveInterval * 1000L;
	}

	void access() {
		lastAccessedTime = System.currentTimeMillis();
		isNew = false;
	}

	@Override
	public long getCreationTime() {
		return creationTime;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public long getLastAccessedTime() {
		return lastAccessedTime;
	}

	@Override
	public ServletContext getServletContext() {
		// No servlet context is kept, so callers get null here and from getSessionContext.
		return null;
	}

	@Override
	public void setMaxInactiveInterval(int interval) {
		this.maxInactiveInterval = interval;
	}

	@Override
	public int getMaxInactiveInterval() {
		return maxInactiveInterval;
	}

	@Override
	public HttpSessionContext getSessionContext() {
		return null;
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public Object getValue(String name) {
		return getAttribute(name);
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		return Collections.enumeration(attributes.keySet());
	}

	@Override
	public String[] getValueNames() {
		return attributes.keySet().toArray(new String[0]);
	}

	@Override
	public void setAttribute(String name, Object value) {
		// A null value removes the attribute, as ConcurrentHashMap stores no nulls.
		if (value == null) {
			removeAttribute(name);
		} else {
			attributes.put(name, value);
		}
	}

	@Override
	public void putValue(String name, Object value) {
		setAttribute(name, value);
	}

	@Override
	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	@Override
	public void removeValue(String name) {
		removeAttribute(name);
	}

	@Override
	public void invalidate() {
		invalidated = true;
		// The session stays in the factory's map; isValid is now false, so the factory drops it on
		// its next lookup.
		attributes.clear();
	}

	@Override
	public boolean isNew() {
		return isNew;
	}
}
