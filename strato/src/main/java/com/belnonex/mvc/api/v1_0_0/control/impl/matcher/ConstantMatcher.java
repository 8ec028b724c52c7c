/*
 * Matches a path segment against a fixed literal by exact equality, but the literals * and **
 * accept any segment and report MATCH_SUCCEDENT; it never collects variables or reports a
 * conflict.
 */
package com.belnonex.mvc.api.v1_0_0.control.impl.matcher;

import com.belnonex.mvc.api.v1_0_0.control.PathVariableCollector;

public class ConstantMatcher implements Matcher {

	private String constant;
	
	public ConstantMatcher(String constant) {
		this.constant = constant;
	}
	
	public int match(String part, PathVariableCollector pvc) {
		if("*".equals(constant) || "**".equals(constant)) {
			return MATCH_SUCCEDENT;
		}
		// part must be non-null here, since equals is called on it.
		if(part.equals(constant)) {
			return MATCH;
		}
		return NOT_MATCH;
	}

	public boolean conflicts(Matcher matcher) {
		return false;
	}

	public boolean mequals(Matcher matcher) {
		if(matcher instanceof ConstantMatcher) {
			ConstantMatcher cm = (ConstantMatcher)matcher;
			return cm.constant.equals(constant);  
		}
		return false;
	}

	public String getValue() {
		return constant;
	}

}
