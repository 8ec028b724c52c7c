/*
 * Keeps a loader's properties as a map from key to Value and builds java.util.Properties views of
 * it. loadProperties reads the initials' strato.node.id and passes it to the subclass hook
 * doLoadProperties, which returns the raw properties. It copies them into a fresh map and swaps
 * that map in under the object lock. setProperty edits the current map in place.
 */
package com.belnonex.base.env.v1_0_0.config.loader;

import com.belnonex.base.env.v1_0_0.config.PropertiesLoader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * 属性数据加载类基类
 */
public abstract class AbstractPropertiesLoader implements PropertiesLoader {

	protected String name;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Starts as a TreeMap, but each loadProperties call replaces it with a HashMap, so keys come
	 * out sorted only before the first load.
	 */
	private Map<String, Value> data = new TreeMap<String, Value>();

	public Properties getProperties() {
		Properties p = new Properties();
		Iterator<Map.Entry<String, Value>> iter = data.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Value> entry = iter.next();
			String key = entry.getKey();
			Value value = entry.getValue();
			p.setProperty(key, value.getValue());

		}

		return p;

	}

	public void loadProperties(Properties initials) {
		try {
			Map<String, Value> newData = new HashMap<String, Value>();
			String nodeId = initials.getProperty("strato.node.id");
			Properties properties = this.doLoadProperties(nodeId, initials);
			Iterator<Map.Entry<Object, Object>> iter = properties.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<Object, Object> entry = iter.next();
				// A key or value that is not a String throws ClassCastException, which the catch
				// below prints, and the previous data stays in place.
				String key = (String) entry.getKey();
				String value = (String) entry.getValue();
				newData.put(key, new Value(value));
			}
			synchronized (this) {
				this.data = newData;
			}
		} catch (Exception e) {
			System.err.println("Error loading properties" + e);
			e.printStackTrace();
		}
	}

	public Map<String, Value> getData() {
		return this.data;
	}

	public void setProperty(String key, String value) {
		if (value == null) {
			this.data.remove(key);
		} else {
			this.data.put(key, new Value(value));
		}

	}

	protected final String getInitialProperty(Properties initials, String key,
			String defaultValue) {

		// For example, name "file" and key "path" read the initials key
		// "strato.env.loader.file.path".
		return initials.getProperty("strato.env.loader." + this.name + "."
				+ key, defaultValue);
	}

	protected abstract Properties doLoadProperties(String nodeId,
			Properties props) throws Exception;

}
