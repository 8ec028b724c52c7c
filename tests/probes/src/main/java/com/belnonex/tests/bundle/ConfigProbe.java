/*
 * Reports in a map the values injected into its annotated fields and what GlobalEnvironment
 * returns for the class-level item and for placeholder expressions. It then saves the HTTP loader.
 */
package com.belnonex.tests.bundle;

import com.belnonex.annotation.osgi.v1_0_0.service.OsgiService;
import com.belnonex.base.env.v1_0_0.GlobalEnvironment;
import com.belnonex.base.env.v1_0_0.annotation.ConfigItem;
import com.belnonex.base.env.v1_0_0.config.PropertiesStore;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Reads the configuration as a bundle does, and saves the HTTP settings' file.
 */
@OsgiService(id = "config")
@ConfigItem(name = "tests.probe.class", defaultValue = "from-class")
public class ConfigProbe implements Supplier<Map<String, Object>> {

	@ConfigItem(name = "tests.probe.field", defaultValue = "from-field")
	private String field;

	/**
	 * Unlike the two items above, this one declares no defaultValue.
	 */
	@ConfigItem(name = "strato.http.port", comment = "The HTTP server's port")
	private int port;

	@Override
	public Map<String, Object> get() {
		GlobalEnvironment env = GlobalEnvironment.getInstance();
		Map<String, Object> seen = new HashMap<>();
		seen.put("field", field);
		seen.put("port", port);
		seen.put("classDefault", env.get("tests.probe.class"));
		seen.put("fromStratoProperties", env.get("mainframe.version"));
		// Here the placeholder sits inside a longer string; in the integer and boolean reads below
		// it is the whole value.
		seen.put("resolved", env.resolveString("port=${strato.http.port}"));
		seen.put("integer", env.resolveInteger("${strato.http.port}"));
		seen.put("boolean", env.resolveBoolean("${strato.http.enabled}"));
		// Runs on every call to get, not once.
		PropertiesStore.getInstance().getLoader("HTTP").save();
		return seen;
	}
}
