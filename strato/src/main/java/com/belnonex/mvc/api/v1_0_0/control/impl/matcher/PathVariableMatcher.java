/*
 * Accepts any path segment as a named, typed variable: match converts the segment to the declared
 * type and passes a fresh PathVariable holding the value to the collector. Any two variable
 * matchers conflict whatever their names, while mequals compares only name and type.
 */
package com.belnonex.mvc.api.v1_0_0.control.impl.matcher;

import com.belnonex.mvc.api.v1_0_0.control.PathVariable;
import com.belnonex.mvc.api.v1_0_0.control.PathVariableCollector;

public class PathVariableMatcher implements Matcher {

	private PathVariable pv;
	
	public PathVariableMatcher(PathVariable pv) {
		this.pv = pv;
	}
	
	public int match(String part, PathVariableCollector pvc) {
		// Copying into a new PathVariable means the template pv itself is never given a value.
		PathVariable newPv = new PathVariable(pv.getName(), pv.getType(), pv.getComment());
		// A segment that fails conversion makes match throw IllegalArgumentException instead of
		// returning NOT_MATCH.
		newPv.setValue(fromString(part, pv.getName(), pv.getType()));
		pvc.collect(newPv);
		return MATCH;
	}
	
    /**
     * Only Integer/int, Long/long and String are handled; for example "42" with int gives Integer
     * 42, "4x" throws with the variable name in the message, and any other type throws.
     */
    private Object fromString(String part, String varName, Class<?> type) {
        if (Integer.class.equals(type) || int.class.equals(type)) {
            try{
                return Integer.valueOf(part);
            }catch(NumberFormatException e){
                throw new IllegalArgumentException("{"+varName+"} should be a number but turned to be:" + part, e);
            }
        } 
        if(Long.class.equals(type)|| long.class.equals(type)) {
            try{
                return Long.valueOf(part);
            }catch(NumberFormatException e){
                throw new IllegalArgumentException("{"+varName+"} should be a number but turned to be:" + part, e);
            }
            
        }
        if(String.class.equals(type)) {
            return part;
        }
        
        throw new IllegalArgumentException("Cannot convert '"+part+"' into " + type);
    }

	public boolean conflicts(Matcher matcher) {
		if(matcher instanceof PathVariableMatcher) {
			return true;
		}
		return false;
	}

	public boolean mequals(Matcher matcher) {
		if(!(matcher instanceof PathVariableMatcher)) {
			return false;
		}
		PathVariableMatcher pvm = (PathVariableMatcher)matcher;
		if(pvm.pv.getName().equals(pv.getName()) && pvm.pv.getType().equals(pv.getType())) {
			return true;
		}
		return false;
	}
	
	public String toString() {
		// For name id and type Integer this gives {id:java.lang.Integer}, while getValue drops the
		// type and gives {id}.
		return new StringBuilder().append("{").append(pv.getName()).append(":").append(pv.getType().getName()).append("}")
		.toString();
	}
	
	public String getValue() {
		return new StringBuilder().append("{").append(pv.getName()).append("}").toString();
	}

}
