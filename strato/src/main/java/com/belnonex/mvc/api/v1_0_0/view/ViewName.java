/*
 * Holds a view reference of the form resolver:path@bundle, where resolver and bundle are optional;
 * toString writes only the parts that are non-null and parse reads them back.
 */
package com.belnonex.mvc.api.v1_0_0.view;

public class ViewName {
	
	private String resolver;
	private String path;
	private String bundle;
	
	
	public String getResolver() {
		return resolver;
	}
	public void setResolver(String resolver) {
		this.resolver = resolver;
	}
	public String getBundle() {
		return bundle;
	}
	public void setBundle(String bundle) {
		this.bundle = bundle;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		if(resolver != null) {
			buf.append(resolver).append(":");
		}
		if(path != null) {
			buf.append(path);
		}
		if(bundle != null) {
			buf.append("@").append(bundle);
		}
		return buf.toString();
	}
	
	/**
	 * Scans once: each ':' makes the text so far the resolver, '@' makes it the path, and the
	 * trailing text becomes the path if no '@' came, else the bundle; for example vml:/a@x gives
	 * vml, /a, x, and a:b:c gives resolver b, path c.
	 */
	public static ViewName parse(String viewName) {
		if(viewName == null) {
			return null;
		}
		ViewName vn = new ViewName();
		StringBuffer buf = new StringBuffer();
		int len = viewName.length();
		for(int i=0;i<len; i++) {
			char c = viewName.charAt(i);
			if(c == ':') {
				vn.setResolver(buf.toString());
				buf.setLength(0);
			} else if(c == '@') {
				vn.setPath(buf.toString());
				buf.setLength(0);
			} else {
				buf.append(c);
			}
		}
		if(vn.getPath() == null) {
			vn.setPath(buf.toString());
		} else {
			vn.setBundle(buf.toString());
		}
		return vn;
	}
}
