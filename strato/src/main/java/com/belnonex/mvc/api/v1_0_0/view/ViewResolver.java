/*
 * Maps a ViewName and a locale to a View; each resolver also has a name and an order from Ordered.
 * main prints a ViewName, parses that text back and prints the result again.
 */
package com.belnonex.mvc.api.v1_0_0.view;

import com.belnonex.osgi.util.v1_0_0.Ordered;

import java.util.Locale;

public interface ViewResolver extends Ordered {

	View resolveView(ViewName viewName, Locale locale);
	String getName();
	
	public static ViewName parseViewName(String viewName) {
		return ViewName.parse(viewName);
	}
	
	public static void main(String[] args) {
		ViewName vn = new ViewName();
		vn.setPath( "/a/b/c");
		vn.setBundle("bundle.bundle2.v1_0_0");
		vn.setResolver("vml");
		
		String s = vn.toString();
		System.out.println(s);
		
		ViewName vn2 = parseViewName(s);
		System.out.println(vn2);
	}
}
