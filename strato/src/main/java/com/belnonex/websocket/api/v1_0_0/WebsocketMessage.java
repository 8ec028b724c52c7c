/*
 * A received websocket message: its typed body plus the session it arrived on.
 */
package com.belnonex.websocket.api.v1_0_0;

public interface WebsocketMessage<T> {
	WebsocketSession getSession();

	T getBody();
}
