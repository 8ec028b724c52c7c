/*
 * Lookup, removal and listing of websocket sessions keyed by id.
 */
package com.belnonex.websocket.api.v1_0_0;

import java.util.Map;

public interface WebsocketSessionFactory {
	public WebsocketSession get(String id);
	
	public void removeSession(String id);

	public Map<String, WebsocketSession> getSessions();
}
