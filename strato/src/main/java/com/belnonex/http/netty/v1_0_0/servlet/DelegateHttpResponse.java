/*
 * Adapts servlet response calls to one Netty full response. Status, headers and cookies go
 * straight onto the Netty response, and body bytes go through one output stream into its content
 * buffer. The writer is made on first use and wraps that stream in the encoding current then.
 * flushBuffer is the only method here that writes to the channel; it sets Content-Length from the
 * buffered bytes and picks keep-alive from the request's Connection header, while retain and
 * release count holders that hold that write back.
 */
package com.belnonex.http.netty.v1_0_0.servlet;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.DateFormatter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.cookie.DefaultCookie;
import io.netty.handler.codec.http.cookie.ServerCookieEncoder;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet response over one Netty response. The body is buffered and written to the channel
 * once, by flushBuffer; a forward retains the response so that the forwarded request does not
 * write it early.
 */
public class DelegateHttpResponse implements HttpServletResponse {

	private DelegateHttpRequest request;
	private ChannelHandlerContext ctx;
	private DefaultFullHttpResponse nettyResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
	private DelegateServletOutputStream outputStream = new DelegateServletOutputStream(nettyResponse);
	private PrintWriter writer;
	private String characterEncoding = "UTF-8";
	private Locale locale = Locale.getDefault();
	/**
	 * Unreleased retain calls; while above zero, flushBuffer does nothing, so a retained response
	 * is sent only by a flushBuffer after the matching release.
	 */
	private int retained = 0;
	private boolean committed = false;

	public DelegateHttpResponse(DelegateHttpRequest request, ChannelHandlerContext ctx) {
		this.request = request;
		this.ctx = ctx;
	}

	/**
	 * The client's end of the connection.
	 */
	InetSocketAddress getRemoteAddress() {
		return (InetSocketAddress) ctx.channel().remoteAddress();
	}

	public synchronized void retain() {
		retained++;
	}

	public synchronized void release() {
		retained--;
	}

	@Override
	public synchronized void flushBuffer() throws IOException {
		// Calls after commit are ignored, so the response reaches the channel at most once.
		if (committed || retained > 0) {
			return;
		}
		committed = true;
		// The writer holds characters in its own buffer; flushing moves them into the content
		// before its length is measured.
		if (writer != null) {
			writer.flush();
		}
		// Example: 12 buffered bytes give "Content-Length: 12".
		nettyResponse.headers().set(HttpHeaderNames.CONTENT_LENGTH, nettyResponse.content().readableBytes());
		// Only an explicit "Connection: close", in any case, turns keep-alive off; a missing
		// header keeps the connection open.
		boolean keepAlive = !"close".equalsIgnoreCase(request.getHeader("Connection"));
		if (keepAlive) {
			nettyResponse.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
		}
		ChannelFuture future = ctx.writeAndFlush(nettyResponse);
		if (!keepAlive) {
			// Closes the channel once the write completes.
			future.addListener(ChannelFutureListener.CLOSE);
		}
	}

	@Override
	public boolean isCommitted() {
		return committed;
	}

	@Override
	public void addCookie(Cookie cookie) {
		DefaultCookie c = new DefaultCookie(cookie.getName(), cookie.getValue());
		c.setDomain(cookie.getDomain());
		c.setPath(cookie.getPath());
		// A negative servlet max age marks a cookie that lasts only for the browser session, so no
		// Max-Age is sent.
		if (cookie.getMaxAge() >= 0) {
			c.setMaxAge(cookie.getMaxAge());
		}
		c.setSecure(cookie.getSecure());
		nettyResponse.headers().add(HttpHeaderNames.SET_COOKIE, ServerCookieEncoder.LAX.encode(c));
	}

	@Override
	public boolean containsHeader(String name) {
		return nettyResponse.headers().contains(name);
	}

	@Override
	public String encodeURL(String url) {
		return url;
	}

	@Override
	public String encodeRedirectURL(String url) {
		return url;
	}

