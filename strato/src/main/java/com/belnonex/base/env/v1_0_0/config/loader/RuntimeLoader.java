/*
 * Holds values that are set only at run time. Each load yields no properties, so loadProperties
 * clears the data, and save writes nothing.
 */
package com.belnonex.base.env.v1_0_0.config.loader;

import java.util.Properties;

/**
 * 运行时数据加载类
 */
public class RuntimeLoader extends AbstractPropertiesLoader {

	public static final String NAME = "RUNTIME";

	@Override
	protected Properties doLoadProperties(String nodeId, Properties initials)
			throws Exception {
		return new Properties();
	}



	public boolean editable() {

		return true;
	}

	@Override
	public void save() {

	}

}
