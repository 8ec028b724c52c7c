/*
 * Target a matched URL dispatches to; it gets the message, the collected path variables and an
 * async context, and carries a bundle name.
 */
package com.belnonex.websocket.api.v1_0_0;

import com.belnonex.async.v1_0_0.AsyncContext;
import com.belnonex.mvc.api.v1_0_0.control.PathVariableCollector;

public interface WebsocketMessageInvoker {
	String getBundleName();

	void invoke(WebsocketMessage<?> msg, PathVariableCollector pvc, AsyncContext ctx);
}
