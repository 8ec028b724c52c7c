/*
 * Wraps one Netty channel as a WebSocket session: it performs the server handshake from the
 * upgrade request, writes text frames, answers pings and sends the close handshake. Its id is the
 * channel's long id, which matches the key in DefaultWebsocketHandler's registry. A close-future
 * listener calls invalidate when the channel closes; invalidate unregisters the session, runs the
 * close listeners and drops its channel references. Remote host and port come from the socket
 * unless a real address from a proxy has been set.
 */
package com.belnonex.http.netty.v1_0_0.websocket;

import com.belnonex.logging.v1_0_0.api.Log;
import com.belnonex.logging.v1_0_0.api.LogFactory;
import com.belnonex.websocket.api.v1_0_0.WebsocketSession;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultWebsocketSession implements WebsocketSession {
	private Log logger = LogFactory.getLog(getClass());
	private ChannelHandlerContext context;
	private DefaultWebsocketHandler factory;
	private String id;
	private String uri;

	private WebSocketServerHandshaker handshaker;

	private InetSocketAddress remoteAddress;

	// The client as the handshake's headers name it, behind a proxy
	private String realIp;
	private Integer realPort;
	private String userAgent;
	private String origin;
	private Map<String, String> customHeaders = new ConcurrentHashMap<String, String>();

	public DefaultWebsocketSession(ChannelHandlerContext context, final DefaultWebsocketHandler factory) {
		this.context = context;
		this.factory = factory;
		// This must equal the registry key used by getSession, so that invalidate removes the
		// right entry.
		this.id = context.channel().id().asLongText();

		InetSocketAddress remoteAddress = (InetSocketAddress) context.channel().remoteAddress();
		this.remoteAddress = remoteAddress;
		// Invalidate the session once the channel is closed
		GenericFutureListener<? extends Future<? super Void>> listener = new GenericFutureListener<Future<? super Void>>() {
			@Override
			public void operationComplete(Future<? super Void> future) throws Exception {
				invalidate();
			}
		};
		// However the channel closes (after a close frame, an error, or from the peer), this
		// listener unregisters the session.
		context.channel().closeFuture().addListener(listener);
	}

	private List<Runnable> closeListeners = new ArrayList<Runnable>();

	@Override
	public void addCloseListener(Runnable listener) {
		closeListeners.add(listener);
	}

	@Override
	public void removeCloseListener(Runnable listener) {
		closeListeners.remove(listener);
	}

	public void write(String text) {
		if (text == null) {
			return;
		}
		// Writes to an invalidated or inactive session are dropped without an error.
		if (!isAlive()) {
			return;
		}
		Channel channel = context.channel();
		if (channel != null) {
			channel.writeAndFlush(new TextWebSocketFrame(text));
		}
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public boolean isAlive() {
		// context is null after invalidate, so an invalidated session is never alive.
		if (context == null) {
			return false;
		} else if (context.channel().isActive() == false) {
			return false;
		}
		return true;
	}

	@Override
	public void invalidate() {
		// The session is unregistered before the listeners run. A listener that throws is logged,
		// and the rest still run.
		factory.removeSession(id);

		for (Runnable listener : closeListeners) {
			try {
				listener.run();
			} catch (Exception e) {
				logger.warn("", e);
			}
		}

		// Clearing these makes isAlive return false from now on.
		factory = null;
		context = null;
		handshaker = null;
	}

	public boolean handshake(FullHttpRequest request) {
		this.uri = request.uri();
		this.origin = request.headers().get("Origin");
		String protocol = "wss";
		if ("HTTPS".equalsIgnoreCase(request.protocolVersion().protocolName())) {
			protocol = "wss";
		}
		// The third argument allows WebSocket extensions, and the location URL is built from the
		// Host header.
		WebSocketServerHandshakerFactory wsFactory = new WebSocketServerHandshakerFactory(protocol + "://" + request.headers().get("Host"), null, true);
		WebSocketServerHandshaker handshaker = wsFactory.newHandshaker(request);
		// Netty returns null when the request's WebSocket version is unsupported, and the client
		// then gets the unsupported-version response.
		if (handshaker == null) {
			WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(context.channel());
			return false;
		}
		handshaker.handshake(context.channel(), request);
		this.handshaker = handshaker;
		return true;
	}

	public void unhandshake(CloseWebSocketFrame frame) {
		// Only a completed handshake can be closed. Netty's handshaker writes the close frame and
		// then closes the channel, which in turn triggers invalidate.
		if (handshaker != null) {
			handshaker.close(context.channel(), frame);
		}
	}

	public void pong(WebSocketFrame frame) {
		// The ping payload is echoed back. It is retained because the ping frame is released after
		// channelRead0 returns.
		context.channel().write(new PongWebSocketFrame(frame.content().retain()));
		context.channel().flush();
	}

	@Override
	public String getUri() {
		return uri;
	}

	@Override
	public int getRemotePort() {
		// If realPort is 51000 while the socket peer is a proxy on port 443, this returns 51000.
		return realPort != null ? realPort : remoteAddress.getPort();
	}

	@Override
	public String getRemoteHost() {
		// getHostName may do a reverse name lookup when no real IP is set; getLocalHost uses
		// getHostString, which does not.
		return realIp != null ? realIp : remoteAddress.getHostName();
	}

	public void setRealIp(String realIp) {
		this.realIp = realIp;
	}

	public void setRealPort(Integer realPort) {
		this.realPort = realPort;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	@Override
	public String getLocalHost() {
		return ((InetSocketAddress) context.channel().localAddress()).getHostString();
	}

	@Override
	public int getLocalPort() {
		return ((InetSocketAddress) context.channel().localAddress()).getPort();
	}

	@Override
	public String getUserAgent() {
		return userAgent;
	}

	@Override
	public String getOrigin() {
		return origin;
	}

	@Override
	public Map<String, String> getCustomHeaders() {
		return customHeaders;
	}

}
