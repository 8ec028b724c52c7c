/*
 * Extends Netty's WebSocket server protocol handler without changing its handshake or framing:
 * each constructor passes its arguments to the matching superclass constructor, and each override
 * delegates to the superclass, with exceptionCaught first printing the failure's stack trace
 * before Netty's default handling runs.
 */
package com.belnonex.http.netty.v1_0_0.activate;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

public class StratoWebSocketServerProtocolHandler extends WebSocketServerProtocolHandler {

	public StratoWebSocketServerProtocolHandler(String websocketPath, boolean checkStartsWith) {
		super(websocketPath, checkStartsWith);
	}

	/**
	 * checkStartsWith makes the handler accept request paths that begin with websocketPath instead
	 * of only an exact match, and maxFrameSize caps the payload size of incoming frames.
	 */
	public StratoWebSocketServerProtocolHandler(String websocketPath, String subprotocols, boolean allowExtensions, int maxFrameSize,
			boolean allowMaskMismatch, boolean checkStartsWith) {
		super(websocketPath, subprotocols, allowExtensions, maxFrameSize, allowMaskMismatch, checkStartsWith);
	}

	public StratoWebSocketServerProtocolHandler(String websocketPath, String subprotocols, boolean allowExtensions, int maxFrameSize,
			boolean allowMaskMismatch) {
		super(websocketPath, subprotocols, allowExtensions, maxFrameSize, allowMaskMismatch);
	}

	public StratoWebSocketServerProtocolHandler(String websocketPath, String subprotocols, boolean allowExtensions, int maxFrameSize) {
		super(websocketPath, subprotocols, allowExtensions, maxFrameSize);
	}

	public StratoWebSocketServerProtocolHandler(String websocketPath, String subprotocols, boolean allowExtensions) {
		super(websocketPath, subprotocols, allowExtensions);
	}

	public StratoWebSocketServerProtocolHandler(String websocketPath, String subprotocols) {
		super(websocketPath, subprotocols);
	}

	public StratoWebSocketServerProtocolHandler(String websocketPath) {
		super(websocketPath);
	}

	@Override
	public void handlerAdded(ChannelHandlerContext ctx) {
		super.handlerAdded(ctx);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		// Printed before calling super so the trace is written even when the superclass handling
		// closes the channel.
		cause.printStackTrace();
		super.exceptionCaught(ctx, cause);
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		super.channelInactive(ctx);
	}

}
