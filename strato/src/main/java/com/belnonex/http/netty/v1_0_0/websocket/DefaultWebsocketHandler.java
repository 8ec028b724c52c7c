/*
 * Keeps one process-wide registry of WebSocket sessions, keyed by Netty channel long id, and
 * routes each incoming frame for a session. Close and ping frames are answered through the
 * session, while text and binary frames become gateway messages passed to GatewayServlet.service.
 * StratoWebHandler adds sessions during the upgrade, and each session removes itself on
 * invalidate.
 */
package com.belnonex.http.netty.v1_0_0.websocket;

import com.belnonex.http.netty.v1_0_0.servlet.StratoWebHandler;
import com.belnonex.websocket.api.v1_0_0.WebsocketSession;
import com.belnonex.websocket.api.v1_0_0.WebsocketSessionFactory;
import com.belnonex.websocket.api.v1_0_0.messages.BinaryWebsocketMessage;
import com.belnonex.websocket.api.v1_0_0.messages.TextWebsocketMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultWebsocketHandler implements WebsocketSessionFactory {
	private static DefaultWebsocketHandler instance = new DefaultWebsocketHandler();

	public static DefaultWebsocketHandler getInstance() {
		return instance;
	}

	/**
	 * A concurrent map, since sessions are added from handler calls and removed from channel close
	 * listeners.
	 */
	private Map<String, WebsocketSession> sessions = new ConcurrentHashMap<String, WebsocketSession>();

	public Map<String, WebsocketSession> getSessions() {
		return sessions;
	}

	/**
	 * Keyed by the channel's long id, which is the same value DefaultWebsocketSession uses as its
	 * id. When no entry exists, a new session is created and stored.
	 */
	public WebsocketSession getSession(ChannelHandlerContext ctx, boolean create) {
		String channelId = ctx.channel().id().asLongText();
		DefaultWebsocketSession session = (DefaultWebsocketSession) sessions.get(channelId);
		if (session == null) {
			session = new DefaultWebsocketSession(ctx, this);
			sessions.put(channelId, session);
		}
		return session;
	}

	public WebsocketSession get(String id) {
		return sessions.get(id);
	}

	public void removeSession(String id) {
		sessions.remove(id);
	}

	public void handleWebsocketFrame(WebSocketFrame frame, DefaultWebsocketSession session) throws Exception {
		// Check for closing frame
		if (frame instanceof CloseWebSocketFrame) {
			// The frame is retained because the handshaker writes it back, and the inbound handler
			// releases the original once channelRead0 returns.
			session.unhandshake((CloseWebSocketFrame) frame.retain());
			return;
		}
		if (frame instanceof PingWebSocketFrame) {
			session.pong(frame);
			return;
		}

		if (frame instanceof TextWebSocketFrame) {
			TextWebSocketFrame tframe = (TextWebSocketFrame) frame;
			TextWebsocketMessage message = new TextWebsocketMessage();
			message.setBody(tframe.text());
			message.setSession(session);

			StratoWebHandler.getGatewayServlet().service(message);
			return;
		}
		if (frame instanceof BinaryWebSocketFrame) {
			BinaryWebSocketFrame bframe = (BinaryWebSocketFrame) frame;
			ByteBuf content = bframe.content();
			// The stream reads the frame's own buffer without copying it, and that buffer is
			// released once channelRead0 returns.
			ByteBufInputStream is = new ByteBufInputStream(content);

			BinaryWebsocketMessage message = new BinaryWebsocketMessage();
			message.setBody(is);
			message.setSession(session);

			StratoWebHandler.getGatewayServlet().service(message);
			return;
		}
		// Any other frame type ends up in StratoWebHandler.exceptionCaught, which closes the
		// channel.
		throw new UnsupportedOperationException(String.format("Unsupoorted Websocket Frame %s", frame));
	}
}
