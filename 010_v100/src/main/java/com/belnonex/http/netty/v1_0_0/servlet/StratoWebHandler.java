/*
 * Receives decoded HTTP requests and WebSocket frames from a Netty pipeline and hands them to a
 * GatewayServlet service found through the OSGi bundle context. A request with a websocket Upgrade
 * header is checked with the gateway and upgraded through a DefaultWebsocketSession. Later frames
 * on that channel go to DefaultWebsocketHandler. Other requests are wrapped in delegate request
 * and response objects that share one static session factory, and the gateway writes the reply.
 */
package com.belnonex.http.netty.v1_0_0.servlet;

import com.belnonex.http.netty.v1_0_0.activate.Activator;
import com.belnonex.http.netty.v1_0_0.servlet.session.InvmSessionFactory;
import com.belnonex.http.netty.v1_0_0.servlet.session.SessionFactory;
import com.belnonex.http.netty.v1_0_0.websocket.DefaultWebsocketHandler;
import com.belnonex.http.netty.v1_0_0.websocket.DefaultWebsocketSession;
import com.belnonex.mvc.gateway.v1_0_0.GatewayServlet;
import com.belnonex.osgi.util.v1_0_0.BundleUtil;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.util.CharsetUtil;

/**
 * A simple handler
 */
public class StratoWebHandler extends SimpleChannelInboundHandler<Object> {
	/**
	 * Filled lazily by getGatewayServlet and shared by every handler instance and by
	 * DefaultWebsocketHandler.
	 */
	private static GatewayServlet gatewayServlet = null;

	private static final String CONTENT_TYPE = "Content-Type";
	private static SessionFactory sessionFactory;

	static {
		// One session factory serves every DelegateHttpRequest built by sendHttpResponse.
		sessionFactory = InvmSessionFactory.getInstance();
	}

	/**
	 * Synchronized so that concurrent first callers wait on a single lookup. The first call blocks
	 * while BundleUtil waits for the service with a 30000 timeout argument, and a null result
	 * means the next call tries again.
	 */
	public static synchronized GatewayServlet getGatewayServlet() {
		if (gatewayServlet == null) {
			gatewayServlet = BundleUtil.getAndWaitService(Activator.getContext(), GatewayServlet.class, null, 30000);
		}
		return gatewayServlet;
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		try {
			cause.printStackTrace();

			if (ctx.channel().isActive()) {
				sendError(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR);
			}
		} finally {
			// Runs even if sendError throws, so the failing channel is closed in every case.
			ctx.close();
		}
	}

	private void sendError(final ChannelHandlerContext ctx, HttpResponseStatus status) {
		FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status);
		response.headers().set(CONTENT_TYPE, "text/plain; charset=UTF-8");
		response.content().writeBytes(Unpooled.copiedBuffer("Failure: " + status.toString() + "\r\n", CharsetUtil.UTF_8));
		// Close the connection as soon as the error message is sent.
		ctx.channel().writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
	}

	private void handleHttpRequest(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
		// A request that failed to decode skips the upgrade path even if it has an Upgrade header.
		if (request.decoderResult().isSuccess() && "websocket".equalsIgnoreCase(request.headers().get("Upgrade"))) {
			handleWebsocket(ctx, request);
			return;
		}

		sendHttpResponse(ctx, request, new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK));
	}

	private void handleWebsocket(final ChannelHandlerContext ctx, final FullHttpRequest request) throws Exception {
		String uri = request.uri();
		boolean ready = getGatewayServlet().websocketReady(uri);
		if (ready == false) {
			sendHttpResponse(ctx, request, new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND));
			return;
		}

		DefaultWebsocketSession session = (DefaultWebsocketSession) DefaultWebsocketHandler.getInstance().getSession(ctx, true);
		boolean success = session.handshake(request);
		if (success == false) {
			// A failed handshake has already written a version response, and invalidate drops the
			// session from the registry again.
			session.invalidate();
		}
	}

	private void handleWebSocketFrame(ChannelHandlerContext ctx, WebSocketFrame frame) throws Exception {
		DefaultWebsocketHandler handler = DefaultWebsocketHandler.getInstance();
		DefaultWebsocketSession session = (DefaultWebsocketSession) handler.getSession(ctx, false);
		handler.handleWebsocketFrame(frame, session);
	}

	private static void sendHttpResponse(ChannelHandlerContext ctx, FullHttpRequest nettyRequest, FullHttpResponse nettyResponse) throws Exception {
		DelegateHttpRequest request = new DelegateHttpRequest(nettyRequest, sessionFactory);
		DelegateHttpResponse response = new DelegateHttpResponse(request, ctx);
		request.setResponse(response);
		// The request and response reference each other: the response is built from the request
		// and then set on it, before the gateway sees either of them.
		getGatewayServlet().service(request, response);
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
		// SimpleChannelInboundHandler releases msg after this returns, so anything kept past the
		// call must be retained. Messages of any other type are ignored.
		if (msg instanceof FullHttpRequest) {
			handleHttpRequest(ctx, (FullHttpRequest) msg);
		} else if (msg instanceof WebSocketFrame) {
			handleWebSocketFrame(ctx, (WebSocketFrame) msg);
		}
	}

}
