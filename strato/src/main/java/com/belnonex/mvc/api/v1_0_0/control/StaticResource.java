/*
 * Serves static content to a servlet response, either from a directory on disk or from an OSGi
 * bundle's resources. Both entry points strip the context path from the request URI and answer a
 * rejected or absent resource with an error status. Otherwise they pick a Content-Type from the
 * suffix table, set one-hour caching headers and copy the bytes to the response output stream.
 * IOExceptions are printed and not rethrown.
 */
package com.belnonex.mvc.api.v1_0_0.control;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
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
	 * Suffix-to-type table read by detectMimeType; keys include the leading dot and matching is
	 * case-sensitive, so "A.CSS" gets no type. Putting an existing suffix again replaces its type.
	 */
	static private Map<String, String> mimeMappings = new HashMap<String, String>();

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
		addMimeMapping(".ico", "image/x-icon");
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

	public static void delegateToFileSystem(HttpServletRequest request,
			HttpServletResponse response, File rootDir, String contextPath) {
		String uri = request.getRequestURI();

		// indexOf finds the first occurrence anywhere in the URI, so with contextPath "/app" the
		// URI "/app/css/a.css" becomes "/css/a.css"; an empty contextPath matches at 0 and removes
		// nothing.
		int index = uri.indexOf(contextPath);
		if (index != -1) {
			uri = uri.substring(index + contextPath.length());
		}

		// Dropping the leading slash leaves a relative child path such as "css/a.css" for new
		// File(rootDir, uri).
		if (uri.startsWith("/")) {
			uri = uri.substring(1);
		}

		// The canonical-path check rejects paths such as "../x" that resolve outside rootDir. They
		// get a 404 rather than a 403, so nothing is revealed about their existence; so do missing
		// or unreadable files and directories.
		File file = new File(rootDir, uri);
		if (!isWithin(rootDir, file) || !file.isFile() || !file.canRead()) {
			try {
				response.sendError(404);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}
		// One hour: max-age=3600, and Expires is now plus 3600 * 1000 = 3,600,000 ms; a URI with
		// no known suffix gets no Content-Type here.
		int expireSeconds = 3600 * 1;

		String mimeType = detectMimeType(uri);
		if (mimeType != null) {
			response.setHeader("Content-Type", mimeType);
		}

		// cache one hour
		response.setHeader("Cache-Control", "public,max-age=" + expireSeconds);
		response.setDateHeader("Last-Modified", file.lastModified());
		// The ETag is the modification time in milliseconds as a decimal string, so it changes
		// whenever the file is touched.
		response.setHeader("ETag", "" + file.lastModified());
		response.setDateHeader("Expires", System.currentTimeMillis()
				+ expireSeconds * 1000);
		response.setContentLength((int) file.length());
		response.setStatus(200);

		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(file));
			bos = new BufferedOutputStream(response.getOutputStream());
			int i = -1;
			// Bytes are copied one at a time while the buffered wrappers batch the real reads and
			// writes. Only the file stream is closed in finally; the response stream is flushed
			// and left open.
			while ((i = bis.read()) != -1) {
				bos.write(i);
			}
			bos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void delegateToWebApp(HttpServletRequest request,
			HttpServletResponse response, Bundle bundle) {
		delegateToWebApp(request, response, bundle, "/");
	}

	public static void delegateToWebApp(HttpServletRequest request,
			HttpServletResponse response, Bundle bundle, String bundlePath) {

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
		int index = uri.indexOf(contextPath);
		if (index != -1) {
			uri = uri.substring(index + contextPath.length());
		}

		// Example: URI "/ctx/css/a.css" with context "/ctx" becomes "/css/a.css", then the default
		// bundlePath "/" leaves "css/a.css" as the resource name. A null bundlePath skips this
		// step.
		if (bundlePath != null && uri.startsWith(bundlePath)) {
			uri = uri.substring(bundlePath.length());
		}

		// The name check runs before lookup, so a forbidden name gets 403 whether or not the
		// bundle holds it.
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

		int expireSeconds = 3600 * 1;

		String mimeType = detectMimeType(uri);
		if (mimeType != null) {
			response.setHeader("Content-Type", mimeType);
		}

		// cache one hour
		response.setHeader("Cache-Control", "public,max-age=" + expireSeconds);
		// Both values use the bundle's modification time, so every resource in one bundle shares
		// one Last-Modified and ETag. No Content-Length is set, since the resource size is never
		// read.
		response.setDateHeader("Last-Modified", bundle.getLastModified());
		response.setHeader("ETag", "" + bundle.getLastModified());
		response.setDateHeader("Expires", System.currentTimeMillis()
				+ expireSeconds * 1000);

		InputStream is = null;
		try {
			is = new BufferedInputStream(url.openStream());
			OutputStream os = new BufferedOutputStream(response.getOutputStream());
			// Copies in 8 KB chunks and flushes after each, so data reaches the client while the
			// resource is still being read.
			byte[] buf = new byte[8 * 1024];// 8KB buffer
			int len = -1;
			while ((len = is.read(buf)) != -1) {
				os.write(buf, 0, len);
				os.flush();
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
	 * getCanonicalPath removes ".." and follows symbolic links before the text comparison. A null
	 * baseDir means new File(""), the working directory, and an IOException counts as outside.
	 */
	private static boolean isWithin(File baseDir, File file) {
		try {
			String basePath = (baseDir != null ? baseDir : new File(""))
					.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The separator is appended so a sibling with a longer name fails: base "/srv/www"
			// gives prefix "/srv/www/", which "/srv/www2/a" does not start with.
			String prefix = basePath.endsWith(File.separator) ? basePath
					: basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns the type of the first table suffix the URI ends with, e.g. "img/logo.png" gives
	 * image/png. HashMap order is unspecified, but none of the built-in suffixes ends another.
	 */
	private static String detectMimeType(String uri) {
		Iterator<Map.Entry<String, String>> iter = mimeMappings.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			if (uri.endsWith(entry.getKey())) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * True for names ending in a listed suffix, compared case-sensitively, or containing META-INF
	 * anywhere; "META-INF/MANIFEST.MF" and "conf/app.properties" both return true.
	 */
	private static boolean fobbiden(String uri) {
		String[] fobbidenSuffixes = { ".class", ".vm", ".mf", ".properties",
				".java" };
		for (String suffix : fobbidenSuffixes) {
			if (uri.endsWith(suffix)) {
				return true;
			}
		}

		String[] fobbidenKeywords = { "META-INF" };
		for (String keyword : fobbidenKeywords) {
			if (uri.indexOf(keyword) != -1) {
				return true;
			}
		}
		return false;
	}

}
