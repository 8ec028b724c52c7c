/*
 * Contract for matching one path segment: match returns MATCH, NOT_MATCH or MATCH_SUCCEDENT, and
 * may hand captured variables to the collector.
 */
package com.belnonex.mvc.api.v1_0_0.control.impl.matcher;

import com.belnonex.mvc.api.v1_0_0.control.PathVariableCollector;

public interface Matcher {
	
	public final static int MATCH = 1;
	public final static int NOT_MATCH = 2;
	public final static int MATCH_SUCCEDENT = 3;//like /a/* should match /a/b/c...
	
	int match(String part, PathVariableCollector pvc);
	boolean conflicts(Matcher matcher);
	boolean mequals(Matcher matcher);
	String getValue();
}
