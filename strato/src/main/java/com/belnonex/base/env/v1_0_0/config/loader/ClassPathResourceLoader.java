/*
 * Loads properties from a classpath resource, strato_env.properties unless set otherwise, through
 * the thread's context class loader. save writes the current data back over the file that resource
 * resolves to. Each saved key gets the comment from its PropertyDefinition when a
 * PropertyDefinitionFactory service is registered, and an empty comment otherwise.
 */
package com.belnonex.base.env.v1_0_0.config.loader;

import com.belnonex.base.env.v1_0_0.activator.Activator;
import com.belnonex.base.env.v1_0_0.definition.PropertyDefinition;
import com.belnonex.base.env.v1_0_0.definition.PropertyDefinitionFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import org.osgi.framework.ServiceReference;

/**
 * 从Classpath中加载
 */

public class ClassPathResourceLoader extends AbstractPropertiesLoader {

	private String resource = "strato_env.properties";

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	@Override
	protected Properties doLoadProperties(String nodeId, Properties initials)
			throws Exception {
		Properties p = new Properties();

		InputStream is = null;
		try {
			is = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream(resource);
			// If the resource is not found, the stream is null and Properties.load throws
			// NullPointerException. That exception leaves this method, so loadProperties prints it
			// and keeps its old data.
			p.load(is);

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}

		return p;
	}

	/**
	 * Stays false until setEditable(true) is called. editable() only reports it, and save does not
	 * check it.
	 */
	private boolean editable;

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean editable() {

		return editable;
	}

	/**
	 * The URL's decoded path is used as a file path, so the resource must be a plain file on disk.
	 */
	public void save() {
		URL r = Thread.currentThread().getContextClassLoader()
				.getResource(resource);
		if (r == null) {
			System.err.println("Resource " + resource
					+ " not found,skip write");
			return;
		}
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
			// Opening the stream truncates the existing file before any entry is written.
			writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file), "UTF-8"));
			writer.write("#");
			for (Map.Entry<String, Value> entry : getData().entrySet()) {
				String key = entry.getKey();
				Value value = entry.getValue();
				String comment = "";
				// The factory is looked up once per save, so a missing service or a key without a
				// definition just leaves that key's comment empty.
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
