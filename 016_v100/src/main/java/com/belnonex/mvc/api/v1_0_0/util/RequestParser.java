/*
 * Splits the full request URL into scheme, host, port and the path below the servlet context, and
 * stores them in a RequestMeta.
 */
package com.belnonex.mvc.api.v1_0_0.util;

import javax.servlet.http.HttpServletRequest;

public class RequestParser {
	
	public static RequestMeta parse(HttpServletRequest request){
		String url=request.getRequestURL().toString();
		String context=request.getContextPath();
		return parse(url, context);

	}
	
	private static RequestMeta parse(String url, String context) {
		String protocol=null;
		String domainPort=null;
		String domain=null;
		String path=null;
		int port=80;
		final String schemeSeparator="://";
		int index=url.indexOf(schemeSeparator);
		protocol=url.substring(0,index);
		url=url.substring(index+schemeSeparator.length());
		final String pathSeparator="/";
		int pathIndex=url.indexOf(pathSeparator);
		domainPort=url.substring(0, pathIndex);
		url=url.substring(pathIndex);

		int portIndex=domainPort.indexOf(":");
		if(portIndex==-1){
			if("https".equalsIgnoreCase(protocol)){
				port=443;
			}else if("http".equalsIgnoreCase(protocol)){
				port=80;
			}

			domain=domainPort;
		}else{
			port=Integer.valueOf(domainPort.substring(portIndex+":".length()));

			domain=domainPort.substring(0,portIndex);
		}
		
		// This drops as many characters as the context has, without checking that they match it.
		path=url.substring(context.length());
		if(path.startsWith(pathSeparator)){
			path=path.substring(1);
		}
		
		RequestMeta meta=new RequestMeta();
		meta.setContext(context);
		meta.setDomain(domain.toLowerCase());
		meta.setPath(path);
		meta.setPort(port);
		meta.setProtocol(protocol);
		
		return meta;
	}
}
