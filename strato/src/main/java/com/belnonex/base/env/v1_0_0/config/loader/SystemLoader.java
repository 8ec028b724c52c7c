/*
 * Mirrors the JVM system properties and copies them into the data on each load. It reports itself
 * as not editable, and save does nothing.
 */
package com.belnonex.base.env.v1_0_0.config.loader;

import java.util.Properties;

/**
 * Java System 变量数据加载类。
 */
public class SystemLoader extends AbstractPropertiesLoader {
	public static final String NAME = "SYSTEM";

	@Override
	protected Properties doLoadProperties(String nodeId, Properties initials)
			throws Exception {
		return System.getProperties();
	}

	public boolean editable() {
	
		return false;
	}

	@Override
	public void save() {
		
	}
}
