/*
 * Contract for a named property source that PropertiesStore asks, in order, to load using the
 * merged output of earlier sources; Value pairs a string with its creation time.
 */
package com.belnonex.base.env.v1_0_0.config;

import java.util.Date;
import java.util.Map;
import java.util.Properties;

public interface PropertiesLoader {

	String getName();
	void setName(String name);
	/**
	 * Loads properties
	 */
	void loadProperties(Properties properties);
	Properties getProperties();
	void setProperty(String key,String value);
	Map<String,Value> getData();
	boolean editable();
	void save();
	
	static class Value{
		public Value(String value){
		  this.value=value;
		  time = new Date();
		}
		String value;
		public String getValue(){
		  return value;
		}
		Date time;
		public Date getTime(){
		  return time;
		}
	}
}
