/*
 * Turns a servlet request into a RequestMeta of protocol, lower-cased domain, port, context and
 * context-relative path, all parsed from the full request URL; a numeric Port header, when
 * present, overrides the port taken from the URL.
 */
package com.belnonex.mvc.api.v1_0_0.util;

import javax.servlet.http.HttpServletRequest;

public class RequestParser {

	public static RequestMeta parse(HttpServletRequest request) {
		String url = request.getRequestURL().toString();
		String context = request.getContextPath();
		Integer port = null;
		try {
			port = request.getIntHeader("Port");
		} catch (Exception e) {
			System.err.println(e);
		}
		RequestMeta meta = parse(url, context);
		// getIntHeader returns -1 when the header is absent
		if (port != null && port != -1) {
			meta.setPort(port);
		}
		return meta;
	}

	private static RequestMeta parse(String url, String context) {
		String protocol = null;
		String domainPort = null;
		String domain = null;
		String path = null;
		int port = 80;
		final String protocolSeparator = "://";
		// Needs :// and a / after the host in the URL, otherwise substring throws.
		int protocolIndex = url.indexOf(protocolSeparator);
		protocol = url.substring(0, protocolIndex);
		url = url.substring(protocolIndex + protocolSeparator.length());
		final String pathSeparator = "/";
		int pathIndex = url.indexOf(pathSeparator);
		domainPort = url.substring(0, pathIndex);
		url = url.substring(pathIndex);
		final String portSeparator = ":";

		int portIndex = domainPort.indexOf(portSeparator);
		if (portIndex == -1) {
			if ("https".equalsIgnoreCase(protocol)) {
				port = 443;
			} else if ("http".equalsIgnoreCase(protocol)) {
				port = 80;
			}
			domain = domainPort;
		} else {
			port = Integer.valueOf(domainPort.substring(portIndex + portSeparator.length()));
			domain = domainPort.substring(0, portIndex);
		}
		path = url.substring(context.length());
		if (path.startsWith(pathSeparator)) {
			path = path.substring(1);
		}
		
		RequestMeta meta = new RequestMeta();
		meta.setContext(context);
		meta.setDomain(domain.toLowerCase());
		meta.setPath(path);
		meta.setPort(port);
		meta.setProtocol(protocol);
		return meta;
	}
}
