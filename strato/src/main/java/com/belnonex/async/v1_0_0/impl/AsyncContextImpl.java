/*
 * Holds a concurrent attribute map plus the chain its executions share; the chain stays null until
 * setChain is called.
 */
package com.belnonex.async.v1_0_0.impl;

import com.belnonex.async.v1_0_0.AsyncChain;
import com.belnonex.async.v1_0_0.AsyncContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Attributes shared by the executions of one chain.
 */
public class AsyncContextImpl implements AsyncContext {

	/**
	 * ConcurrentHashMap takes no null keys or values, so set with a null value throws instead of
	 * storing it.
	 */
	private Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

	private AsyncChain chain;

	@Override
	public void set(String key, Object value) {
		attributes.put(key, value);
	}

	@Override
	public Object get(String key) {
		return attributes.get(key);
	}

	@Override
	public void remove(String key) {
		attributes.remove(key);
	}

	@Override
	public Map<String, Object> getAttributes() {
		// The live map is returned, so changes through it show in get.
		return attributes;
	}

	@Override
	public AsyncChain getChain() {
		return chain;
	}

	public void setChain(AsyncChain chain) {
		this.chain = chain;
	}
}
