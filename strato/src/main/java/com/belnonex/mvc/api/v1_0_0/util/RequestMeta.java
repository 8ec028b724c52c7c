package com.belnonex.mvc.api.v1_0_0.util;

/**
 * The parts of a request URL: protocol://domain:port context path ?query.
 */
public class RequestMeta {

	private String protocol;
	private String domain;
	private int port;
	private String context;
	private String path;
	private String query;

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	/**
	 * The context followed by the path, e.g. "/app" and "/a/b" give "/app/a/b".
	 */
	public String toContextUrl() {
		return (context == null ? "" : context) + (path == null ? "" : path);
	}

	/**
	 * The URL without its query, e.g. "http://localhost:39899/a/b".
	 */
	public String toFullUrl() {
		return protocol + "://" + domain + ":" + port + toContextUrl();
	}
}
