/*
 * Holds PathVariable objects in insertion order; getPathVariable scans them and returns the first
 * with the given name, or null. getCollectedPathVariables returns the live list.
 */
package com.belnonex.mvc.api.v1_0_0.control;

import java.util.ArrayList;
import java.util.List;

public class PathVariableCollector {

	private List<PathVariable> pvs = new ArrayList<PathVariable>();

	public void collect(PathVariable pv){
		this.pvs.add(pv);
	}
	
	public List<PathVariable> getCollectedPathVariables(){
		return this.pvs;
	}
	
	public PathVariable getPathVariable(String name){
		for(PathVariable pv : pvs){
			if(pv.getName().equals(name)){
				return pv;
			}
		}
		return null;
	}
	
}
