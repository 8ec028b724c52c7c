/*
 * Websocket message whose body is a String of text.
 */
package com.belnonex.websocket.api.v1_0_0.messages;

public class TextWebsocketMessage extends AbstractWebsocketMessage<String> {
}
