/*
 * Server-side view of one websocket connection: id, URI, endpoint addresses, client headers, text
 * output, liveness, close listeners and invalidation.
 */
package com.belnonex.websocket.api.v1_0_0;

import java.util.Map;

public interface WebsocketSession {
	String getId();
	
	String getUri();
	
	void write(String msg);
	
	int getRemotePort();
	
	String getRemoteHost();
	
	String getLocalHost();
	
	int getLocalPort();
	
	boolean isAlive();

	void addCloseListener(Runnable r);
	
	void removeCloseListener(Runnable r);

	void invalidate();

	String getUserAgent();

	String getOrigin();

	Map<String, String> getCustomHeaders();
	
}