	@Override
	public String encodeUrl(String url) {
		return url;
	}

	@Override
	public String encodeRedirectUrl(String url) {
		return url;
	}

	@Override
	public void sendError(int sc, String msg) throws IOException {
		// Clears the buffered body so that the message replaces any partial output; headers are
		// kept.
		resetBuffer();
		setStatus(sc);
		if (msg != null) {
			getWriter().print(msg);
		}
	}

	@Override
	public void sendError(int sc) throws IOException {
		sendError(sc, null);
	}

	@Override
	public void sendRedirect(String location) throws IOException {
		resetBuffer();
		// Body cleared, status 302, and Location set to the given string as it stands.
		setStatus(SC_FOUND);
		setHeader("Location", location);
	}

	@Override
	public void setDateHeader(String name, long date) {
		// Formatted as an HTTP date string.
		nettyResponse.headers().set(name, DateFormatter.format(new Date(date)));
	}

	@Override
	public void addDateHeader(String name, long date) {
		nettyResponse.headers().add(name, DateFormatter.format(new Date(date)));
	}

	@Override
	public void setHeader(String name, String value) {
		nettyResponse.headers().set(name, value);
	}

	@Override
	public void addHeader(String name, String value) {
		nettyResponse.headers().add(name, value);
	}

	@Override
	public void setIntHeader(String name, int value) {
		nettyResponse.headers().setInt(name, value);
	}

	@Override
	public void addIntHeader(String name, int value) {
		nettyResponse.headers().addInt(name, value);
	}

	@Override
	public void setStatus(int sc) {
		nettyResponse.setStatus(HttpResponseStatus.valueOf(sc));
	}

	@Override
	public void setStatus(int sc, String sm) {
		// Keeps the given reason phrase in place of the standard one.
		nettyResponse.setStatus(new HttpResponseStatus(sc, sm));
	}

	@Override
	public String getCharacterEncoding() {
		return characterEncoding;
	}

	@Override
	public String getContentType() {
		return nettyResponse.headers().get(HttpHeaderNames.CONTENT_TYPE);
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		return outputStream;
	}

	@Override
	public PrintWriter getWriter() throws UnsupportedEncodingException {
		if (writer == null) {
			// Made with the encoding current at the first call; later setCharacterEncoding or
			// setContentType calls do not change an existing writer.
			writer = new PrintWriter(new OutputStreamWriter(outputStream, characterEncoding));
		}
		return writer;
	}

	@Override
	public void setCharacterEncoding(String charset) {
		this.characterEncoding = charset;
	}

	@Override
	public void setContentLength(int len) {
		// the length is set from the buffered body when the response is written
	}

	@Override
	public void setContentType(String type) {
		nettyResponse.headers().set(HttpHeaderNames.CONTENT_TYPE, type);
		// Example: "text/plain; charset=UTF-8" sets the encoding to UTF-8; a type with no charset
		// keeps the previous encoding.
		int charset = type.indexOf("charset=");
		if (charset != -1) {
			characterEncoding = type.substring(charset + "charset=".length()).trim();
		}
	}

	@Override
	public void setBufferSize(int size) {
	}

	@Override
	public int getBufferSize() {
		// The content buffer's current capacity, which grows as bytes are written.
		return nettyResponse.content().capacity();
	}

	@Override
	public void resetBuffer() {
		// Flushes pending writer characters first, so they are cleared as well and do not land
		// after the clear.
		if (writer != null) {
			writer.flush();
		}
		// clear resets the read and write indexes; the buffer's storage is kept.
		nettyResponse.content().clear();
	}

	@Override
	public void reset() {
		// Also drops every header, Set-Cookie included, and puts the status back to 200.
		resetBuffer();
		nettyResponse.headers().clear();
		setStatus(SC_OK);
	}

	@Override
	public void setLocale(Locale loc) {
		this.locale = loc;
	}

	@Override
	public Locale getLocale() {
		return locale;
	}
}
