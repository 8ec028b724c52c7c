/*
 * Uses the Properties object passed to the constructor as its source. Every load copies that same
 * object's current entries and ignores the node id and initials given to loadProperties. The
 * loader is always editable. save writes the data to the classpath resource named by the framework
 * property strato.env.properties and adds definition comments when a PropertyDefinitionFactory is
 * available.
 */
package com.belnonex.base.env.v1_0_0.config.loader;

import com.belnonex.base.env.v1_0_0.activator.Activator;
import com.belnonex.base.env.v1_0_0.definition.PropertyDefinition;
import com.belnonex.base.env.v1_0_0.definition.PropertyDefinitionFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import org.osgi.framework.ServiceReference;

/**
 * 初始化数据Loader
 */
public class InitialsLoader extends AbstractPropertiesLoader {
	public static final String NAME = "INITIAL";

	private Properties initials;

	public InitialsLoader(Properties initials) {
		this.initials = initials;
	}

	@Override
	protected Properties doLoadProperties(String nodeId, Properties props)
			throws Exception {
		// Returns the object itself, not a copy. loadProperties only reads it, so later changes to
		// it show up on the next load.
		return initials;
	}

	public boolean editable() {

		return true;
	}

	@Override
	public void save() {
		String resource = Activator.getContext().getProperty(
				"strato.env.properties");
		URL r = Thread.currentThread().getContextClassLoader()
				.getResource(resource);
		// A resource name that cannot be resolved only prints a message, and nothing is written.
		if (r == null) {
			System.err.println("Resource " + resource
					+ " not found,skip write");
			return;
		}
		// URI.getPath decodes escapes such as %20 into a space, so the write succeeds only when
		// the resource maps to a plain file on disk.
		String path = URI.create(r.toString()).getPath();
		File file = new File(path);
		ServiceReference<PropertyDefinitionFactory> sr = Activator.getContext()
				.getServiceReference(PropertyDefinitionFactory.class);
		PropertyDefinitionFactory factory = null;
		if (sr != null) {
			factory = Activator.getContext().getService(sr);
		}
		OutputOrderProperties properties = new OutputOrderProperties();
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file), "UTF-8"));
			writer.write("#");
			for (Map.Entry<String, Value> entry : getData().entrySet()) {
				String key = entry.getKey();
				Value value = entry.getValue();
				String comment = "";
				if (factory != null) {
					PropertyDefinition pd = factory.getDefinition(key);
					if (pd != null) {
						comment = pd.getComment();
					}
				}
				properties.setP(key, value.getValue(), comment);
			}
			properties.orderStore(writer, "#");
			writer.flush();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

}
