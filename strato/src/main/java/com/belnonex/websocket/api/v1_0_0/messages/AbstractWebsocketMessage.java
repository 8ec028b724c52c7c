/*
 * Mutable holder for a message body of type T and its session, both null until their setters run;
 * subclasses fix the body type.
 */
package com.belnonex.websocket.api.v1_0_0.messages;

import com.belnonex.websocket.api.v1_0_0.WebsocketMessage;
import com.belnonex.websocket.api.v1_0_0.WebsocketSession;

public class AbstractWebsocketMessage<T> implements WebsocketMessage<T> {
	private T body;
	private WebsocketSession session;
	
	public void setBody(T body) {
		this.body = body;
	}
	
	public T getBody() {
		return body;
	}
	
	public WebsocketSession getSession() {
		return session;
	}
	public void setSession(WebsocketSession session) {
		this.session = session;
	}
	
}
