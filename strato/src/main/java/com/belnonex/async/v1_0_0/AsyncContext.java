/*
 * Key-value attributes shared by every execution submitted through one chain, plus a reference
 * back to that chain.
 */
package com.belnonex.async.v1_0_0;

import java.util.Map;

public interface AsyncContext {
	
	public void set( String key, Object value );
	
	public Object get( String key );
	
	public void remove( String key );	
	
	public Map<String, Object> getAttributes();
	
	public AsyncChain getChain();

}
