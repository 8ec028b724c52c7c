/*
 * Adapts a Netty FullHttpRequest to the HttpServletRequest interface. The constructor parses
 * everything up front: host, port, path and query into a RequestMeta, then parameters, then
 * cookies. Headers are read live from the Netty request on each call. Sessions come from a
 * SessionFactory keyed by the JSESSIONID cookie. Creating a new session and the remote-address
 * methods go through the DelegateHttpResponse, so setResponse must be called before either is
 * used. Body bytes read during parameter parsing are kept so the input stream can still supply
 * them afterwards.
 */
package com.belnonex.http.netty.v1_0_0.servlet;

import com.belnonex.base.env.v1_0_0.GlobalEnvironment;
import com.belnonex.mvc.api.v1_0_0.util.RequestMeta;
import com.belnonex.http.netty.v1_0_0.servlet.session.DelegateHttpSession;
import com.belnonex.http.netty.v1_0_0.servlet.session.SessionFactory;

import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufUtil;
import io.netty.handler.codec.http.CookieDecoder;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class DelegateHttpRequest implements HttpServletRequest {

	/**
	 * One shared zero-length array, so getCookies() returns an empty array and not null when there
	 * is no Cookie header.
	 */
	private static final Cookie[] EMPTY_COOKIES = new Cookie[0];
	/**
	 * Starts as UTF-8, so getCharacterEncoding() returns this value unless
	 * setCharacterEncoding(null) has been called.
	 */
	private String characterEncoding = "UTF-8";
	private FullHttpRequest nettyRequest;
	/**
	 * Hashtable rejects null keys and values, which is why setAttribute filters them out.
	 */
	private Hashtable<String, Object> attributes = new Hashtable<String, Object>();
	/**
	 * Filled once by _parseParameters during construction; arrays keep the order in which the
	 * values appeared.
	 */
	private Map<String, String[]> parameters;
	private RequestMeta requestMeta;
	private SessionFactory sessionFactory;
	private HttpSession session;
	private Cookie[] cookies;

	/**
	 * The order matters: _parseUri must run before _parseCookies, which falls back to
	 * requestMeta's domain and path, and before any path override.
	 */
	public DelegateHttpRequest(FullHttpRequest nettyReq, SessionFactory sessionFactory) {
		this.nettyRequest = nettyReq;
		this.sessionFactory = sessionFactory;
		_parseUri();
		_parseParameters();
		_parseCookies();
	}

	/**
	 * Example: Host "example.com:8443" gives domain example.com and port 8443, while "example.com"
	 * keeps port 8080. With no Host header, the configured port and hostname are used. A
	 * non-numeric port makes the constructor throw NumberFormatException.
	 */
	private void _parseUri() {
		String uri = nettyRequest.uri();
		RequestMeta meta = new RequestMeta();
		int port = 8080;
		String domain = null;

		String host = this.getHeader("Host");
		if (host != null && !"".equals(host)) {
			String[] parts = host.split(":");
			domain = parts[0];

			if (parts.length > 1) {
				String sPort = parts[1];
				port = Integer.parseInt(sPort);
			}

		} else {
			port = GlobalEnvironment.getInstance().resolveInteger("${strato.http.port}");
			domain = GlobalEnvironment.getInstance().resolveString("${strato.http.hostname}");
		}

		HttpVersion protocolVersion = nettyRequest.protocolVersion();
		if (protocolVersion != null) {
			// For example HTTP/1.1 has protocol name "HTTP", stored as "http".
			meta.setProtocol(protocolVersion.protocolName().toLowerCase());
		}
		meta.setPort(port);
		meta.setDomain(domain);
		meta.setContext("");

		String requestURI = null;
		String queryString = null;
		// Splits at the first '?': "/a/b?x=1&y=2" gives path "/a/b" and query "x=1&y=2"; without
		// '?' the query is null.
		int index = uri.indexOf("?");
		if (index == -1) {
			requestURI = uri;
		} else {
			requestURI = uri.substring(0, index);
			queryString = uri.substring(index + 1);
		}

		meta.setPath(requestURI);
		meta.setQuery(queryString);

		this.requestMeta = meta;
	}

	/**
	 * Used by DelegateRequestDispatcher.forward; changes what getPathInfo and getRequestURI report
	 * for later calls.
	 */
	public void overrideRequestURI(String uri) {
		this.requestMeta.setPath(uri);
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getAttribute(java.lang.String)
	 */
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getAttributeNames()
	 */
	public Enumeration<String> getAttributeNames() {
		return attributes.keys();
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getCharacterEncoding()
	 */
	public String getCharacterEncoding() {
		// The field is checked first; charset is parsed out of Content-Type only when the field is
		// null, taking the text after "charset=" to the end, e.g. "text/html; charset=ISO-8859-1"
		// gives "ISO-8859-1".
		String contentType = getContentType();
		if (characterEncoding != null) {
			return characterEncoding;
		}

		if (contentType == null)
			return (null);
		int charsetPos = contentType.indexOf("charset=");
		if (charsetPos == -1)
			return "UTF-8";

		return contentType.substring(charsetPos + "charset=".length());
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getContentLength()
	 */
	public int getContentLength() {
		// Uses the Content-Length header, or -1 when it is absent.
		return (int) HttpUtil.getContentLength(nettyRequest, -1L);
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getContentType()
	 */
	public String getContentType() {
		// Netty header lookup ignores letter case; a missing header is reported as a form-encoded
		// body.
		String contentType = this.getHeader("CONTENT-TYPE");
		if (contentType == null) {
			contentType = "application/x-www-form-urlencoded";
		}
		return contentType;
	}
	
	/**
	 * Created once and then reused, so getInputStream and getReader share one read position.
	 */
	private DelegateServletInputStream inputStream = null;
	
	/**
	 * Copy of the body taken while parsing POST parameters; null for other methods.
	 */
	private byte[] postBody;
	
	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getInputStream()
	 */
	public ServletInputStream getInputStream() throws IOException {
		if(inputStream==null){
			// For non-POST requests postBody is null, so the body is copied from the Netty buffer
			// on the first call.
			inputStream = new DelegateServletInputStream(new ByteArrayInputStream(postBody != null ? postBody : getInputContent(nettyRequest)));
		}			
		return inputStream;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getLocalAddr()
	 */
	public String getLocalAddr() {
		return "localhost";
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getLocalName()
	 */
	public String getLocalName() {
		return "Strato 5.0.0/Netty Servlet 1.0.0";
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getLocalPort()
	 */
	public int getLocalPort() {
		// The port from the Host header (or config), not the socket's own port.
		return requestMeta.getPort();
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getLocale()
	 */
	public Locale getLocale() {
		return Locale.getDefault();
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getLocales()
	 */
	public Enumeration<Locale> getLocales() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getParameter(java.lang.String)
	 */
	public String getParameter(String name) {
		// Returns only the first value; a name with no values gives null.
		String[] vlist = parameters.get(name);
		if (vlist == null || vlist.length == 0) {
			return null;
		} else {
			return vlist[0];
		}
	}

	/**
	 * Keeps insertion order; a name mapped to a null list stays mapped to null.
	 */
	private Map<String, String[]> toArrayMap(Map<String, List<String>> map) {
		Map<String, String[]> params = new LinkedHashMap<String, String[]>();
		for (Map.Entry<String, List<String>> entry : map.entrySet()) {
			List<String> v = entry.getValue();
			String n = entry.getKey();
			if (v == null) {
				params.put(n, null);
			} else {
				params.put(n, v.toArray(new String[v.size()]));
			}
		}
		return params;
	}

	/**
	 * Every method other than POST, including PUT, takes parameters only from the URI query
	 * string. A multipart POST contributes only its plain form fields. Any other POST body is
	 * decoded as a URL-encoded query string.
	 */
	private synchronized void _parseParameters() {
		final HttpMethod method = nettyRequest.method();

		if (!HttpMethod.POST.equals(method)) {
			// The decoder is built on the full URI, so "/a?x=1&x=2" gives x → ["1", "2"].
			QueryStringDecoder decoder = getQueryStringDecoder();
			Map<String, List<String>> map = decoder.parameters();
			this.parameters = toArrayMap(map);
			
		} else if (HttpMethod.POST.equals(method)) {
			if (HttpPostRequestDecoder.isMultipart(nettyRequest)){
				Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
				
				// kept before the decoder reads the content
				this.postBody = ByteBufUtil.getBytes(nettyRequest.content());
				// ByteBufUtil.getBytes above leaves the buffer's reader index alone, so the
				// decoder still sees the whole body.
				HttpPostRequestDecoder httpPostRequestDecoder = getHttpPostRequestDecoder();
				List<InterfaceHttpData> bodyHttpDatas = httpPostRequestDecoder.getBodyHttpDatas();
				
				// Only Attribute entries are collected; file uploads are skipped, and repeated
				// names add values to one list.
				for(InterfaceHttpData data : bodyHttpDatas){
					InterfaceHttpData.HttpDataType type = data.getHttpDataType();
					if(InterfaceHttpData.HttpDataType.Attribute.equals(type)){						
						try {
							Attribute attribute = (Attribute) data;
							String n = attribute.getName();
							String v = attribute.getValue();
							List<String> vlist = params.get(n);
							if(vlist == null){
								vlist = new ArrayList<String>();
								params.put(n,vlist);
							}								
							vlist.add(v);
						} catch (IOException e) {
							e.printStackTrace();
							// The failure is rethrown unchecked, so the constructor fails.
							throw new RuntimeException(e);
						}
					}
				}
				
				// Releases the decoder's parsed data; the values have already been copied into
				// strings.
				httpPostRequestDecoder.destroy();
				this.parameters = toArrayMap(params);
				return;
			}else{
				// Reading through ByteBufInputStream moves the buffer's reader index to the end,
				// so the copy is kept in postBody for getInputStream.
				byte[] body = getInputContent(nettyRequest);
				this.postBody = body;
				try {
					// Uses UTF-8 unless the encoding field was set to null, in which case the
					// Content-Type charset is used.
					String queryString = new String(body,getCharacterEncoding());
					// The form body has no path part
					QueryStringDecoder decoder = new QueryStringDecoder(queryString, false);
					Map<String, List<String>> map = decoder.parameters();
					this.parameters = toArrayMap(map);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}	
		}
	}

	/**
	 * Copies the buffer's readable bytes one at a time, advancing its reader index, so a second
	 * call on the same buffer yields an empty array; an IOException yields null.
	 */
	private byte[] getInputContent(FullHttpRequest nettyReq){
		//Return a {@link InputStream} that reads from the underlying {@link ByteBuf}
		ByteBufInputStream is = new ByteBufInputStream(nettyReq.content());
		try {
			int i = 0;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				while ((i = is.read()) != -1) {
					baos.write(i);
				}
				return baos.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private HttpPostRequestDecoder httpPostRequestDecoder = null;

	/**
	 * Created lazily, one per request.
	 */
	private HttpPostRequestDecoder getHttpPostRequestDecoder() {
		if (httpPostRequestDecoder == null) {
			httpPostRequestDecoder = new HttpPostRequestDecoder(nettyRequest);
		}
		return httpPostRequestDecoder;
	}

	private QueryStringDecoder queryStringDecoder = null;

	/**
	 * Cached so the URI is decoded once per request.
	 */
	private QueryStringDecoder getQueryStringDecoder() {
		if (queryStringDecoder == null) {
			queryStringDecoder = new QueryStringDecoder(nettyRequest.uri());
		}
		return this.queryStringDecoder;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getParameterMap()
	 */
	public Map<String, String[]> getParameterMap() {
		return parameters;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getParameterNames()
	 */
	public Enumeration<String> getParameterNames() {
		// A snapshot of the names at call time.
		Vector<String> v = new Vector<String>(parameters.keySet());
		return v.elements();
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getParameterValues(java.lang.String)
	 */
	public String[] getParameterValues(String name) {
		return parameters.get(name);
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getProtocol()
	 */
	public String getProtocol() {
		return this.requestMeta.getProtocol();
	}

	private BufferedReader reader = null;

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getReader()
	 */
	public BufferedReader getReader() throws IOException {
		if (reader == null) {
			// Wraps the shared input stream, so bytes read through one are gone from the other.
			reader = new BufferedReader(new InputStreamReader(getInputStream(), getCharacterEncoding()));
		}
		return reader;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getRealPath(java.lang.String)
	 */
	public String getRealPath(String path) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getRemoteAddr()
	 */
	public String getRemoteAddr() {
		// This and the other remote-address methods read the socket address kept by the response
		// set in setResponse.
		return response.getRemoteAddress().getAddress().getHostAddress();
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getRemoteHost()
	 */
	public String getRemoteHost() {
		return response.getRemoteAddress().getHostString();
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getRemotePort()
	 */
	public int getRemotePort() {
		return response.getRemoteAddress().getPort();
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getRequestDispatcher(java.lang.String)
	 */
	public RequestDispatcher getRequestDispatcher(String path) {
		// The path is applied only when forward or include runs.
		return new DelegateRequestDispatcher(path);
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getScheme()
	 */
	public String getScheme() {
		// Returns the lowercased protocol name parsed from the request line.
		return this.getProtocol();
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getServerName()
	 */
	public String getServerName() {
		return "Strato 5.0.0/Netty Servlet 1.0.0";
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getServerPort()
	 */
	public int getServerPort() {
		return this.requestMeta.getPort();
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletRequest#isSecure()
	 */
	public boolean isSecure() {
		// True only when the stored protocol is exactly "https" in any case.
		return requestMeta.getProtocol().toLowerCase().equals("https");
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletRequest#removeAttribute(java.lang.String)
	 */
	public void removeAttribute(String name) {
		this.attributes.remove(name);
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletRequest#setAttribute(java.lang.String, java.lang.Object)
	 */
	public void setAttribute(String name, Object value) {
		//TODO support the default object
		if (name != null && value !=null){
			this.attributes.put(name, value);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletRequest#setCharacterEncoding(java.lang.String)
	 */
	public void setCharacterEncoding(String encoding) throws UnsupportedEncodingException {
		this.characterEncoding = encoding;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#getAuthType()
	 */
	public String getAuthType() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#getContextPath()
	 */
	public String getContextPath() {
		return "";
	}

	/**
	 * Missing domain or path attributes fall back to the request's domain and path, so _parseUri
	 * must have run first; maxAge is narrowed to int.
	 */
	private void _parseCookies() {
		String cookieStr = getHeader("Cookie");

		if (cookieStr == null) {
			this.cookies = EMPTY_COOKIES;
			return;
		}

		Set<io.netty.handler.codec.http.Cookie> cookieSet = CookieDecoder.decode(cookieStr, false);
		// The array is sized from the decoded set, and the loop fills every slot.
		Cookie[] cookies = new Cookie[cookieSet.size()];
		int i = 0;
		for (io.netty.handler.codec.http.Cookie c : cookieSet) {
			Cookie cookie = new Cookie(c.name(), c.value());
			cookie.setComment(c.comment());
			if (c.domain() != null) {
				cookie.setDomain(c.domain());
			} else {
				cookie.setDomain(requestMeta.getDomain());
			}
			cookie.setMaxAge((int) c.maxAge());
			if (c.getPath() != null) {
				cookie.setPath(c.getPath());
			} else {
				cookie.setPath(requestMeta.getPath());
			}

			cookie.setSecure(c.isSecure());
			cookies[i++] = cookie;
		}
		this.cookies = cookies;

	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#getCookies()
	 */
	public Cookie[] getCookies() {
		return cookies;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#getDateHeader(java.lang.String)
	 */
	public long getDateHeader(String name) {
		// Parses the raw header as a decimal number of milliseconds; an absent header or any other
		// format, such as an HTTP date string, gives -1.
		String value = getHeader(name);
		if (value != null) {
			try {
				return Long.parseLong(value);
			} catch (NumberFormatException exception) {
				return -1;
			}
		}
		return -1;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#getHeader(java.lang.String)
	 */
	public String getHeader(String name) {
		return nettyRequest.headers().get(name);
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#getHeaderNames()
	 */
	public Enumeration<String> getHeaderNames() {
		Set<String> names = nettyRequest.headers().names();
		Vector<String> v = new Vector<String>();
		v.addAll(names);
		return v.elements();
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#getHeaders(java.lang.String)
	 */
	public Enumeration<String> getHeaders(String name) {
		// Returns only the first value under that name, or null when the header is absent.
		String value = nettyRequest.headers().get(name);
		if(value ==null){
			return null;
		}
		
		Vector<String> v = new Vector<String>();
		v.add(value);
		return v.elements();
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#getIntHeader(java.lang.String)
	 */
	public int getIntHeader(String name) {
		String value = getHeader(name);
		if (value != null) {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException exception) {
				return -1;
			}
		}

		return -1;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#getMethod()
	 */
	public String getMethod() {
		return nettyRequest.method().name();
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#getPathInfo()
	 */
	public String getPathInfo() {
		// Reflects any path set by overrideRequestURI.
		return requestMeta.getPath();
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#getPathTranslated()
	 */
	public String getPathTranslated() {
		// The raw request-line URI, including any query string.
		return nettyRequest.uri();
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#getQueryString()
	 */
	public String getQueryString() {
		return requestMeta.getQuery();
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#getRemoteUser()
	 */
	public String getRemoteUser() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#getRequestURI()
	 */
	public String getRequestURI() {
		return requestMeta.toContextUrl();
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#getRequestURL()
	 */
	public StringBuffer getRequestURL() {
		return new StringBuffer(requestMeta.toFullUrl());
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#getRequestedSessionId()
	 */
	public String getRequestedSessionId() {
		// Non-null only after getSession has found or created a session.
		if(this.session !=null){
			return this.session.getId();
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#getServletPath()
	 */
	public String getServletPath() {
		return "";
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#getSession()
	 */
	public HttpSession getSession() {
		return getSession(true);
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#getSession(boolean)
	 */
	public HttpSession getSession(boolean create) {
		// The cookie lookup happens only while no session is held. A DelegateHttpSession that is
		// no longer valid is dropped. With create true, a new session is made and its id sent back
		// as a JSESSIONID cookie through the response.
		if (this.session == null) {
			Cookie sessionIdCookie = this.getCookie(JSESSIONID);
			if (sessionIdCookie != null) {
				String sessionId = sessionIdCookie.getValue();
				session = sessionFactory.getSession(sessionId);
			}
		}
		
		// Drop a session that is no longer valid
		if (session != null && DelegateHttpSession.class.isInstance(session)){
			DelegateHttpSession dsession = (DelegateHttpSession)session;
			if(!dsession.isValid()){				
				session = null;
			}			
		}
		
		if (session == null && create) {
			session = sessionFactory.createSession();
			String sessionId = session.getId();
			//set sessionid to cookie
			Cookie c = new Cookie(JSESSIONID, sessionId);
			// Requires setResponse to have been called, or this throws NullPointerException.
			response.addCookie(c);
		}
		return this.session;
	}

	/**
	 * Matches the name ignoring letter case and returns the first match; cookies is non-null after
	 * construction.
	 */
	private Cookie getCookie(String name) {
		if (this.cookies == null) {
			this.cookies = getCookies();
		}
		if (this.cookies != null) {
			for(Cookie c : cookies){
				if(name.equalsIgnoreCase(c.getName())){
					return c;
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#getUserPrincipal()
	 */
	public Principal getUserPrincipal() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#isRequestedSessionIdFromCookie()
	 */
	public boolean isRequestedSessionIdFromCookie() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#isRequestedSessionIdFromURL()
	 */
	public boolean isRequestedSessionIdFromURL() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#isRequestedSessionIdFromUrl()
	 */
	@SuppressWarnings("deprecation")
	public boolean isRequestedSessionIdFromUrl() {
		return isRequestedSessionIdFromURL();
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#isRequestedSessionIdValid()
	 */
	public boolean isRequestedSessionIdValid() {
		// True whenever a session is held, without checking whether it is still valid.
		if (this.session != null) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#isUserInRole(java.lang.String)
	 */
	public boolean isUserInRole(String role) {
		return false;
	}

	/**
	 * Links the response used for new session cookies and remote-address lookups; call it before
	 * either is used.
	 */
	protected void setResponse(DelegateHttpResponse response) {
		this.response = response;
	}

	private DelegateHttpResponse response;

	/**
	 * Cookie name used both to find an existing session and to send a newly created one.
	 */
	public static final String JSESSIONID = "JSESSIONID";
}
