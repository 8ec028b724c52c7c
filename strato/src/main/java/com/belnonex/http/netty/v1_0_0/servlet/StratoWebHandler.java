/*
 * Netty inbound handler that routes each decoded message: full HTTP requests either become
 * WebSocket upgrades or are wrapped in servlet-style request and response delegates and handed to
 * the gateway servlet, while WebSocket frames go to the shared websocket handler along with the
 * channel's session. After a handshake, a HandshakeComplete user event copies client details
 * (custom- headers, real IP and port, user agent, URI) into the session. The gateway servlet is
 * looked up once and cached in a static field shared by every handler instance, and errors produce
 * a plain-text 500 reply and close the channel.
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
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.util.CharsetUtil;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;

public class StratoWebHandler extends SimpleChannelInboundHandler<Object> {
	private static GatewayServlet gatewayServlet = null;

	private static final String CONTENT_TYPE = "Content-Type";

	/**
	 * One session factory shared by all handler instances and passed to each DelegateHttpRequest.
	 */
	private static SessionFactory sessionFactory = InvmSessionFactory.getInstance();

	/**
	 * Synchronized so that concurrent first calls perform a single lookup, which waits up to 30000
	 * ms; if the lookup yields null, the field stays null and the next call tries again.
	 */
	public static synchronized GatewayServlet getGatewayServlet() {
		if (gatewayServlet == null) {
			gatewayServlet = BundleUtil.getAndWaitService(Activator.getContext(), GatewayServlet.class, null, 30000);
		}
		return gatewayServlet;
	}

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		super.userEventTriggered(ctx, evt);
		// Netty's protocol handler and handleWebsocket below both fire this event; super runs
		// first, so the event still travels down the pipeline.
		if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
			WebSocketServerProtocolHandler.HandshakeComplete hc = (WebSocketServerProtocolHandler.HandshakeComplete) evt;
			DefaultWebsocketSession session = (DefaultWebsocketSession) DefaultWebsocketHandler.getInstance().getSession(ctx, true);
			if (session != null) {
				HttpHeaders headers = hc.requestHeaders();
				Map<String, String> customHeaders = session.getCustomHeaders();
				String customPrefix = "custom-";
				Set<String> headerNames = headers.names();
				if (headerNames != null) {
					for (String headerName : headerNames) {
						// Only headers starting with custom- are kept, e.g. custom-token: abc is
						// stored as custom-token -> abc; the case-sensitive check skips
						// Custom-Token.
						if (headerName.startsWith(customPrefix)) {
							String headerValue = headers.get(headerName);
							customHeaders.put(headerName, headerValue);
						}
					}
				}
				String ip = null;
				// First entry of X-Forwarded-For is the originating client
				String forwardFor = headers.get("X-Forwarded-For");
				if (forwardFor != null) {
					String[] arr = forwardFor.split(",");
					ip = arr[0].trim();
				}
				if (ip == null) {
					ip = headers.get("X-Real-IP");
				}
				if (ip == null) {
					InetSocketAddress remoteAddr = (InetSocketAddress) ctx.channel().remoteAddress();
					if (remoteAddr != null) {
						ip = remoteAddr.getHostString();
					}
				}
				// An empty forwarded header gives an empty IP, which skips the fallbacks and is
				// not stored.
				if (ip != null && !"".equals(ip)) {
					session.setRealIp(ip);
				}

				String sPort = headers.get("X-Real-Port");
				Integer port = null;
				if (sPort != null && !"".equals(sPort)) {
					try {
						// A non-numeric X-Real-Port such as abc is ignored, and the socket's port
						// is used instead.
						port = Integer.parseInt(sPort);
					} catch (Exception e) {
					}
				}
				if (port == null) {
					InetSocketAddress remoteAddr = (InetSocketAddress) ctx.channel().remoteAddress();
					if (remoteAddr != null) {
						port = remoteAddr.getPort();
					}
				}
				if (port != null) {
					session.setRealPort(port);
				}

				String ua = headers.get("User-Agent");
				if (ua != null) {
					session.setUserAgent(ua);
				}
				String uri = hc.requestUri();
				if (uri != null) {
					session.setUri(uri);
				}
			}
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		try {
			cause.printStackTrace();
			// A reply is attempted only on an open channel; finally closes the channel in every
			// case, even if sending fails.
			if (ctx.channel().isActive()) {
				sendError(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR);
			}
		} finally {
			ctx.close();
		}
	}

	private void sendError(ChannelHandlerContext ctx, HttpResponseStatus status) {
		FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status);
		response.headers().set(CONTENT_TYPE, "text/plain; charset=UTF-8");
		// The body reads, e.g., Failure: 500 Internal Server Error followed by CRLF.
		response.content().writeBytes(Unpooled.copiedBuffer("Failure: " + status.toString() + "\r\n", CharsetUtil.UTF_8));

		// Close the connection as soon as the error message is sent.
		ctx.channel().writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
	}

	private void handleHttpRequest(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {

		// A request that failed decoding never upgrades and reaches the gateway like any other
		// request; the Upgrade value is compared case-insensitively.
		if (request.decoderResult().isSuccess() && "websocket".equalsIgnoreCase(request.headers().get("Upgrade"))) {
			handleWebsocket(ctx, request);
			return;
		} else {
			// Allocate response object
			FullHttpResponse nettyResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
			sendHttpResponse(ctx, request, nettyResponse);

		}
	}

	private void handleWebsocket(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
		String uri = request.uri();
		// The gateway decides per URI whether a websocket endpoint exists; if not, a 404 is sent
		// and the connection closes once it is written.
		boolean ready = getGatewayServlet().websocketReady(uri);
		if (!ready) {
			ctx.writeAndFlush(new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND)).addListener(ChannelFutureListener.CLOSE);
			return;
		}
		DefaultWebsocketSession session = (DefaultWebsocketSession) DefaultWebsocketHandler.getInstance().getSession(ctx, true);

		// Here the forwarded header is stored whole, with no socket fallback; the
		// HandshakeComplete event fired below applies its own derivation afterwards.
		String ip = request.headers().get("X-Forwarded-For");
		if (ip == null) {
			ip = request.headers().get("X-Real-IP");
		}
		if (ip != null && !"".equals(ip)) {
			session.setRealIp(ip);
		}
		String sPort = request.headers().get("X-Real-Port");
		Integer port = null;
		if (sPort != null && !"".equals(sPort)) {
			try {
				port = Integer.parseInt(sPort);
			} catch (Exception e) {
			}
		}
		if (port != null) {
			session.setRealPort(port);
		}

		// A failed handshake invalidates the session; on success, HandshakeComplete is fired with
		// no selected subprotocol, so userEventTriggered fills in the session.
		boolean success = session.handshake(request);
		if (!success) {
			session.invalidate();
		} else {
			// The handshake is done here, so its headers reach the session through this event
			ctx.pipeline().fireUserEventTriggered(new WebSocketServerProtocolHandler.HandshakeComplete(request.uri(), request.headers(), null));
		}

	}

	private void handleWebSocketFrame(ChannelHandlerContext ctx, WebSocketFrame frame) throws Exception {
		DefaultWebsocketHandler handler = DefaultWebsocketHandler.getInstance();
		// Frames use the session stored for this channel; the flag is false here and true on both
		// handshake paths.
		DefaultWebsocketSession session = (DefaultWebsocketSession) handler.getSession(ctx, false);
		handler.handleWebsocketFrame(frame, session);
	}

	private static void sendHttpResponse(ChannelHandlerContext ctx, FullHttpRequest nettyRequest, FullHttpResponse nettyResponse)
			throws Exception {

		// The request and response delegates reference each other, so the pair is linked before
		// the gateway servlet services them.
		DelegateHttpRequest request = new DelegateHttpRequest(nettyRequest, sessionFactory);
		DelegateHttpResponse response = new DelegateHttpResponse(request, ctx);
		request.setResponse(response);
		getGatewayServlet().service(request, response);

	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {

		// Messages that are neither full requests nor frames are dropped;
		// SimpleChannelInboundHandler releases each message after this method returns.
		if (msg instanceof FullHttpRequest) {
			handleHttpRequest(ctx, (FullHttpRequest) msg);
		} else if (msg instanceof WebSocketFrame) {
			handleWebSocketFrame(ctx, (WebSocketFrame) msg);
		}
	}
}
