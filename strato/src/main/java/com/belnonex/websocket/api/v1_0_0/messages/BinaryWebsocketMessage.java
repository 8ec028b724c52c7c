/*
 * Websocket message whose body is an InputStream of binary data.
 */
package com.belnonex.websocket.api.v1_0_0.messages;

import java.io.InputStream;

public class BinaryWebsocketMessage extends AbstractWebsocketMessage<InputStream> {
}
