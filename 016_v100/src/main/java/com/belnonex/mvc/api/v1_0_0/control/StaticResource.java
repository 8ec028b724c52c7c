/*
 * Serves a file packaged in an OSGi bundle as the HTTP response. The request URI is reduced to a
 * path inside the bundle by removing the context path and an optional prefix. That path is checked
 * against blocked suffixes and META-INF, looked up with Bundle.getResource, and streamed back with
 * cache headers. The content type comes from a static suffix table that callers can extend.
 */
package com.belnonex.mvc.api.v1_0_0.control;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;

public class StaticResource {

	/**
	 * Keys are suffixes that include the dot. Adding the same suffix again replaces the earlier
	 * type.
	 */
	private static Map<String, String> mimeMappings = new HashMap<String, String>();

	static {
		addMimeMapping(".css", "text/css");
		addMimeMapping(".js", "text/javascript");

		addMimeMapping(".htm", "text/html");
		addMimeMapping(".html", "text/html");
		addMimeMapping(".xml", "text/xml");

		addMimeMapping(".jpg", "image/jpeg");
		addMimeMapping(".jpeg", "image/jpeg");
		addMimeMapping(".png", "image/png");
		addMimeMapping(".gif", "image/gif");

		addMimeMapping(".pdf", "application/pdf");
		addMimeMapping(".doc", "application/msword");
		addMimeMapping(".docx", "application/msword");
		addMimeMapping(".xls", "application/vnd.ms-excel");
		addMimeMapping(".xlsx", "application/vnd.ms-excel");
		addMimeMapping(".ppt", "application/vnd.ms-powerpoint");
		addMimeMapping(".pptx", "application/vnd.ms-powerpoint");
	}

	public static void addMimeMapping(String suffix, String mimetype) {
		mimeMappings.put(suffix, mimetype);
	}

	/**
	 * 
	 * 将请求转发到指定的web bundle
	 * 
	 * 不带web bundle内的访问前缀
	 * 
	 * @param request
	 * @param response
	 * @param bundle
	 */
	public static void delegateToWebApp(HttpServletRequest request, HttpServletResponse response, Bundle bundle) {
		// Using "/" as the prefix also drops the leading slash. With context "/app", the URI
		// "/app/css/site.css" becomes "css/site.css".
		delegateToWebApp(request, response, bundle, "/");
	}

	/**
	 * 
	 * 将请求转发到指定的web bundle
	 * 
	 * bundlePath 为web bundle的访问前缀
	 * 
	 * @param request
	 * @param response
	 * @param bundle
	 * @param bundlePath
	 */
	public static void delegateToWebApp(HttpServletRequest request, HttpServletResponse response, Bundle bundle, String bundlePath) {
		if (bundle == null) {
			try {
				response.sendError(404);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}

		String uri = request.getRequestURI();
		String contextPath = request.getContextPath();
		// An empty context path matches at index 0 and leaves the URI unchanged.
		int index = uri.indexOf(contextPath);
		if (index != -1) {
			uri = uri.substring(index + contextPath.length());
		}
		if (bundlePath != null && uri.startsWith(bundlePath)) {
			uri = uri.substring(bundlePath.length());
		}

		// This check runs before the lookup, so blocked paths get 403 even when the file exists.
		if (fobbiden(uri)) {
			try {
				response.sendError(403);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}

		URL url = bundle.getResource(uri);
		if (url == null) {
			try {
				response.sendError(404);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}

		// One hour. It sets max-age and also Expires, which is the current time plus 3,600,000 ms.
		int expireSeconds = 3600;

		String mimeType = detectMimeType(uri);
		if (mimeType != null) {
			response.setHeader("Content-Type", mimeType);
		}
		response.setHeader("Cache-Control", "public,max-age=" + expireSeconds);
		// Last-Modified and ETag both come from the bundle's modification time, so every file in a
		// bundle shares them.
		response.setDateHeader("Last-Modified", bundle.getLastModified());
		response.setHeader("ETag", bundle.getLastModified() + "");
		response.setDateHeader("Expires", System.currentTimeMillis() + expireSeconds * 1000);
		response.setStatus(HttpServletResponse.SC_OK);

		InputStream is = null;
		try {
			is = new BufferedInputStream(url.openStream());
			OutputStream os = new BufferedOutputStream(response.getOutputStream());
			int i = -1;
			// Each read returns one byte. The buffered wrappers group these bytes before they
			// reach the underlying streams.
			while ((i = is.read()) != -1) {
				os.write(i);
			}
			os.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the first match in HashMap iteration order. If two registered suffixes both match,
	 * such as ".js" and an added ".min.js", which one wins is undefined. A null result means no
	 * Content-Type header is set.
	 */
	private static String detectMimeType(String uri) {
		for (Iterator<Map.Entry<String, String>> iter = mimeMappings.entrySet().iterator(); iter.hasNext();) {
			Map.Entry<String, String> entry = iter.next();
			if (uri.endsWith(entry.getKey())) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * Blocked suffixes must end the path, while META-INF can appear anywhere. For example,
	 * "lib/META-INF/a.txt" is refused.
	 */
	private static boolean fobbiden(String uri) {
		String fobbidenSuffixes[] = { ".class", ".vm", ".mf", ".properties", ".java" };
		for (String suffix : fobbidenSuffixes) {
			if (uri.endsWith(suffix)) {
				return true;
			}
		}
		String fobbidenKeywords[] = { "META-INF" };
		for (String keyword : fobbidenKeywords) {
			if (uri.indexOf(keyword) != -1) {
				return true;
			}
		}
		return false;
	}

}
